package com.example.aiapp

import android.net.Uri
import java.time.Duration
import java.time.OffsetDateTime
import java.time.format.DateTimeParseException

/** A machine the backend can run agents on, with the providers it found there. */
data class Setup(
    val id: String,
    val name: String,
    val address: String,
    val port: Int?,
    val identityFile: String?,
    val attachmentsDir: String?,
    val modelsDir: String?,
    val providers: List<Provider>,
)

/** One kind of agent a machine can run: "claude" or "llama". */
data class Provider(val name: String)

/** A model file in a machine's models folder. */
data class LocalModel(val key: String, val name: String, val size: Long)

/** A conversation a machine holds that a session can import. */
data class Importable(
    val id: String,
    val setupId: String,
    val provider: String,
    val title: String,
    val cwd: String,
    val lastActivity: Double,
)

/** One folder of a session's machine, or one file's [text]. */
data class FileListing(val path: String, val parent: String?, val text: String?, val entries: List<FileEntry>)
data class FileEntry(val name: String, val dir: Boolean, val size: Long)

/** The folder a file browser opens over a session. */
data class FilesTarget(val sessionId: String, val path: String?)

/** A request from outside the app's tree to open one session; each request is its own, even for one session. */
class SessionOpenRequest(val sessionId: String)

/** A file another app shared into this one, waiting to be attached to a message; each share is its own. */
class ShareRequest(val uri: Uri?, val name: String, val mimeType: String?, val text: String? = null) {
    fun summary(): String = "Shared \"$name\""
}

/** One provider's usage on one setup, as the backend reads it. */
data class UsageSnapshot(
    val setup: String,
    val provider: String,
    val state: String,
    val detail: String?,
    val windows: List<UsageWindow>,
)

/** One quota window: "session" (five hours) or "weekly"; [resetsAt] is an ISO offset date-time. */
data class UsageWindow(val kind: String, val percent: Double, val resetsAt: String?)

/** What a session's usage meter can show. */
sealed class SessionUsage {
    data object NotMetered : SessionUsage()
    data object Waiting : SessionUsage()
    data class Unavailable(val why: String) : SessionUsage()
    data class Known(val windows: List<UsageWindow>) : SessionUsage()
}

/** When a window ends: in [Ends.until], never (not running), or unreadable. */
sealed class WindowEnd {
    data class Ends(val until: Duration) : WindowEnd()
    data object Unreadable : WindowEnd()
    data object NotRunning : WindowEnd()
}

fun windowEnd(resetsAt: String?, now: OffsetDateTime): WindowEnd {
    if (resetsAt == null) return WindowEnd.NotRunning
    return try {
        val until = Duration.between(now, OffsetDateTime.parse(resetsAt))
        WindowEnd.Ends(if (until.isNegative) Duration.ZERO else until)
    } catch (e: DateTimeParseException) {
        WindowEnd.Unreadable
    }
}

/** "2h 14min", "14min", "3d 2h". */
fun formatSpan(span: Duration): String {
    val minutes = span.toMinutes()
    return when {
        minutes >= 24 * 60 -> "${minutes / (24 * 60)}d ${minutes / 60 % 24}h"
        minutes >= 60 -> "${minutes / 60}h ${minutes % 60}min"
        else -> "${minutes}min"
    }
}
