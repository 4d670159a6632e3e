package com.example.aiapp

import androidx.test.core.app.ApplicationProvider
import com.example.wgapplink.ServerSettings
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONArray
import org.json.JSONObject
import org.junit.rules.ExternalResource

/**
 * Starts the backend's stand-in (stubs/backend.py) on 127.0.0.1 with [state], and, unless
 * [storeAddress] is false, stores its address as the app's server before the activity starts.
 * Give it a lower rule order than the activity's rule.
 */
class BackendRule(private val state: JSONObject = JSONObject(), private val storeAddress: Boolean = true) : ExternalResource() {
    private lateinit var process: Process
    var port = 0
        private set
    val address get() = "127.0.0.1:$port"

    override fun before() {
        process = ProcessBuilder("python3", File("stubs/backend.py").absolutePath, "--port", "0").redirectErrorStream(true).start()
        val output = process.inputStream.bufferedReader()
        val first = output.readLine() ?: error("the backend stand-in did not start")
        port = first.substringAfterLast(':').trim().toInt()
        Thread { output.forEachLine { } }.apply { isDaemon = true }.start()
        call("POST", "/stub/state", state)
        if (storeAddress) saveServerSettings(ApplicationProvider.getApplicationContext(), ServerSettings(address))
    }

    override fun after() {
        process.destroy()
    }

    /** One request to the stand-in; the answer's body. */
    fun call(method: String, path: String, body: Any? = null): String {
        val c = URL("http://$address$path").openConnection() as HttpURLConnection
        c.requestMethod = method
        if (body != null) {
            c.doOutput = true
            c.outputStream.use { it.write(body.toString().toByteArray()) }
        }
        val ok = c.responseCode in 200..299
        return (if (ok) c.inputStream else c.errorStream).use { it.readBytes().toString(Charsets.UTF_8) }
            .also { check(ok) { "$method $path: ${c.responseCode} $it" } }
    }

    /** Plays the agent: appends [events] to the session's transcript. */
    fun push(sessionId: String, vararg events: JSONObject) =
        call("POST", "/stub/sessions/$sessionId/events", JSONObject().put("events", JSONArray(events.toList())))
}

/** A session as the stand-in holds it; [fields] override the defaults. */
fun session(id: String, title: String, status: String = "awaitingInput", vararg fields: Pair<String, Any?>): JSONObject {
    val o = JSONObject()
        .put("id", id).put("setup", "m1").put("setupName", "laptop").put("provider", "claude").put("title", title)
        .put("model", "claude-opus-4-1-20250805").put("keepsOwnTranscript", true).put("takesEffort", true)
        .put("status", status).put("lastActivity", System.currentTimeMillis() / 1000.0 - 120).put("subagents", 0)
        .put("cwd", File(".").absolutePath)
    fields.forEach { (k, v) -> o.put(k, v ?: JSONObject.NULL) }
    return o
}

/** One event of the given [type] with its fields. */
fun event(type: String, vararg fields: Pair<String, Any?>): JSONObject {
    val o = JSONObject().put("type", type)
    fields.forEach { (k, v) -> o.put(k, v ?: JSONObject.NULL) }
    return o
}

fun state(vararg parts: Pair<String, Any>): JSONObject = JSONObject().also { o -> parts.forEach { o.put(it.first, it.second) } }
