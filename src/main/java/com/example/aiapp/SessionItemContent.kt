/*
 * Builds the lazy-list row for the session at one index. It reads that session's delete error,
 * deleting flag, expansion and subagent load from shared state holders keyed by session id.
 * Callback objects are built inside remember, so the card gets the same instances across
 * recompositions until their keys change. Those callbacks write back into the same shared holders
 * the row reads, so a long press or toggle shows up on the next composition.
 */
package com.example.aiapp

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.example.wgapplink.ServerSettings
import kotlinx.coroutines.CoroutineScope

// Renders the card for one session of the list, followed by a spacer.
internal class SessionItemContent(
    private val items: List<SessionSummary>,
    private val onOpen: (SessionSummary) -> Unit,
    private val coroutineScope: CoroutineScope,
    private val settings: ServerSettings,
    private val onOpenSubagent: (SessionSummary, SubagentSummary) -> Unit,
    private val deleteErrorsState: androidx.compose.runtime.MutableState<Map<String, String>>,
    private val deletingState: androidx.compose.runtime.MutableState<Set<String>>,
    private val confirmingDeleteState: androidx.compose.runtime.MutableState<SessionSummary?>,
    private val expandedSessionsState: androidx.compose.runtime.MutableState<Set<String>>,
    private val subagentLoadsState: androidx.compose.runtime.MutableState<Map<String, LoadState<List<SubagentSummary>>>>
) {
    @Composable
    fun invoke(
        scope: LazyItemScope,
        index: Int
    ) {
        // items[index] throws if the index is out of range, so callers must pass indices from this
        // same list.
        val session = items[index]
        val deleteError = deleteErrorsState.value[session.id]
        val deleting = deletingState.value.contains(session.id)
        // Keyed on onOpen and session, so a new action is built only when either one changes.
        val onOpenSession = remember(onOpen, session) { OpenSessionAction(onOpen, session) }
        // Keyed only on session, because confirmingDeleteState is a fixed constructor field.
        val onConfirmDelete = remember(session) { ConfirmDeleteAction(session, confirmingDeleteState) }
        val expanded = expandedSessionsState.value.contains(session.id)
        val subagentLoad = subagentLoadsState.value[session.id]
        val onToggleExpand =
            remember(session, coroutineScope, settings) {
                SessionToggleAction(
                    session = session,
                    expandedSessions = expandedSessionsState,
                    scope = coroutineScope,
                    subagentLoads = subagentLoadsState,
                    settings = settings
                )
            }
        val onOpenSessionSubagent = remember(onOpenSubagent, session) { SubagentOpenAction(onOpenSubagent, session) }
        SessionCard(
            session = session,
            error = deleteError,
            deleting = deleting,
            onOpen = onOpenSession,
            onLongPress = onConfirmDelete,
            expanded = expanded,
            subagents = subagentLoad,
            onToggleSubagents = onToggleExpand,
            onOpenSubagent = onOpenSessionSubagent
        )
        // Leaves 12 dp between consecutive cards.
        Spacer(Modifier.height(12.dp))
    }
}
