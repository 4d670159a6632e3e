package com.example.aiapp

import android.util.Log
import androidx.compose.foundation.lazy.LazyListItemInfo
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/** The slice size [userChunks] aims for. */
private const val USER_CHUNK_CHARS = 1000

/** A user message longer than this renders as one unit per chunk; shorter
 *  ones render as one unit. */
const val USER_SPLIT_CHARS = 4000

/** Caps a user message, or a settled reply, to a preview unless [shownWhole]
 *  holds the row's key.  Returns the row to render and, when it was capped,
 *  the cut's line count for its "show all" offer. */
private fun capRow(row: TranscriptRow, shownWhole: Set<Any>): Pair<TranscriptRow, Int?> {
    val single = row as? TranscriptRow.Single ?: return row to null
    val item = single.item
    // Only a single row with an item can be capped. A null cut from cutText leaves the row whole.
    if (single.key in shownWhole) return row to null
    val cut = when {
        item is TranscriptItem.UserMsg -> {
            val shown = cutText(item.text, TextCap.MESSAGE_LINES, TextCap.MESSAGE_BYTES)
            shown?.let { TranscriptRow.Single(item.copy(text = it.shown)) to it }
        }
        item is TranscriptItem.AssistantMsg && item.settled -> {
            val shown = cutText(item.text, TextCap.MESSAGE_LINES, TextCap.MESSAGE_BYTES)
            shown?.let { TranscriptRow.Single(item.copy(text = it.shown)) to it }
        }
        else -> null
    } ?: return row to null
    return cut.first to cut.second.lines
}

/**
 * Flattens the rows into the list's units, then reverses them.
 *
 * - A peer note is a heading unit, followed by one unit per piece while the
 *   note is open.
 * - A user message longer than [USER_SPLIT_CHARS] is one unit per chunk.
 * - A reply that [splitWanted] and whose parse is ready is one unit per
 *   prose piece and one per memory note.
 * - Everything else is one unit per row.
 *
 * A capped row is followed by a "show all" unit.
 */
fun transcriptUnits(
    rows: List<TranscriptRow>,
    replies: ParsedReplies,
    openNotes: Set<Long>,
    shownWhole: Set<Any> = emptySet(),
): List<TranscriptUnit> {
    val start = System.nanoTime()
    // The capacity assumes one unit per row, and a row may add more.
    val units = ArrayList<TranscriptUnit>(rows.size)
    rows.forEachIndexed { rowIndex, row ->
        val gapBeforeRow = if (rowIndex == 0) 0.dp else TRANSCRIPT_SPACING
        val (capped, hiddenLines) = capRow(row, shownWhole)
        // This saved size lets a trailing "show all" unit know how many units belong to its row.
        val before = units.size
        when (val item = (capped as? TranscriptRow.Single)?.item) {
            is TranscriptItem.PeerNote -> {
                val open = item.seq in openNotes
                units += TranscriptUnit.PeerHead(capped.startSeq, item, open, gapBeforeRow)
                if (open) {
                    val pieces = replies.piecesOf(item.text)
                    var previous: Piece? = null
                    pieces.forEachIndexed { ordinal, piece ->
                        units += TranscriptUnit.PeerBlock(
                            capped.startSeq, ordinal + 1, item.text, piece,
                            ordinal == pieces.lastIndex, gapBefore(previous, piece), 0.dp, item.key)
                        previous = piece
                    }
                }
            }
            // A user message beyond the slice threshold renders one unit per chunk.
            is TranscriptItem.UserMsg -> if (item.text.length > USER_SPLIT_CHARS) {
                val chunks = replies.chunksOf(item.text)
                chunks.forEachIndexed { i, chunk ->
                    units += TranscriptUnit.UserChunk(capped.startSeq, i, chunk,
                        i == 0,
                        i == chunks.lastIndex,
                        // Attachments render once, under the last slice.
                        if (i == chunks.lastIndex) item.attachments else emptyList(),
                        if (i == 0) gapBeforeRow else 0.dp)
                }
            } else units += TranscriptUnit.Whole(capped, gapBeforeRow)
            // A reply splits per piece once its parse is ready; until then the
            // row renders whole.
            is TranscriptItem.AssistantMsg -> if (splitWanted(item, rowIndex, rows.lastIndex) &&
                replies.splitReady(item.text)) {
                var ordinal = 0
                // The row's first unit takes the row gap, later ones their own.
                fun gap(otherwise: Dp) = if (ordinal == 0) gapBeforeRow else otherwise
                for (part in replies.partsOf(item.text)) {
                    when (part) {
                        is MessagePart.Prose -> {
                            var previous: Piece? = null
                            for (piece in replies.piecesOf(part.text)) {
                                units += TranscriptUnit.Block(
                                    capped.startSeq, ordinal, part.text, piece,
                                    gap(gapBefore(previous, piece)))
                                ordinal++
                                previous = piece
                            }
                        }
                        is MessagePart.Remembered -> {
                            units += TranscriptUnit.Memory(
                                capped.startSeq, ordinal, part, gap(BLOCK_SPACING))
                            ordinal++
                        }
                    }
                }
            } else units += TranscriptUnit.Whole(capped, gapBeforeRow)
            else -> units += TranscriptUnit.Whole(capped, gapBeforeRow)
        }
        // A capped row ends with a "show all" offer spanning the units it added.
        if (hiddenLines != null) {
            // The span counts only the units this row added, measured from the size saved before
            // the row, and excludes the "show all" unit itself.
            units += TranscriptUnit.ShowAll(capped.startSeq, units.size - before, capped.key, hiddenLines,
                BLOCK_SPACING)
        }
    }
    // Reversing puts the last row's units first and each row's units backward, so a row's "show
    // all" unit ends up ahead of the units it spans.
    units.reverse()
    // Unit keys must be unique in the list; collisions are logged.
    reportDuplicateKeys(units)
    DebugStats.record("units flattened", System.nanoTime() - start)
    return units
}

