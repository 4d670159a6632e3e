/*
 * Which sessions are expanded is kept in a shared set of session ids. The subagent fetch is handed
 * to loadSubagents along with the shared load map keyed by session id.
 */
package com.example.aiapp

import com.example.wgapplink.ServerSettings
import kotlinx.coroutines.CoroutineScope

// Collapses an expanded session, or expands it and starts loading its subagents.
internal class SessionToggleAction(
    private val session: SessionSummary,
    private val expandedSessions: androidx.compose.runtime.MutableState<Set<String>>,
    private val scope: CoroutineScope,
    private val subagentLoads: androidx.compose.runtime.MutableState<Map<String, LoadState<List<SubagentSummary>>>>,
    private val settings: ServerSettings
) : () -> Unit {
    override fun invoke() {
        // Checks the set at click time rather than a captured value, so repeated taps alternate.
        if (expandedSessions.value.contains(session.id)) {
            expandedSessions.value = expandedSessions.value - session.id
        } else {
            // loadSubagents is called on every expand, not only the first.
            expandedSessions.value = expandedSessions.value + session.id
            loadSubagents(
                scope = scope,
                subagentLoads = subagentLoads,
                settings = settings,
                sessionId = session.id
            )
        }
    }
}
