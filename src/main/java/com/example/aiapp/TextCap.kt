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
