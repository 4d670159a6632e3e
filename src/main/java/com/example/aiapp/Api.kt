/*
 * A small HTTP client for the agent backend, plus the LoadState the screens keep for each result.
 * Every JSON request goes through callBytes: openConnection, then an optional JSON body, then
 * checkStatus, then the whole reply is read and the connection is closed. callRaw decodes that
 * reply as UTF-8, and call parses it into an array or an object. callObject and callList then
 * insist on one of those shapes, and parsed turns JSONException into ApiException, so on these
 * paths network, status and format failures all reach callers as ApiException. Sse opens its
 * connection the same way but reads a live event stream line by line, and close() can stop it from
 * another thread.
 */
package com.example.aiapp

import com.example.wgapplink.ServerSettings
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/** A failed call to the backend, with a message a person can read. */
class ApiException(message: String, cause: Throwable? = null) : Exception(message, cause)

/** Something loaded from the backend: still loading, failed with a message, or there. */
sealed class LoadState<out T> {
    /**
     * The load has not finished yet; Nothing lets this single object serve as a LoadState of any
     * type.
     */
    data object Loading : LoadState<Nothing>()
    /**
     * Holds only the readable text, never the exception itself.
     */
    data class Error(val message: String) : LoadState<Nothing>()
    /**
     * The finished value; the only case that carries data.
     */
    data class Loaded<T>(val value: T) : LoadState<T>()

    companion object {
        /**
         * Throwable.message is typed nullable, so the fallback text covers an exception built
         * without one.
         */
        fun failed(e: ApiException): LoadState<Nothing> = Error(e.message ?: "Unknown error")
    }
}

/**
 * Builds a query string and drops pairs whose value is null. Values are URL-encoded through
 * toString and keys are not. For example, ("before" to null, "limit" to 50, "coalesce" to false)
 * gives "?limit=50&coalesce=false". When every value is null the result is "", so the path is left
 * unchanged.
 */
private fun query(vararg pairs: Pair<String, Any?>): String =
    pairs.filter { it.second != null }
        .joinToString("&") { (k, v) -> k + "=" + URLEncoder.encode(v.toString(), "UTF-8") }
        .let { if (it.isEmpty()) "" else "?$it" }

/** Opens [path] on the backend, with the client's timeouts; nothing is sent yet. */
internal fun openConnection(settings: ServerSettings, path: String, method: String = "GET"): HttpURLConnection {
    // Only builds the connection object here. A malformed address fails at this point, before any
    // network traffic.
    val connection = try {
        URL(settings.baseUrl + path).openConnection() as HttpURLConnection
    } catch (e: Exception) {
        // The message names settings.address, while the URL is built from settings.baseUrl plus
        // path.
        throw ApiException("Bad server address ${settings.address}: ${e.message}", e)
    }
    connection.requestMethod = method
    // Waits up to 10 s to connect and then 30 s between reads. Sse.run raises the read limit for
    // its stream.
    connection.connectTimeout = 10_000
    connection.readTimeout = 30_000
    return connection
}

/** Throws the backend's error for a non-2xx answer. */
internal fun checkStatus(connection: HttpURLConnection) {
    // Reading responseCode sends the request if it has not been sent yet, so connection failures
    // can surface from this line as IOException.
    val code = connection.responseCode
    if (code in 200..299) return
    // errorStream can be null when the failing reply has no body; that case becomes "".
    val body = connection.errorStream?.use { it.readBytes().toString(Charsets.UTF_8) }.orEmpty()
    val text = try {
        // Uses the "error" string of a JSON body such as {"error":"no such session"}. optString
        // returns "" when the key is missing, and the whole body is then used instead.
        JSONObject(body).optString("error").ifEmpty { body }
    } catch (e: JSONException) {
        // A body that is not JSON, including an empty one, is shown as it is.
        body
    }
    // For example, that 404 becomes "HTTP 404: no such session". A blank body falls back to the
    // status line's message, or to "error" when there is none.
    throw ApiException("HTTP $code: ${text.ifBlank { connection.responseMessage ?: "error" }}")
}

