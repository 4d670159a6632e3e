package com.example.aiapp

import android.content.Context
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.text.selection.SelectionState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.input.TextFieldValue
import com.example.wgapplink.ServerSettings

@Composable
fun SessionScreen(
    settings: ServerSettings,
    summary: SessionSummary,
    onBack: () -> Unit,
    onFiles: (FilesTarget) -> Unit,
    share: ShareRequest? = null,
    onShareHandled: () -> Unit = {},
    subagent: SubagentSummary? = null,
) {
    Text(summary.title)
    TextButton(onClick = onBack) { Text("Back") }
}

/** The session screen's state changes, shared with the helper classes that act for it. */
object SessionScreen {
    fun readHeld(held: MutableState<List<SeqEvent>>): List<SeqEvent> = held.value
    fun writeHeld(held: MutableState<List<SeqEvent>>, value: List<SeqEvent>) {
        held.value = value
    }

    fun record(
        oldestSeq: MutableLongState,
        moreHistory: MutableState<Boolean>,
        queued: MutableState<List<QueuedMessage>>,
        waitingCommands: MutableState<List<Pair<String, String>>>,
        items: MutableState<List<TranscriptItem>>,
        event: SeqEvent,
    ) {
    }

    fun dropLoadedTranscript(
        replies: ParsedReplies,
        items: MutableState<List<TranscriptItem>>,
        held: MutableState<List<SeqEvent>>,
        oldestSeq: MutableLongState,
        moreHistory: MutableState<Boolean>,
        queued: MutableState<List<QueuedMessage>>,
        waitingCommands: MutableState<List<Pair<String, String>>>,
    ) {
    }

    fun writeReady(ready: MutableState<Boolean>, value: Boolean) {
        ready.value = value
    }
    fun readEpoch(epoch: MutableIntState): Int = epoch.intValue
    fun writeEpoch(epoch: MutableIntState, value: Int) {
        epoch.intValue = value
    }

    fun openImage(fullImage: MutableState<String?>, ref: String) {
        fullImage.value = ref
    }

    fun writeInput(input: MutableState<TextFieldValue>, value: TextFieldValue) {
        input.value = value
    }

    fun buildAndCopyReport(
        context: Context,
        rows: List<TranscriptRow>,
        units: List<TranscriptUnit>,
        listState: LazyListState,
        items: MutableState<List<TranscriptItem>>,
        expandedTools: MutableState<Set<String>>,
        expandedGroups: MutableState<Set<String>>,
        results: List<String>,
    ) = copyRenderReport(context, rows, units, listState, items, expandedTools, expandedGroups, results)

    fun toggleMemory(openMemories: MutableState<Set<String>>, selecting: Boolean, selection: SelectionState, file: String) =
        toggleMemoryIn(openMemories, selecting, selection, file)
}

internal suspend fun loadOlderPage(
    replies: ParsedReplies,
    oldestSeq: MutableLongState,
    source: TranscriptSource,
    moreHistory: MutableState<Boolean>,
    items: MutableState<List<TranscriptItem>>,
) {
}

/** Where the reader was: the unit at [seq]/[ordinal], [offset] px into it. */
data class ScrollAnchor(val seq: Long, val offset: Int, val ordinal: Int)

internal fun saveScrollAnchor(context: Context, cachePath: String, anchor: ScrollAnchor?) {
}

/** The row last touched, and whether in its upper half. */
class LastTouch {
    var key: Any? = null
    var high: Boolean = false
}
