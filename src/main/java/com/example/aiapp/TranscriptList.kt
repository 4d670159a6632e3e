/*
 * Draws each transcript unit and routes every open/close toggle through one scroll-preserving
 * step. TranscriptRows bundles the screen's list state, a coroutine scope, the last-touch record
 * and the shared sets of open tools, groups, notes, memories and fully shown rows.
 * TranscriptUnitRow chooses a layout by unit kind, and WholeRow chooses one for a tool group or a
 * single item. Toggles write a new set to the shared state inside change, which measures the row
 * before and after and may scroll the list.
 */
package com.example.aiapp

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.scrollBy
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import com.example.wgapplink.ServerSettings
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Matches a leading -, * or + only when whitespace follows; the lookahead leaves that whitespace
 * in place.
 */
private val BULLET = Regex("""^[-*+](?=\s)""")

/** A token count as "850" or "12.3k". */
internal fun tokenCount(tokens: Long): String =
    if (tokens < 1000) "$tokens" else String.format(Locale.ROOT, "%.1fk", tokens / 1000.0)

/** What the transcript's rows need from their screen: what is open, and the actions. */
internal class TranscriptRows(
    val settings: ServerSettings,
    private val listState: LazyListState,
    private val scope: CoroutineScope,
    val lastTouch: LastTouch,
    val expandedTools: MutableState<Set<String>>,
    val expandedGroups: MutableState<Set<String>>,
    val openNotes: MutableState<Set<Long>>,
    val shownWhole: MutableState<Set<Any>>,
    val openMemories: MutableState<Set<String>>,
    val onAnswer: (List<QuestionAnswer>, () -> Unit) -> Unit,
    val onImage: (String) -> Unit,
    val onMemory: (String) -> Unit,
) {
    /**
     * Makes [change] to the row at [key]. The list holds a row's foot in place, so a row touched
     * in its upper half is scrolled by what it grew, keeping its head under the finger.
     */
    fun change(key: Any, change: () -> Unit) {
        // The size is read from the current layout before change runs; it is null when the row is
        // not visible.
        val before = sizeOf(key)
        change()
        // No adjustment is made for an unseen row, a row other than the one last touched, or a
        // touch in its lower half.
        if (before == null || lastTouch.key != key || !lastTouch.high) return
        scope.launch {
            // snapshotFlow rereads the layout until the row reports a size that differs from
            // before. After one second without one, the timeout gives null and the list does not
            // scroll.
            val after = withTimeoutOrNull(1_000) { snapshotFlow { sizeOf(key) }.filterNotNull().first { it != before } }
            // For example, a row that grows from 200 to 500 pixels scrolls the list by 300; a
            // shrinking row scrolls it by a negative amount.
            after?.let { listState.scrollBy((it - before).toFloat()) }
        }
    }

    // This is the row's size in pixels, found by key among the visible items only.
    private fun sizeOf(key: Any) = listState.layoutInfo.visibleItemsInfo.firstOrNull { it.key == key }?.size
}

/** Adds [value] to the set, or takes it out when it is there. */
internal fun <T> MutableState<Set<T>>.toggle(value: T) {
    // A new set is assigned rather than the old one changed, so the state write triggers
    // recomposition.
    this.value = if (value in this.value) this.value - value else this.value + value
}

/** One unit of the transcript list. */
@Composable
internal fun TranscriptUnitRow(unit: TranscriptUnit, r: TranscriptRows) {
    // Every unit is pushed down by its own gap.
    val modifier = Modifier.padding(top = unit.gap)
    when (unit) {
        is TranscriptUnit.Whole -> Column(modifier.pointerInput(unit.key, TouchSideHandler(r.lastTouch, unit.row))) {
            WholeRow(unit.row, r)
        }
        is TranscriptUnit.Block -> ReplyBlock(unit.text, unit.piece, modifier)
        is TranscriptUnit.Memory -> Column(modifier) {
            // A memory is open while its file is in openMemories.
            MemoryNote(unit.part, unit.part.file in r.openMemories.value, r.onMemory)
        }
        is TranscriptUnit.PeerHead -> Row(
            modifier
                .fillMaxWidth()
                .pointerInput(unit.key, TouchSideHandler(r.lastTouch, TranscriptRow.Single(unit.item)))
                .clickable { r.change(unit.key) { r.openNotes.toggle(unit.item.seq) } },
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Tapping the heading toggles the note's seq in openNotes through change, keyed by the
            // unit, and the chevron points up while the note is open.
            Text("from ${unit.item.from}", Modifier.weight(1f), style = MaterialTheme.typography.titleSmall)
            Chevron(if (unit.open) Pointing.Up else Pointing.Down)
        }
        is TranscriptUnit.PeerBlock -> ReplyBlock(unit.text, unit.piece, modifier.padding(start = 12.dp, top = unit.spacing))
        is TranscriptUnit.UserChunk -> UserText(unit.text, unit.attachments, modifier)
        is TranscriptUnit.ShowAll -> Column(modifier) { ShowAllRow(unit.lines) { r.shownWhole.value += unit.row } }
    }
}

