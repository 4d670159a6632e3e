/*
 * The transcript's event model: each event the backend records is one `SessionEvent` variant,
 * wrapped with its seq and time in `SeqEvent`. `SessionScreen.record` turns these into transcript
 * items, the queue of messages and the list of waiting commands.
 */
package com.example.aiapp

/** One transcript event with its place in the transcript and its time (epoch seconds). */
data class SeqEvent(val seq: Long, val ts: Double, val event: SessionEvent)

/**
 * A question's option; its description and preview may be absent.
 */
data class QuestionOption(val label: String, val description: String?, val preview: String?)

/** What happened in a session, as the backend records it. */
sealed class SessionEvent {
    /**
     * A null id matches no queued message, so it removes nothing from the queue when recorded.
     */
    data class UserMessage(val text: String, val id: String?, val attachments: List<String>) : SessionEvent()
    data class MessageQueued(val id: String, val text: String, val attachments: List<String>) : SessionEvent()
    data class MessageDropped(val id: String) : SessionEvent()
    data class CommandQueued(val id: String, val text: String) : SessionEvent()
    data class CommandSent(val id: String, val text: String) : SessionEvent()
    /**
     * Either token count may be absent.
     */
    data class Compacted(val preTokens: Long?, val postTokens: Long?, val trigger: String?) : SessionEvent()
    data object Cleared : SessionEvent()
    data class Settings(val model: String?, val permissionMode: String?) : SessionEvent()
    data class UsageDelta(val tokens: Long, val context: Long?) : SessionEvent()
    data class Status(val state: String) : SessionEvent()
    data class AssistantText(val delta: String) : SessionEvent()
    /**
     * Updates, ends, images and questions find their call through this id.
     */
    data class ToolStart(val id: String, val tool: String, val input: String) : SessionEvent()
    data class ToolUpdate(val id: String, val output: String) : SessionEvent()
    data class ToolEnd(val id: String, val output: String) : SessionEvent()
    /**
     * With `about` naming a call, the image joins that call; otherwise it stands alone in the
     * transcript.
     */
    data class Image(val ref: String, val about: String?) : SessionEvent()
    data class PeerMessage(val from: String, val text: String, val turnStart: Long?) : SessionEvent()
    data class Question(
        val id: String,
        val prompt: String,
        val header: String?,
        val options: List<QuestionOption>,
        val multiSelect: Boolean,
        val about: String?,
    ) : SessionEvent()
    data class Answered(val id: String, val answers: List<String>) : SessionEvent()
    data class LimitReached(val resetsAt: Double?) : SessionEvent()
    data class Error(val message: String) : SessionEvent()
    /**
     * The event's type is kept, but recording ignores it.
     */
    data class Unknown(val type: String) : SessionEvent()
}
