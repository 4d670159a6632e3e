package com.example.aiapp

import android.content.Context
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.text.selection.SelectionState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.text.input.TextFieldValue
import com.example.wgapplink.ServerSettings
import kotlinx.coroutines.CoroutineScope

// The session screen's controls for acting on a session. Placeholders: issue 5 / 9 fill them.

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
}

/** An image the agent sent, inline; a tap opens it. */
@Composable
internal fun InlineImage(settings: ServerSettings, ref: String, onOpen: (String) -> Unit) {
}

/** An image at full size over the screen, until [onClose]. */
@Composable
internal fun FullImage(settings: ServerSettings, ref: String, onClose: () -> Unit) {
}

/** A memory note of a reply: its file, and its text while [open]; a tap calls [onToggle] with the file. */
@Composable
internal fun MemoryNote(part: MessagePart.Remembered, open: Boolean, onToggle: (String) -> Unit) {
}

internal fun toggleMemoryIn(openMemories: MutableState<Set<String>>, selecting: Boolean, selection: SelectionState, file: String) {
}

internal fun copyRenderReport(
    context: Context,
    rows: List<TranscriptRow>,
    units: List<TranscriptUnit>,
    listState: LazyListState,
    items: MutableState<List<TranscriptItem>>,
    expandedTools: MutableState<Set<String>>,
    expandedGroups: MutableState<Set<String>>,
    results: List<String>,
) {
}

internal fun openImage(fullImage: MutableState<String>, key: String) {
    fullImage.value = key
}

internal fun answerAll(
    settings: ServerSettings,
    summary: SessionSummary,
    scope: CoroutineScope,
    actionError: MutableState<String>,
    answers: List<QuestionAnswer>,
    onDone: () -> Unit,
) {
}