/** One request, with a JSON [body] if given: the answer's body. */
private fun callBytes(settings: ServerSettings, method: String, path: String, body: Any? = null): ByteArray {
    // Its callers give this connection no other use; it is closed in finally on every path.
    val connection = openConnection(settings, path, method)
    try {
        // With no body, nothing is written, so a POST or PUT that needs one must pass at least an
        // empty JSONObject.
        if (body != null) {
            // doOutput has to be set before outputStream is opened.
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
            // body.toString() serializes a JSONObject or JSONArray, and toByteArray encodes it as
            // UTF-8, which matches the declared charset.
            connection.outputStream.use { it.write(body.toString().toByteArray()) }
        }
        // The status is checked before inputStream is read, because HttpURLConnection throws
        // IOException from inputStream on error codes, and that would hide the backend's message.
        checkStatus(connection)
        // Reads the whole reply into memory.
        return connection.inputStream.use { it.readBytes() }
    } catch (e: IOException) {
        // Only IOException is caught here. An ApiException from checkStatus passes through
        // unchanged.
        throw ApiException("Can't reach ${settings.address}: ${e.message ?: e.javaClass.simpleName}", e)
    } finally {
        // Runs after success, ApiException and IOException alike.
        connection.disconnect()
    }
}

/** One JSON request: the answer's body as text. */
internal fun callRaw(settings: ServerSettings, method: String, path: String, body: Any? = null): String =
    callBytes(settings, method, path, body).toString(Charsets.UTF_8)

private fun call(settings: ServerSettings, method: String, path: String, body: Any? = null): Any? {
    // A blank reply, such as an empty 2xx body, gives null. The return inside ifBlank leaves call
    // itself, because ifBlank is inline.
    val text = callRaw(settings, method, path, body).ifBlank { return null }
    return try {
        // Picks the parser from the first non-space character: "[" means an array, and anything
        // else is parsed as an object.
        if (text.trimStart().startsWith("[")) JSONArray(text) else JSONObject(text)
    } catch (e: JSONException) {
        // Body text that is neither an array nor an object ends up here.
        throw ApiException("The server sent something unreadable: ${e.message}", e)
    }
}

/**
 * Both an empty reply and an array reply fail with a message naming the path.
 */
private fun callObject(settings: ServerSettings, method: String, path: String, body: Any? = null): JSONObject =
    call(settings, method, path, body) as? JSONObject ?: throw ApiException("The server sent no object for $path")

/**
 * GETs path and maps each element through parse. Every element must be an object, or getJSONObject
 * throws.
 */
private fun <T> callList(settings: ServerSettings, path: String, parse: (JSONObject) -> T): List<T> {
    // An empty reply or an object reply fails here.
    val array = call(settings, "GET", path) as? JSONArray ?: throw ApiException("The server sent no list for $path")
    return try {
        (0 until array.length()).map { parse(array.getJSONObject(it)) }
    } catch (e: JSONException) {
        throw ApiException("The server sent something unreadable: ${e.message}", e)
    }
}

/**
 * Wraps a mapping step so that JSONException from getString, getLong and similar calls becomes
 * ApiException. ApiException thrown by the calls inside block passes through as it is.
 */
private fun <T> parsed(block: () -> T): T = try {
    block()
} catch (e: JSONException) {
    throw ApiException("The server sent something unreadable: ${e.message}", e)
}

/**
 * isNull is true both when the key is absent and when it holds JSON null; both give null. Other
 * values come back as text, so 5 becomes "5".
 */
private fun JSONObject.optText(name: String): String? = if (isNull(name)) null else optString(name)
/**
 * A present value that is not a number throws JSONException, which the surrounding parsed or
 * callList turns into ApiException.
 */
private fun JSONObject.optLongOrNull(name: String): Long? = if (isNull(name)) null else getLong(name)
/**
 * Same rule as optLongOrNull, for Double.
 */
private fun JSONObject.optDoubleOrNull(name: String): Double? = if (isNull(name)) null else getDouble(name)
/**
 * Same rule, for Int.
 */
private fun JSONObject.optIntOrNull(name: String): Int? = if (isNull(name)) null else getInt(name)

