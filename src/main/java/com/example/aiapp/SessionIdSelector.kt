/*
 * Maps a session summary to its id, for use as a function value.
 */
package com.example.aiapp

internal class SessionIdSelector : (SessionSummary) -> String {
    override fun invoke(session: SessionSummary): String = session.id
}
