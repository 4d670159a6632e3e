package com.example.aiapp

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Drops the cache and the loaded transcript, clears the seq and the ready flag, and bumps the epoch so the
 * transcript reloads from scratch.
 */
internal suspend fun resetTranscript(
    lastSeq: AtomicLong, source: TranscriptSource,
    replies: ParsedReplies,
    items: MutableState<List<TranscriptItem>>,
    held: MutableState<List<SeqEvent>>, oldestSeq: MutableLongState,
    moreHistory: MutableState<Boolean>,
    queued: MutableState<List<QueuedMessage>>,
    waitingCommands: MutableState<List<Pair<String, String>>>,
    ready: MutableState<Boolean>, epoch: MutableIntState,
) {
    // The purge runs on the IO dispatcher. The state writes below resume on the caller's context.
    withContext(Dispatchers.IO) { source.cache.purge() }
    SessionScreen.dropLoadedTranscript(replies, items, held, oldestSeq, moreHistory, queued, waitingCommands)
    // Clearing the seq after the drop leaves no loaded items tied to the old position.
    lastSeq.set(0)
    SessionScreen.writeReady(ready, false)
    // The epoch bump comes last, after ready is false, so the reload starts from cleared state.
    SessionScreen.writeEpoch(epoch, SessionScreen.readEpoch(epoch) + 1)
}
