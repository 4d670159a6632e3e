package com.example.aiapp

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Space between transcript rows. */
val TRANSCRIPT_SPACING: Dp = 12.dp

/** Space between the blocks of one reply. */
val BLOCK_SPACING: Dp = 8.dp

/** Space between neighbouring items of one list. */
private val ITEM_SPACING: Dp = 4.dp

/**
 * One block of a text, [start] to [end]: a paragraph, a code block, or the [item]th entry of a
 * list (-1 for anything that is not a list entry).
 */
data class Piece(val start: Int, val end: Int, val item: Int = -1, val code: Boolean = false)

/** A reply is prose with memory notes in it: `<memory file="...">what was remembered</memory>`. */
sealed class MessagePart {
    data class Prose(val text: String) : MessagePart()
    data class Remembered(val file: String, val text: String) : MessagePart()
}

/** The gap above [piece]: none for a row's first, less between entries of one list. */
fun gapBefore(previous: Piece?, piece: Piece): Dp = when {
    previous == null -> 0.dp
    previous.item >= 0 && piece.item > 0 -> ITEM_SPACING
    else -> BLOCK_SPACING
}

private val LIST_ITEM = Regex("""^\s{0,3}(?:[-*+]|\d{1,3}[.)])\s+""")
private val MEMORY = Regex("""<memory file="([^"]*)">(.*?)</memory>""", RegexOption.DOT_MATCHES_ALL)

/** Splits [text] into its blocks: blank lines end a block, fences hold a code block, each list entry is its own. */
fun parsePieces(text: String): List<Piece> {
    val pieces = ArrayList<Piece>()
    var start = -1
    var end = 0
    var item = -1
    var inCode = false
    var listIndex = -1
    fun close() {
        if (start >= 0) pieces += Piece(start, end, item, inCode)
        start = -1
    }
    var at = 0
    for (line in text.split('\n')) {
        val lineStart = at
        val lineEnd = at + line.length
        at = lineEnd + 1
        val fence = line.trimStart().startsWith("```")
        when {
            inCode -> {
                end = lineEnd
                if (fence) { close(); inCode = false }
            }
            fence -> {
                close(); listIndex = -1
                start = lineStart; end = lineEnd; item = -1; inCode = true
            }
            line.isBlank() -> close()
            LIST_ITEM.containsMatchIn(line) -> {
                close()
                listIndex = if (pieces.lastOrNull()?.item ?: -1 >= 0 && listIndex >= 0) listIndex + 1 else 0
                start = lineStart; end = lineEnd; item = listIndex
            }
            start >= 0 -> end = lineEnd
            else -> {
                listIndex = -1
                start = lineStart; end = lineEnd; item = -1
            }
        }
    }
    close()
    return pieces
}

/** Splits a reply into prose and memory notes, dropping blank prose between them. */
fun parseParts(text: String): List<MessagePart> {
    val parts = ArrayList<MessagePart>()
    var at = 0
    for (m in MEMORY.findAll(text)) {
        text.substring(at, m.range.first).trim('\n').takeIf { it.isNotBlank() }?.let { parts += MessagePart.Prose(it) }
        parts += MessagePart.Remembered(m.groupValues[1], m.groupValues[2].trim())
        at = m.range.last + 1
    }
    text.substring(at).trim('\n').takeIf { it.isNotBlank() }?.let { parts += MessagePart.Prose(it) }
    return parts
}

/**
 * The replies' own parse, cached by text: [warm] does it off the main thread; until it has,
 * [splitReady] is false and a reply renders whole.
 */
class ParsedReplies {
    private val pieces = ConcurrentHashMap<String, List<Piece>>()
    private val parts = ConcurrentHashMap<String, List<MessagePart>>()
    private val chunks = ConcurrentHashMap<String, List<String>>()

    fun piecesOf(text: String): List<Piece> = pieces.getOrPut(text) { DebugStats.timed("reply parsed") { parsePieces(text) } }
    fun chunksOf(text: String): List<String> = chunks.getOrPut(text) { userChunks(text) }
    fun partsOf(text: String): List<MessagePart> = parts.getOrPut(text) { parseParts(text) }

    /** Whether [text] has been parsed, so splitting it costs the main thread nothing. */
    fun splitReady(text: String): Boolean = parts.containsKey(text)

    /** Parses [texts] on a background thread. */
    suspend fun warm(texts: List<String>) = withContext(Dispatchers.Default) {
        for (text in texts) {
            partsOf(text).forEach { if (it is MessagePart.Prose) piecesOf(it.text) }
        }
    }

    fun clear() {
        pieces.clear()
        parts.clear()
        chunks.clear()
    }
}
