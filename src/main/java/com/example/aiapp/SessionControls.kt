/*
 * The session screen's controls for acting on a session: the top-bar menu, the message composer,
 * inline and full-size images, memory notes and question answers. Each server call goes through
 * `act`, which runs it on the IO dispatcher and writes any ApiException message into the shared
 * `actionError` state; the screen shows that state under the transcript, and a later successful
 * action clears it. The menu's changes reload the session summary once they are applied and hand
 * it to `onChanged`. The composer reads an attached share inside the same background call that
 * sends the message, so a failed read is reported like a failed send.
 */
package com.example.aiapp

import android.graphics.BitmapFactory
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import com.example.wgapplink.ServerSettings
import java.io.IOException
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// The session screen's controls for acting on a session.

/** Runs [call] off the main thread; its failure's message goes into [actionError] and [onFailed] runs. */
private fun <T> CoroutineScope.act(actionError: MutableState<String>, call: () -> T, onFailed: () -> Unit = {}, onDone: (T) -> Unit = {}) {
    // Only ApiException is caught; any other exception thrown by `call` or `onDone` leaves this
    // launched coroutine uncaught and goes to the scope.
    launch {
        try {
            // `call` blocks on the IO dispatcher, while `onDone` runs afterwards in the scope's
            // own context, which is the composition's context for the scopes the screen passes.
            val result = withContext(Dispatchers.IO) { call() }
            // Clearing the error on success means the error line only ever shows the failure of
            // the latest action.
            actionError.value = ""
            onDone(result)
        } catch (e: ApiException) {
            // A null message becomes "", and the screen treats "" as no error, so such a failure
            // still runs `onFailed` but shows nothing.
            actionError.value = e.message.orEmpty()
            onFailed()
        }
    }
}

/** The session's actions in its top bar: effort, auto-resume, the render report and the benchmark. */
@Composable
internal fun SessionMenu(
    settings: ServerSettings,
    summary: SessionSummary,
    onChanged: (SessionSummary) -> Unit,
    actionError: MutableState<String>,
    onReport: () -> Unit,
    onBenchmark: () -> Unit,
) {
    // Work launched in this scope is cancelled when the menu leaves the composition.
    val scope = rememberCoroutineScope()
    var open by remember { mutableStateOf(false) }
    // Keyed on the server's message: when `onChanged` brings a reloaded summary with a new
    // message, the draft resets to it; until then, edits stay local.
    var message by remember(summary.autoResumeMessage) { mutableStateOf(summary.autoResumeMessage) }
    // The apply functions return nothing, so the session is read again as the server now holds it.
    fun change(apply: () -> Unit) {
        // The menu closes before the call starts, so a slow call leaves no menu open.
        open = false
        // If `apply` throws, the reload is skipped and `onChanged` is not called; the failure
        // shows through `actionError` instead.
        scope.act(actionError, { apply(); loadSessionSummary(settings, SessionOpenRequest(summary.id)) }, onDone = onChanged)
    }
    Box {
        // Tapping the button only opens the menu; `DropdownMenu` closes it again on a tap outside.
        GlyphButton("\u22EE", "Session actions") { open = true }
        DropdownMenu(open, { open = false }) {
            // Effort levels show only for sessions that take effort, and the current level gets a
            // check mark in front of its label.
            if (summary.takesEffort) {
                listOf("low", "medium", "high").forEach { level ->
                    DropdownMenuItem(
                        text = { Text((if (summary.effort == level) "\u2713 " else "") + "Effort: $level") },
                        onClick = { change { applyEffort(settings, summary.id, level) } },
                    )
                }
            }
            // The switch has no handler of its own, so the whole item takes the tap and sends the
            // opposite of the current flag, together with the draft message.
            DropdownMenuItem(
                text = { Text("Auto-resume") },
                trailingIcon = { Switch(summary.autoResume, onCheckedChange = null) },
                onClick = { change { applyAutoResume(settings, summary.id, !summary.autoResume, message) } },
            )
            // Typing only changes the local draft; pressing Done saves the draft while keeping the
            // current auto-resume flag as it is.
            OutlinedTextField(
                message, { message = it },
                Modifier.padding(horizontal = 12.dp),
                label = { Text("Auto-resume message") },
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
                keyboardActions = KeyboardActions(onDone = { change { applyAutoResume(settings, summary.id, summary.autoResume, message) } }),
            )
            // The menu is closed before each callback runs, so what the callback opens is not
            // covered by it.
            DropdownMenuItem(text = { Text("Copy render report") }, onClick = { open = false; onReport() })
            DropdownMenuItem(text = { Text("Run benchmark") }, onClick = { open = false; onBenchmark() })
        }
    }
}

