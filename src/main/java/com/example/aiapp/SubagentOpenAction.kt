/*
 * Binds a session to the subagent-open callback, so the card only supplies the subagent.
 */
package com.example.aiapp

internal class SubagentOpenAction(
    private val onOpenSubagent: (SessionSummary, SubagentSummary) -> Unit,
    private val session: SessionSummary
) : (SubagentSummary) -> Unit {
    override fun invoke(subagent: SubagentSummary) = onOpenSubagent(session, subagent)
}