/**
 * id, setup, provider, title, status and lastActivity are required. setupName falls back to setup.
 * The boolean flags default to false, subagents to 0 and autoResumeMessage to "". The remaining
 * fields become null when absent or JSON null.
 */
private fun JSONObject.toSessionSummary() = SessionSummary(
    id = getString("id"),
    setup = getString("setup"),
    setupName = optString("setupName", getString("setup")),
    provider = getString("provider"),
    title = getString("title"),
    model = optText("model"),
    keepsOwnTranscript = optBoolean("keepsOwnTranscript"),
    permissionMode = optText("permissionMode"),
    effort = optText("effort"),
    takesEffort = optBoolean("takesEffort"),
    imported = optBoolean("imported"),
    notify = optBoolean("notify"),
    autoResume = optBoolean("autoResume"),
    autoResumeMessage = optString("autoResumeMessage"),
    resumeAt = optDoubleOrNull("resumeAt"),
    cwd = optText("cwd"),
    contextTokens = optLongOrNull("contextTokens"),
    maxImageEdge = optIntOrNull("maxImageEdge"),
    usageProvider = optText("usageProvider"),
    status = getString("status"),
    lastActivity = getDouble("lastActivity"),
    subagents = optInt("subagents"),
)

/**
 * id and name are required. address defaults to "". A missing providers array gives an empty list,
 * but each provider element present must have a name.
 */
private fun JSONObject.toSetup() = Setup(
    id = getString("id"),
    name = getString("name"),
    address = optString("address"),
    port = optIntOrNull("port"),
    identityFile = optText("identityFile"),
    attachmentsDir = optText("attachmentsDir"),
    modelsDir = optText("modelsDir"),
    providers = optJSONArray("providers")?.let { a -> (0 until a.length()).map { Provider(a.getJSONObject(it).getString("name")) } }.orEmpty(),
)

/**
 * GET /sessions mapped through toSessionSummary; one bad element fails the whole call.
 */
fun fetchSessions(settings: ServerSettings): List<SessionSummary> =
    callList(settings, "/sessions") { it.toSessionSummary() }

/**
 * All five fields are required in every subagent, and created and lastActivity must be numbers.
 */
fun fetchSubagents(settings: ServerSettings, sessionId: String): List<SubagentSummary> =
    callList(settings, "/sessions/$sessionId/subagents") {
        // Arguments go in order: id, title, status, created, lastActivity.
        SubagentSummary(it.getString("id"), it.getString("title"), it.getString("status"), it.getDouble("created"), it.getDouble("lastActivity"))
    }

/**
 * Fetches the current summary of the session the request names.
 */
fun loadSessionSummary(settings: ServerSettings, request: SessionOpenRequest): SessionSummary =
    parsed { callObject(settings, "GET", "/sessions/${request.sessionId}").toSessionSummary() }

/**
 * Sends alsoDeleteForeign=true or =false. The reply body is read and then ignored.
 */
fun deleteSession(settings: ServerSettings, id: String, alsoDeleteForeign: Boolean) {
    callRaw(settings, "DELETE", "/sessions/$id" + query("alsoDeleteForeign" to alsoDeleteForeign))
}

/** Spawns a session on a setup's provider; with [importId], one that imports that conversation. */
fun spawnSession(
    settings: ServerSettings,
    setupId: String,
    providerId: String,
    title: String = "",
    model: String? = null,
    cwd: String? = null,
    permissionMode: String? = null,
    effort: String? = null,
    params: Map<String, String> = emptyMap(),
    importId: String? = null,
): SessionSummary {
    // Absent options are sent as explicit JSON null, so the body always carries every key. params
    // is sent as a nested object of strings.
    val body = JSONObject()
        .put("setupId", setupId).put("providerId", providerId).put("title", title)
        .put("model", model ?: JSONObject.NULL).put("cwd", cwd ?: JSONObject.NULL)
        .put("permissionMode", permissionMode ?: JSONObject.NULL).put("effort", effort ?: JSONObject.NULL)
        .put("params", JSONObject(params)).put("importId", importId ?: JSONObject.NULL)
    // Returns the backend's summary of the new session.
    return parsed { callObject(settings, "POST", "/sessions", body).toSessionSummary() }
}

