/*
 * Turns scroll positions (index, offset, at-bottom flag) into a scroll anchor and saves it under
 * the transcript's cache path, skipping emissions while a restore is running.
 */
package com.example.aiapp

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

internal class ScrollAnchorSaver(
    val context: android.content.Context,
    val address: TranscriptAddress,
    val restoring: MutableState<Boolean>,
    val currentUnits: State<List<TranscriptUnit>>,
) : kotlinx.coroutines.flow.FlowCollector<Triple<Int, Int, Boolean>> {
    override suspend fun emit(value: Triple<Int, Int, Boolean>) {
        // Positions emitted during a restore are ignored, so they are not saved as the anchor.
        if (restoring.value) return
        val (index, offset, atBottom) = value
        // Only an at-bottom position gives an anchor, built from the unit just before index; index
        // 0 gives getOrNull(-1), so null is saved.
        val anchor = if (atBottom) {
            currentUnits.value.getOrNull(index - 1)?.let {
                ScrollAnchor(it.seq, offset, it.ordinal)
            }
        } else null
        saveScrollAnchor(context, address.cachePath, anchor)
    }
}
