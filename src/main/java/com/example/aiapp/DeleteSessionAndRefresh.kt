package com.example.aiapp

import com.example.wgapplink.ServerSettings
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Deletes one session on the server, purges its stored copy of the conversation, and takes
// it out of the list as soon as that succeeds, without another round trip to the server.
internal suspend fun deleteSessionAndRefresh(
    session: SessionSummary,
    settings: ServerSettings,
    transcriptCache: TranscriptCache,
    alsoDeleteForeign: androidx.compose.runtime.MutableState<Boolean>,
    listState: androidx.compose.runtime.MutableState<LoadState<List<SessionSummary>>>,
    deleteErrors: androidx.compose.runtime.MutableState<Map<String, String>>,
    deleting: androidx.compose.runtime.MutableState<Set<String>>
) {
    try {
        withContext(Dispatchers.IO) {
            deleteSession(settings, session.id, alsoDeleteForeign.value)
            // The purge runs only after deleteSession returns, so a failed server delete leaves
            // the stored transcript in place.
            transcriptCache.session(TranscriptAddress(session.id)).purge()
        }
        val current = listState.value
        // A list that is not Loaded is left untouched.
        if (current is LoadState.Loaded) {
            listState.value = LoadState.Loaded(current.value.filter { it.id != session.id })
        }
    } catch (e: ApiException) {
        deleteErrors.value =
            deleteErrors.value + (session.id to (e.message ?: "Delete failed"))
    } finally {
        // Runs on success and failure alike. Exceptions other than ApiException still propagate
        // after the busy flag is cleared.
        deleting.value = deleting.value - session.id
    }
}
