/*
 * Watches list layout, caches each visible unit's measured size by key, and loads an older history
 * page when too little content lies past the last visible item. Shared states gate the load: it is
 * skipped while restoring, when no more history is flagged, or while a load is in flight.
 * loadingHistory is set around the load so that a later emission does not start a second one.
 */
package com.example.aiapp

import androidx.compose.foundation.lazy.LazyListLayoutInfo
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

internal class VisibleItemsCollector(
    val unitSizes: HashMap<Any, Int>,
    val restoring: MutableState<Boolean>,
    val moreHistory: MutableState<Boolean>,
    val loadingHistory: MutableState<Boolean>,
    val currentUnits: State<List<TranscriptUnit>>,
    val replies: ParsedReplies,
    val oldestSeq: MutableLongState,
    val source: TranscriptSource,
    val items: MutableState<List<TranscriptItem>>,
) : kotlinx.coroutines.flow.FlowCollector<LazyListLayoutInfo> {
    override suspend fun emit(value: LazyListLayoutInfo) {
        val visible = value.visibleItemsInfo
        if (visible.isEmpty()) return
        // Sizes are cached before the gating checks, so they keep updating even while loading is
        // blocked.
        for (info in visible) unitSizes[info.key] = info.size
        if (restoring.value || !moreHistory.value
            || loadingHistory.value) return
        val viewport = value.viewportSize.height
        if (viewport == 0) return
        val units = currentUnits.value
        // Integer mean of the cached sizes stands in for units that have not been measured yet;
        // the map is non-empty here because visible items were just added.
        val average = unitSizes.values.sum() / unitSizes.size
        // Only load older history once less than six viewports of content remain past the last visible item.
        var bufferPx = 0L
        // Sums from the last visible item on; with a 1000 px viewport the loop returns once 6000
        // px are counted, and otherwise falls through to the load.
        for (index in visible.last().index until units.size) {
            bufferPx += (unitSizes[units[index].key] ?: average).toLong()
            if (bufferPx >= viewport * 6L) return
        }
        loadingHistory.value = true
        try {
            loadOlderPage(
                replies,
                oldestSeq,
                source,
                moreHistory,
                items,
            )
        } catch (_: ApiException) {
        } finally {
            // Cleared on success and after a swallowed ApiException alike, so a later layout
            // emission can try loading again.
            loadingHistory.value = false
        }
    }
}
