package com.example.aiapp

import androidx.compose.runtime.MutableState
import com.example.wgapplink.ServerSettings
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Opens one session of the list. */
internal class OpenSessionAction(
    private val onOpen: (SessionSummary) -> Unit,
    private val session: SessionSummary,
) : () -> Unit {
    override fun invoke() = onOpen(session)
}

/** Asks to confirm deleting one session: the dialog shows while the state holds it. */
internal class ConfirmDeleteAction(
    private val session: SessionSummary,
    private val confirmingDelete: MutableState<SessionSummary?>,
) : () -> Unit {
    override fun invoke() {
        confirmingDelete.value = session
    }
}

/** Marks the session's subagents loading at once, then fetches them into [subagentLoads]. */
internal fun loadSubagents(
    scope: CoroutineScope,
    subagentLoads: MutableState<Map<String, LoadState<List<SubagentSummary>>>>,
    settings: ServerSettings,
    sessionId: String,
) {
    subagentLoads.value = subagentLoads.value + (sessionId to LoadState.Loading)
    scope.launch {
        val result: LoadState<List<SubagentSummary>> = try {
            LoadState.Loaded(withContext(Dispatchers.IO) { loadSubagentsRequest(settings, sessionId) })
        } catch (e: ApiException) {
            LoadState.failed(e)
        }
        subagentLoads.value = subagentLoads.value + (sessionId to result)
    }
}
