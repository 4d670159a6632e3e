/*
 * Drives the automated benchmark against the live list, fling behavior and composer. It then
 * builds a copied report from the benchmark results together with the current rows, units, items
 * and expansion sets.
 */
package com.example.aiapp

import android.content.Context
import android.view.View
import androidx.compose.foundation.gestures.FlingBehavior
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.text.input.TextFieldValue
import kotlinx.coroutines.CoroutineScope

/** Runs the automated benchmark, then copies a full report. */
internal suspend fun runBenchmark(
    context: Context,
    scope: CoroutineScope,
    listState: LazyListState,
    flingBehavior: FlingBehavior,
    composerFocus: FocusRequester,
    view: View,
    input: MutableState<TextFieldValue>,
    rows: List<TranscriptRow>, units: List<TranscriptUnit>,
    items: MutableState<List<TranscriptItem>>,
    expandedTools: MutableState<Set<String>>, expandedGroups: MutableState<Set<String>>,
) {
    // setComposerText lets the benchmark type into the composer by writing atEnd(text) into the
    // input state.
    val results = BenchRun.run(
        context, scope, listState, flingBehavior, composerFocus,
        setComposerText = { text -> SessionScreen.writeInput(input, atEnd(text)) },
        view = view,
    )
    // This runs only after BenchRun.run returns, so the report reflects the scroll and transcript
    // state the benchmark left behind.
    SessionScreen.buildAndCopyReport(
        context, rows, units, listState, items, expandedTools, expandedGroups, results,
    )
}
