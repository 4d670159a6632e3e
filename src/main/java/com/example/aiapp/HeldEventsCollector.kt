/*
 * Replays held transcript events once a Boolean flow reports success. Each true emission drains
 * the held list and feeds every event, in order, through SessionScreen.record into the transcript
 * state.
 */
package com.example.aiapp

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.FlowCollector

/** On a `true` emission, clears the held events and records each of them. */
internal class HeldEventsCollector(
    private val held: MutableState<List<SeqEvent>>,
    private val oldestSeq: MutableLongState,
    private val moreHistory: MutableState<Boolean>,
    private val queued: MutableState<List<QueuedMessage>>,
    private val waitingCommands: MutableState<List<Pair<String, String>>>,
    private val items: MutableState<List<TranscriptItem>>,
) : FlowCollector<Boolean> {
    override suspend fun emit(ok: Boolean) {
        // A false emission leaves the held events in place for a later true one.
        if (!ok) return
        val toReplay = SessionScreen.readHeld(held)
        // The list is cleared before the loop, so a later emission does not replay these same
        // events.
        SessionScreen.writeHeld(held, emptyList())
        for (e in toReplay) {
            SessionScreen.record(oldestSeq, moreHistory, queued, waitingCommands, items, e)
        }
    }
}
