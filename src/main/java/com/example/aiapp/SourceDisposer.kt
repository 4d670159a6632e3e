package com.example.aiapp

import androidx.compose.runtime.DisposableEffectResult

/** Releases the source when the screen leaves composition. */
class SourceDisposer(private val source: TranscriptSource) : DisposableEffectResult {
    /**
     * Closes the source given at construction on each dispose.
     */
    override fun dispose() = source.close()
}