/**
 * Returns the session's summary as it stands after the change.
 */
fun setSessionEffort(settings: ServerSettings, sessionId: String, effort: String): SessionSummary =
    parsed { callObject(settings, "POST", "/sessions/$sessionId/effort", JSONObject().put("effort", effort)).toSessionSummary() }

/**
 * Sends both the switch and the message; returns the updated summary.
 */
fun setSessionAutoResume(settings: ServerSettings, sessionId: String, on: Boolean, message: String): SessionSummary =
    parsed {
        // The body is {"on":true|false,"message":...}.
        callObject(settings, "POST", "/sessions/$sessionId/autoResume", JSONObject().put("on", on).put("message", message))
            .toSessionSummary()
    }

/**
 * Gives null when "effort" is missing or JSON null. An empty reply still fails in callObject.
 */
fun fetchDefaultEffort(settings: ServerSettings): String? = callObject(settings, "GET", "/defaultEffort").optText("effort")

/**
 * The reply is read and ignored; only failures matter.
 */
fun setDefaultEffort(settings: ServerSettings, effort: String) {
    callRaw(settings, "PUT", "/defaultEffort", JSONObject().put("effort", effort))
}

/**
 * GET /setups mapped through toSetup.
 */
fun fetchSetups(settings: ServerSettings): List<Setup> = callList(settings, "/setups") { it.toSetup() }

/**
 * Every optional field is written, as JSON null when absent. A null name also becomes JSON null,
 * which is what testSetup sends.
 */
private fun SshDetails.toJson(name: String?) = JSONObject()
    .put("name", name ?: JSONObject.NULL).put("address", address).put("port", port ?: JSONObject.NULL)
    .put("identityFile", identityFile ?: JSONObject.NULL).put("attachmentsDir", attachmentsDir ?: JSONObject.NULL)
    .put("modelsDir", modelsDir ?: JSONObject.NULL)

/**
 * The backend's record of the new setup, including the providers it reports.
 */
fun addSetup(settings: ServerSettings, name: String, details: SshDetails): Setup =
    parsed { callObject(settings, "POST", "/setups", details.toJson(name)).toSetup() }

/** What the backend finds it can run on the machine [details] names. */
fun testSetup(settings: ServerSettings, details: SshDetails): List<Provider> {
    // The details are sent without a name.
    val array = call(settings, "POST", "/setups/test", details.toJson(null)) as? JSONArray
        ?: throw ApiException("The server sent no list for the test")
    // Each element must be an object with a "name".
    return parsed { (0 until array.length()).map { Provider(array.getJSONObject(it).getString("name")) } }
}

/**
 * Sends only the new name and returns the whole updated setup.
 */
fun renameSetup(settings: ServerSettings, id: String, name: String): Setup =
    parsed { callObject(settings, "PUT", "/setups/$id", JSONObject().put("name", name)).toSetup() }

/**
 * Sends an empty object, so the POST carries a JSON body.
 */
fun rediscoverSetup(settings: ServerSettings, id: String): Setup =
    parsed { callObject(settings, "POST", "/setups/$id/rediscover", JSONObject()).toSetup() }

/**
 * The reply is ignored.
 */
fun removeSetup(settings: ServerSettings, id: String) {
    callRaw(settings, "DELETE", "/setups/$id")
}

/**
 * size becomes 0 when the key is missing; key and name are required.
 */
fun fetchSetupModels(settings: ServerSettings, setupId: String): List<LocalModel> =
    callList(settings, "/setups/$setupId/models") { LocalModel(it.getString("key"), it.getString("name"), it.optLong("size")) }

/**
 * A missing cwd becomes "" and a missing lastActivity becomes NaN, following org.json's opt
 * defaults.
 */
fun fetchImportables(settings: ServerSettings): List<Importable> =
    callList(settings, "/importables") {
        // Arguments go in order: id, setupId, provider, title, cwd, lastActivity.
        Importable(it.getString("id"), it.getString("setupId"), it.getString("provider"), it.getString("title"), it.optString("cwd"), it.optDouble("lastActivity"))
    }