/** The message box at the screen's foot; a [share] waiting is attached to the next message sent. */
@Composable
internal fun Composer(
    settings: ServerSettings,
    summary: SessionSummary,
    input: MutableState<TextFieldValue>,
    focus: FocusRequester,
    share: ShareRequest?,
    onShareHandled: () -> Unit,
    actionError: MutableState<String>,
) {
    // The context is needed to open the shared file's stream through its content resolver.
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // While a send is in flight the button is disabled; both the success and the failure path set
    // this back to false.
    var sending by remember { mutableStateOf(false) }
    Column(Modifier.fillMaxWidth().padding(horizontal = 8.dp)) {
        // The attachment's name shows above the field until the share is handled.
        share?.let { Text("Attached: ${it.name}", style = MaterialTheme.typography.labelMedium) }
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Edits go through `SessionScreen.writeInput`, the same path that clears the field
            // after a send.
            OutlinedTextField(
                input.value, { SessionScreen.writeInput(input, it) },
                Modifier.weight(1f).focusRequester(focus),
                placeholder = { Text("Message") },
            )
            // The `send` label lets the empty-input check return from this lambda alone.
            TextButton(enabled = !sending, onClick = send@{
                val text = input.value.text
                // A share may be sent with blank text, but blank text with no share sends nothing.
                if (text.isBlank() && share == null) return@send
                sending = true
                // The share is read inside `call`, so the read runs on the IO dispatcher together
                // with the send.
                scope.act(actionError, {
                    val files = share?.let { s ->
                        val bytes = try {
                            // With no uri, or a resolver that gives no stream, `bytes` is null and
                            // the share's text is sent instead.
                            s.uri?.let { uri -> context.contentResolver.openInputStream(uri)?.use { it.readBytes() } }
                        } catch (e: IOException) {
                            // An IOException is rethrown as ApiException so that `act` catches it
                            // and shows "Can't read <name>: …".
                            throw ApiException("Can't read ${s.name}: ${e.message}", e)
                        }
                        // At most one file is sent: the share's name with its bytes, or with its
                        // text as bytes, which is empty when it has no text either.
                        listOf(s.name to (bytes ?: s.text.orEmpty().toByteArray()))
                    }.orEmpty()
                    // A new random id is made for each press of Send.
                    sendMessage(settings, summary.id, UUID.randomUUID().toString(), text, files)
                }, onFailed = { sending = false }) {
                    // Only on success is the field emptied and the share marked handled; after a
                    // failure both stay, so the user can send again.
                    sending = false
                    SessionScreen.writeInput(input, TextFieldValue())
                    if (share != null) onShareHandled()
                }
            }) { Text("Send") }
        }
    }
}

/** The image [ref] as the backend sends it, decoded off the main thread. */
@Composable
private fun rememberImage(settings: ServerSettings, ref: String): LoadState<ImageBitmap> =
    produceState<LoadState<ImageBitmap>>(LoadState.Loading, settings, ref) {
        // `produceState` starts at Loading and restarts this block whenever `settings` or `ref`
        // changes.
        value = try {
            withContext(Dispatchers.IO) {
                // `decodeByteArray` gives null for bytes it can't decode, which becomes an Error
                // state rather than an exception.
                val bytes = fetchImage(settings, ref)
                BitmapFactory.decodeByteArray(bytes, 0, bytes.size)?.let { LoadState.Loaded(it.asImageBitmap()) }
                    ?: LoadState.Error("Image $ref could not be decoded")
            }
        } catch (e: ApiException) {
            // Only ApiException becomes a failed state; other exceptions escape the producer.
            LoadState.failed(e)
        }
    }.value

/** An image the agent sent, inline; a tap opens it. */
@Composable
internal fun InlineImage(settings: ServerSettings, ref: String, onOpen: (String) -> Unit) {
    // While loading, nothing is drawn in the image's place.
    when (val image = rememberImage(settings, ref)) {
        is LoadState.Loaded -> Image(image.value, "Image $ref", Modifier.heightIn(max = 240.dp).clickable { onOpen(ref) })
        is LoadState.Error -> Text(image.message, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.error)
        LoadState.Loading -> {}
    }
}

/** An image at full size over the screen, until [onClose] (a tap on it, or Close). */
@Composable
internal fun FullImage(settings: ServerSettings, ref: String, onClose: () -> Unit) {
    // A tap anywhere on the black backdrop closes the view, as does the Close button.
    Box(Modifier.fillMaxSize().background(Color.Black).clickable(onClick = onClose)) {
        (rememberImage(settings, ref) as? LoadState.Loaded)?.let {
            Image(it.value, "Image $ref", Modifier.fillMaxSize(), contentScale = ContentScale.Fit)
        }
        TextButton(onClick = onClose, modifier = Modifier.align(Alignment.TopEnd)) { Text("Close", color = Color.White) }
    }
}

/** A memory note of a reply: its file, and its text while [open]; a tap calls [onToggle] with the file. */
@Composable
internal fun MemoryNote(part: MessagePart.Remembered, open: Boolean, onToggle: (String) -> Unit) {
    // The whole note is the tap target, and it passes on the note's file, not the note, as the
    // key.
    Column(Modifier.fillMaxWidth().clickable { onToggle(part.file) }.padding(vertical = 4.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("Remembered in ${part.file} ", style = MaterialTheme.typography.labelMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
            // The chevron points up while the note is open and down while closed.
            Chevron(if (open) Pointing.Up else Pointing.Down)
        }
        if (open) Text(part.text, style = MaterialTheme.typography.bodySmall)
    }
}

/**
 * Setting the key makes that image the one shown at full size.
 */
internal fun openImage(fullImage: MutableState<String>, key: String) {
    fullImage.value = key
}

/** Posts [answers] off the main thread; on failure the message is shown and [onDone] frees the options again. */
internal fun answerAll(
    settings: ServerSettings,
    summary: SessionSummary,
    scope: CoroutineScope,
    actionError: MutableState<String>,
    answers: List<QuestionAnswer>,
    onDone: () -> Unit,
) {
    // `onDone` is passed as `onFailed`, so it runs only when the post fails; a successful post
    // just clears `actionError`.
    scope.act(actionError, { answerQuestions(settings, summary.id, answers) }, onFailed = onDone)
}
