package com.example.aiapp

/**
 * Maps each session to its id, the key used by per-session state.
 */
private class SessionIdSelector : (SessionSummary) -> String {
    override fun invoke(session: SessionSummary): String = session.id
}
