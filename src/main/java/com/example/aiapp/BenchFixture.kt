package com.example.aiapp

import org.json.JSONObject

/**
 * The events the benchmark streams into the open transcript as if they were live: a reply that
 * grows word by word, with a tool call now and then. The open session screen [attach]es a sink
 * and the seq to continue from.
 */
object BenchFixture {
    private const val EVENTS = 400
    private var sink: ((String, SeqEvent) -> Unit)? = null
    private var nextSeq = 0L
    private var pushed = 0

    @Synchronized fun attach(lastSeq: Long, onEvent: (String, SeqEvent) -> Unit) {
        sink = onEvent
        nextSeq = lastSeq + 1
        pushed = 0
    }

    @Synchronized fun detach() {
        sink = null
    }

    @Synchronized fun remainingStreamEvents(): Int = if (sink == null) 0 else EVENTS - pushed

    @Synchronized fun pushNextLiveEvent() {
        val onEvent = sink ?: return
        val n = pushed++
        val o = JSONObject().put("seq", nextSeq++).put("ts", System.currentTimeMillis() / 1000.0)
        when {
            n % 50 == 49 -> o.put("type", "toolEnd").put("id", "bench-${n / 50}").put("output", "ok\n".repeat(20))
            n % 50 == 40 -> o.put("type", "toolStart").put("id", "bench-${n / 50}").put("tool", "Bash")
                .put("input", JSONObject().put("command", "ls -la").put("description", "List the folder"))
            n % 10 == 9 -> o.put("type", "assistantText").put("delta", "\n\n")
            else -> o.put("type", "assistantText").put("delta", "word$n ")
        }
        val raw = o.toString()
        onEvent(raw, parseSeqEvent(raw))
    }
}