/** A reply splits once settled, or whenever it is not the last row. */
private fun splitWanted(item: TranscriptItem.AssistantMsg, index: Int, last: Int) =
    item.settled || index != last

/** The replies [transcriptUnits] would split but renders whole for want of a
 *  ready parse, oldest first.  Uses the same split condition. */
fun unwarmedReplies(
    rows: List<TranscriptRow>,
    replies: ParsedReplies,
    shownWhole: Set<Any> = emptySet(),
): List<TranscriptItem> {
    val queue = ArrayList<TranscriptItem>()
    rows.forEachIndexed { index, row ->
        val item = (capRow(row, shownWhole).first as? TranscriptRow.Single)?.item
                as? TranscriptItem.AssistantMsg ?: return@forEachIndexed
        // This must stay the negation of the split test in transcriptUnits, or a reply could be
        // neither warmed nor split.
        if (splitWanted(item, index, rows.lastIndex) && !replies.splitReady(item.text)) queue += item
    }
    return queue
}

/** Splits [text] into slices of about [USER_CHUNK_CHARS] characters, cutting
 *  at line breaks; the breaks at the cuts are dropped.  Text with no break
 *  past the slice size stays in one slice. */
fun userChunks(text: String): List<String> {
    val chunks = ArrayList<String>()
    var start = 0
    while (start < text.length) {
        // Exactly 1000 characters remaining still form one slice.
        if (text.length - start <= USER_CHUNK_CHARS) {
            chunks += text.substring(start)
            break
        }
        val limit = start + USER_CHUNK_CHARS
        var cut = text.lastIndexOf('\n', limit)
        // A break at or before the slice start would give an empty slice, so the search moves to
        // the first break after the limit. For 2500 characters with breaks at 600 and 1800, the
        // slices are 0 to 600, 601 to 1800, and the last 699 characters.
        if (cut <= start) cut = text.indexOf('\n', limit)
        if (cut >= 0) {
            chunks += text.substring(start, cut)
            start = cut + 1
            continue
        }
        // With no break anywhere past the limit, the rest of the text stays in one slice, however
        // long it is.
        chunks += text.substring(start)
        break
    }
    return chunks
}

/** Logs every unit whose key repeats an earlier unit's. */
private fun reportDuplicateKeys(units: List<TranscriptUnit>) {
    val seen = HashMap<Any, TranscriptUnit>()
    for (unit in units) {
        // put returns the unit it replaced, so each repeat is logged against the most recent
        // earlier unit with that key.
        val clash = seen.put(unit.key, unit) ?: continue
        Log.w("ai-app", "duplicate unit key ${unit.key}: $clash  AND  $unit")
    }
}

/**
 * Describes the on-screen items for a log line: each one's unit kind and size.
 * [first] is the list index at which [units] begin.
 */
fun visibleUnits(
    units: List<TranscriptUnit>,
    visible: List<LazyListItemInfo>,
    first: Int,
): String {
    if (visible.isEmpty()) return "  nothing on screen"
    val parts = visible.joinToString(", ") { item ->
        "${getKind(units.getOrNull(item.index - first))} ${item.size}px"
    }
    return "  on screen: $parts"
}

private fun getKind(unit: TranscriptUnit?): String = when (unit) {
    null -> "the list's own"
    is TranscriptUnit.Block -> if (unit.piece.item == -1) "reply block" else "list item"
    is TranscriptUnit.PeerHead -> if (unit.open) "peer heading (open)" else "peer heading"
    is TranscriptUnit.PeerBlock -> "peer block"
    is TranscriptUnit.UserChunk -> "user slice"
    is TranscriptUnit.Memory -> "memory note"
    is TranscriptUnit.ShowAll -> "show all"
    is TranscriptUnit.Whole -> when (val row = unit.row) {
        is TranscriptRow.Tools -> "tool group"
        is TranscriptRow.Single -> row.item::class.simpleName.orEmpty()
    }
}

/**
 * Where in the list a row's [ordinal] lands: the unit with the greatest ordinal
 * at or below [ordinal] on that row, else the row's first unit in the list.
 */
fun unitIndexFor(units: List<TranscriptUnit>, seq: Long, ordinal: Int): Int? {
    var piece: Int? = null
    var best = -1
    units.forEachIndexed { index, unit ->
        if (unit.seq == seq && unit.ordinal <= ordinal && unit.ordinal > best) {
            best = unit.ordinal
            piece = index
        }
    }
    if (piece != null) return piece
    // This fallback applies when every unit of the row has an ordinal above the one asked for.
    units.indexOfFirst { it.seq == seq }.takeIf { it >= 0 }?.let { return it }
    return null
}
