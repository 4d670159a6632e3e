package com.example.aiapp

/**
 * What survives a cap.
 *
 * @param shown the leading lines that fit
 * @param lines how many there were in all
 */
data class CutText(val shown: String, val lines: Int)
