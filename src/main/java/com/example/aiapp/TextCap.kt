package com.example.aiapp

/** Limits on how much message and verbatim text is kept. */
object TextCap {
    const val MESSAGE_LINES = 200
    /**
     * Byte caps: 16 * 1024 = 16384 for messages, 4 * 1024 = 4096 verbatim.
     */
    const val MESSAGE_BYTES = 16 * 1024
    const val VERBATIM_LINES = 80
    const val VERBATIM_BYTES = 4 * 1024
}

/**
 * The greatest span of [text] showing at most [maxLines] lines and at most [maxBytes] bytes —
 * or null when neither limit cuts anything, so there is no "Show all" to offer.
 * [CutText.lines] is the line count of the whole [text].
 */
fun cutText(text: String, maxLines: Int, maxBytes: Int): CutText? {
    require(maxLines > 0 && maxBytes > 0) { "a cap of nothing shows an empty block and a 'Show all' for every value there is" }
    val bytes = text.toByteArray() // the UTF-8 the limit is an amount of
    var lineCut = -1
    var breaks = 0
    for (i in text.indices) {
        // Stops at the maxLines-th newline, and the cut leaves it out: maxLines 2 on "a\nb\nc"
        // gives index 3, showing "a\nb".
        if (text[i] == '\n' && ++breaks == maxLines) {
            lineCut = i
            break
        }
    }
    // Counted in chars of text, not bytes, so it compares directly with lineCut.
    var byteCut = -1
    if (bytes.size > maxBytes) {
        // High bits 10xxxxxx mark a UTF-8 continuation byte; backing the boundary up to a byte
        // that starts a character keeps the cut within maxBytes without splitting a character.
        var b = maxBytes
        // bytes[maxBytes] exists because the size is greater than maxBytes.
        while (b > 0 && (bytes[b].toInt() and 0xC0) == 0x80) b--
        byteCut = String(bytes, 0, b).length
    }
    val cut = when {
        // the shorter cut keeps both limits
        lineCut >= 0 && byteCut >= 0 -> minOf(lineCut, byteCut)
        lineCut >= 0 -> lineCut
        byteCut >= 0 -> byteCut
        else -> return null
    }
    // The line count is of the whole text, for the label, not of the part shown.
    return CutText(text.take(cut), lineCount(text))
}

/** The number of lines [text] shows — newlines, counting the last even when it has none. */
fun lineCount(text: String): Int =
    if (text.isEmpty()) 0 else text.count { it == '\n' } + if (text.endsWith('\n')) 0 else 1

/** "Show all 47 lines". */
fun showAllLabel(lines: Int): String = "Show all $lines lines"
