package com.example.aiapp

/**
 * Usage snapshots as loaded, with a refresh hook; [forSession] turns them into
 * one session's meter state.
 */
class UsageFeed(
    val snapshots: LoadState<List<UsageSnapshot>>,
    val refreshing: Boolean,
    /** Re-fetches the snapshots. */
    val refresh: () -> Unit,
) {
    /** The usage state for [session]: not metered without a usage provider,
     *  otherwise following the snapshots' load state. */
    fun forSession(session: SessionSummary): SessionUsage {
        // Without a provider, the session reads as not metered even while snapshots are loading or
        // have failed.
        val providerId = session.usageProvider ?: return SessionUsage.NotMetered
        // Rebinding the property to a local value allows smart casts on the branches.
        return when (val snapshots = snapshots) {
            is LoadState.Loading -> SessionUsage.Waiting
            is LoadState.Error -> SessionUsage.Unavailable(snapshots.message)
            is LoadState.Loaded -> usageFor(snapshots.value, session.setup, providerId)
        }
    }
}