/**
 * setup, provider and state are required in each snapshot; detail may be null.
 */
fun loadUsage(settings: ServerSettings): List<UsageSnapshot> =
    callList(settings, "/usage") { o ->
        val windows = o.optJSONArray("windows")
        // When "windows" is absent the range is empty, so the snapshot gets no windows and the !!
        // below is only reached with a non-null array.
        UsageSnapshot(
            o.getString("setup"), o.getString("provider"), o.getString("state"), o.optText("detail"),
            (0 until (windows?.length() ?: 0)).map { i ->
                val w = windows!!.getJSONObject(i)
                // kind and percent are required. resetsAt stays as text, to be read later.
                UsageWindow(w.getString("kind"), w.getDouble("percent"), w.optText("resetsAt"))
            },
        )
    }

/** Posts the user's answers to the session's open questions. */
fun answerQuestions(settings: ServerSettings, sessionId: String, answers: List<QuestionAnswer>) {
    // The body takes the shape {"answers":[{"id":...,"labels":[...]}]}.
    val array = JSONArray()
    // One entry is added for each answer, in list order.
    answers.forEach { array.put(JSONObject().put("id", it.id).put("labels", JSONArray(it.labels))) }
    // The reply is ignored.
    callRaw(settings, "POST", "/sessions/$sessionId/answers", JSONObject().put("answers", array))
}

/** Sends a message (with any attached files, name to bytes) to the session's agent. */
fun sendMessage(settings: ServerSettings, sessionId: String, id: String, text: String, attachments: List<Pair<String, ByteArray>> = emptyList()) {
    // Each file is sent whole inside the JSON as Base64, so the request holds every attachment in
    // memory.
    val files = JSONArray()
    // NO_WRAP keeps the Base64 on one line, with no inserted newlines in the string.
    attachments.forEach { (name, bytes) ->
        files.put(JSONObject().put("name", name).put("data", android.util.Base64.encodeToString(bytes, android.util.Base64.NO_WRAP)))
    }
    // The caller's id goes with the text; with no attachments the array is sent empty.
    callRaw(settings, "POST", "/sessions/$sessionId/messages", JSONObject().put("id", id).put("text", text).put("attachments", files))
}

/** A folder of the session's machine, or one file's text. */
fun fetchFiles(settings: ServerSettings, sessionId: String, path: String?): FileListing {
    // A null path sends no query at all, leaving the choice of folder to the backend.
    val o = callObject(settings, "GET", "/sessions/$sessionId/files" + query("path" to path))
    // path is required. parent and text may be null, and a non-null text means the path named a
    // file.
    return parsed {
        // Absent "entries" gives an empty listing.
        val entries = o.optJSONArray("entries")
        FileListing(
            o.getString("path"), o.optText("parent"), o.optText("text"),
            (0 until (entries?.length() ?: 0)).map { i ->
                val e = entries!!.getJSONObject(i)
                // dir defaults to false and size to 0 when missing.
                FileEntry(e.getString("name"), e.optBoolean("dir"), e.optLong("size"))
            },
        )
    }
}

/** The bytes of an image that the agent sent. */
fun fetchImage(settings: ServerSettings, ref: String): ByteArray =
    callBytes(settings, "GET", "/images/" + URLEncoder.encode(ref, "UTF-8"))

/**
 * One page of a transcript, oldest first: the newest [limit] events before [before] (all when
 * null), up to [coveredUpTo] when given; [coalesce] lets the server merge runs of reply text.
 * Each event comes with its raw line, as the cache stores it.
 */
