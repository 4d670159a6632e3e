package com.example.aiapp

/** One thing the transcript shows, built from the session's events; [seq] is where it starts. */
sealed class TranscriptItem {
    abstract val seq: Long
    open val key: Any get() = "i$seq"

    data class UserMsg(override val seq: Long, val text: String, val attachments: List<String>) : TranscriptItem()

    /** The agent's reply; [settled] once the turn that wrote it has moved on. */
    data class AssistantMsg(override val seq: Long, val text: String, val settled: Boolean) : TranscriptItem()

    /** One tool call; calls of one [runId] were made together and show as one group. */
    data class ToolRun(
        override val seq: Long,
        val id: String,
        val runId: String,
        val tool: String,
        val input: String,
        val output: String,
        val done: Boolean,
        val images: List<String>,
        val asks: List<QuestionCard>,
    ) : TranscriptItem() {
        override val key: Any get() = "t$id"
    }

    /** A question for the user; [answers] is empty until it is answered. */
    data class QuestionCard(
        override val seq: Long,
        val id: String,
        val prompt: String,
        val header: String?,
        val options: List<QuestionOption>,
        val multiSelect: Boolean,
        val answers: List<String>,
    ) : TranscriptItem() {
        override val key: Any get() = "q$id"
    }

    /** A message from another session, shown as a heading that opens. */
    data class PeerNote(override val seq: Long, val from: String, val text: String) : TranscriptItem()

    data class LimitNote(override val seq: Long, val resetsAt: Double?) : TranscriptItem()
    data class ClearedNote(override val seq: Long) : TranscriptItem()
    data class CompactedNote(override val seq: Long, val preTokens: Long?, val postTokens: Long?) : TranscriptItem()
    data class CommandNote(override val seq: Long, val text: String) : TranscriptItem()
    data class ErrorNote(override val seq: Long, val message: String) : TranscriptItem()
    data class ImageNote(override val seq: Long, val ref: String, val about: String?) : TranscriptItem()
}

/** One row of the transcript list: one item, or the calls of one tool run. */
sealed class TranscriptRow {
    abstract val key: Any
    abstract val startSeq: Long

    data class Single(val item: TranscriptItem) : TranscriptRow() {
        override val key: Any get() = item.key
        override val startSeq: Long get() = item.seq
    }

    data class Tools(val calls: List<TranscriptItem.ToolRun>) : TranscriptRow() {
        override val key: Any get() = "g" + calls.first().id
        override val startSeq: Long get() = calls.first().seq
    }
}

/** A message the backend holds until the agent's turn ends. */
data class QueuedMessage(val id: String, val text: String, val attachments: List<String>)
