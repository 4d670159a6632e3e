package com.example.aiapp

/**
 * A tool call's output after trimming.
 *
 * @param shown the text to show, or null when it had none
 * @param lines the real line count
 * @param cut whether some of it was dropped
 */
internal data class CappedBlock(val shown: String?, val lines: Int, val cut: Boolean)