/**
 * Draws a whole row: a tool group through ToolGroup, or a single item by its kind.
 */
@Composable
private fun WholeRow(row: TranscriptRow, r: TranscriptRows) {
    // Every image in the row, whether in a tool or a note, goes through this one lambda.
    val image: @Composable (String) -> Unit = { InlineImage(r.settings, it, r.onImage) }
    val item = (row as? TranscriptRow.Single)?.item
    if (row is TranscriptRow.Tools) {
        // A group is known by its first call's id. Group and tool toggles both go through change
        // with the group row's key, so the scroll adjustment measures the whole group.
        val id = row.calls.first().id
        ToolGroup(
            row,
            id in r.expandedGroups.value,
            { r.change(row.key) { r.expandedGroups.toggle(id) } },
            { it in r.expandedTools.value },
            { call -> r.change(row.key) { r.expandedTools.toggle(call) } },
            r.onAnswer,
            image,
            isWhole = { it in r.shownWhole.value },
            onShowAll = { r.shownWhole.value += it },
        )
    }
    // A Tools row has a null item and so draws nothing more here; a peer note also draws nothing.
    when (item) {
        is TranscriptItem.UserMsg -> UserText(item.text, item.attachments)
        is TranscriptItem.AssistantMsg -> Text(item.text)
        is TranscriptItem.ToolRun -> ToolCard(
            item,
            item.id in r.expandedTools.value,
            { r.change(row.key) { r.expandedTools.toggle(item.id) } },
            r.onAnswer,
            image,
            isWhole = { Capped(item.id, it) in r.shownWhole.value },
            onShowAll = { r.shownWhole.value += Capped(item.id, it) },
        )
        is TranscriptItem.QuestionCard -> AskUserQuestionBody(listOf(item), r.onAnswer)
        is TranscriptItem.ClearedNote -> ClearedRow()
        is TranscriptItem.LimitNote -> LimitRow(item)
        is TranscriptItem.CompactedNote -> TranscriptDivider(
            "Context compacted" + (item.postTokens?.let { " \u2022 ${tokenCount(it)}" } ?: ""), commandColor)
        is TranscriptItem.CommandNote -> Text(item.text, color = commandColor, fontFamily = FontFamily.Monospace)
        is TranscriptItem.ErrorNote -> Text(item.message, color = MaterialTheme.colorScheme.error)
        is TranscriptItem.ImageNote -> image(item.ref)
        is TranscriptItem.PeerNote, null -> Unit
    }
}

/** One block of a reply or a peer note: a paragraph, a list entry with its bullet, or code. */
@Composable
private fun ReplyBlock(text: String, piece: Piece, modifier: Modifier) {
    // The piece is a span [start, end) of the text.
    val body = text.substring(piece.start, piece.end)
    when {
        // Code drops its first line and everything from the last newline before three backticks,
        // keeping only the body between the fences.
        piece.code -> RawBlock(modifier) {
            Text(
                body.substringAfter('\n').substringBeforeLast("\n```"),
                style = MaterialTheme.typography.bodySmall,
                fontFamily = FontFamily.Monospace,
            )
        }
        // List entries lose their leading whitespace and are indented. Only a -, * or + marker
        // becomes a bullet; other markers stay as they are.
        piece.item >= 0 -> Text(body.trimStart().replaceFirst(BULLET, "\u2022"), modifier.padding(start = 8.dp))
        else -> Text(body, modifier)
    }
}

/** The user's words, boxed, with the names of the files attached. */
@Composable
private fun UserText(text: String, attachments: List<String>, modifier: Modifier = Modifier) {
    // The box fills the width on a tinted, rounded background.
    Column(
        modifier
            .fillMaxWidth()
            .background(MaterialTheme.colorScheme.primaryContainer, MaterialTheme.shapes.medium)
            .padding(12.dp),
    ) {
        Text(text)
        // Each attachment shows only the part after its last slash, after a glyph.
        attachments.forEach { Text("\uD83D\uDCCE " + it.substringAfterLast('/'), style = MaterialTheme.typography.bodySmall) }
    }
}
