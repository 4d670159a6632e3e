package com.example.aiapp

import androidx.compose.foundation.text.selection.SelectionState
import androidx.compose.runtime.MutableState

/** Toggles a tapped memory, taking the current selection mode into account. */
internal class ToggleMemoryCallback(
    private val openMemories: MutableState<Set<String>>,
    private val selecting: Boolean,
    private val selection: SelectionState,
) : (String) -> Unit {
    /**
     * selecting is captured as a plain Boolean when constructed, so a mode change needs a new
     * callback.
     */
    override fun invoke(file: String) =
        SessionScreen.toggleMemory(openMemories, selecting, selection, file)
}