fun fetchTranscript(
    settings: ServerSettings,
    address: TranscriptAddress,
    before: Long? = null,
    limit: Int,
    coalesce: Boolean = false,
    coveredUpTo: Long? = null,
): List<Pair<String, SeqEvent>> {
    // before and coveredUpTo are left out when null. limit and coalesce are always sent, with
    // coalesce as true or false.
    val path = "/${address.urlPath}/transcript" +
        query("before" to before, "limit" to limit, "coalesce" to coalesce, "coveredUpTo" to coveredUpTo)
    // An empty reply or an object reply fails here; an empty array gives an empty list.
    val array = call(settings, "GET", path) as? JSONArray ?: throw ApiException("The server sent no transcript")
    return parsed {
        (0 until array.length()).map { i ->
            val raw = array.getJSONObject(i).toString()
            // The same text is parsed into the event, which keeps the cached line and the event in
            // step.
            raw to parseSeqEvent(raw)
        }
    }
}

/**
 * A text/event-stream reader. [run] blocks until the stream ends or [close] is called from
 * another thread; a failure other than closing is an [ApiException].
 */
class Sse(private val settings: ServerSettings) {
    /**
     * Volatile so that close() on another thread sees the connection run has opened.
     */
    @Volatile private var connection: HttpURLConnection? = null
    /**
     * Volatile because run's read loop checks it while close() sets it from elsewhere.
     */
    @Volatile private var closed = false

    /**
     * onOpen runs once, after a 2xx status and before any frame. onFrame runs on the calling
     * thread for each completed frame, and an exception it throws leaves run.
     */
    fun run(path: String, onOpen: () -> Unit, onFrame: (kind: String, data: String) -> Unit) {
        // A closed reader never connects again, so each Sse serves until its first close.
        if (closed) return
        val c = openConnection(settings, path)
        // If the stream is silent for more than 60 s, the read throws a timeout IOException, which
        // surfaces as "Lost the live stream".
        c.readTimeout = 60_000
        c.setRequestProperty("Accept", "text/event-stream")
        // Stored before the blocking reads so that close() can disconnect and end them.
        connection = c
        try {
            // A non-2xx answer fails with the backend's message, and onOpen is not called.
            checkStatus(c)
            onOpen()
            // Parses the stream by lines. "event:" sets the kind, "data:" lines are joined with
            // newlines, and a blank line emits the frame. For example, "event: status", "data: a",
            // "data: b", "" gives onFrame("status", "a\nb").
            c.inputStream.bufferedReader().use { reader ->
                var kind = "message"
                // Collects data across lines until the blank line that ends the frame.
                val data = StringBuilder()
                // Checked only between lines. A read already blocked is ended by close's
                // disconnect.
                while (!closed) {
                    // At end of stream the loop stops, and a frame that never got its closing
                    // blank line is dropped.
                    val line = reader.readLine() ?: break
                    when {
                        // A blank line with no data and the default kind emits nothing.
                        line.isEmpty() -> {
                            if (data.isNotEmpty() || kind != "message") onFrame(kind, data.toString())
                            // Both the kind and the data are reset after every frame, so an event
                            // name never carries over to the next one.
                            kind = "message"
                            data.setLength(0)
                        }
                        // Lines starting with ":" are comments, often keep-alives, and are
                        // skipped. Other field lines, such as "id:", match no branch and are
                        // ignored too.
                        line.startsWith(":") -> Unit
                        // The name after "event:" is trimmed of spaces on both sides.
                        line.startsWith("event:") -> kind = line.removePrefix("event:").trim()
                        line.startsWith("data:") -> {
                            // A newline goes in only between data lines, never before the first.
                            if (data.isNotEmpty()) data.append('\n')
                            // Only one leading space is removed, so "data:  x" keeps one space.
                            data.append(line.removePrefix("data:").removePrefix(" "))
                        }
                    }
                }
            }
        } catch (e: IOException) {
            // Once closed, the IOException caused by the disconnect is expected and is swallowed,
            // so run returns normally.
            if (!closed) throw ApiException("Lost the live stream: ${e.message ?: e.javaClass.simpleName}", e)
        } finally {
            // Disconnects on every path, even after close() has already done so.
            c.disconnect()
        }
    }

    /**
     * Can be called from any thread, and calling it more than once has no further effect.
     */
    fun close() {
        // Set before the disconnect, so run sees closed when its read fails, treats the failure as
        // closing, and leaves the loop.
        closed = true
        // Does nothing when run has not yet stored a connection.
        connection?.disconnect()
    }
}
