package com.example.aiapp

import com.example.wgapplink.ServerSettings

/**
 * Streams a transcript's session events over SSE, resuming after a given sequence number.
 */
class EventStream(settings: ServerSettings, private val address: TranscriptAddress) {
    private val stream = Sse(settings)

    fun close() = stream.close()

    /** Streams events strictly after `after`: the caller's resume cursor. */
    fun run(
        after: Long,
        onOpen: () -> Unit,
        onReset: () -> Unit,
        onEvent: (json: String, event: SeqEvent) -> Unit,
    ) {
        // The cursor goes into the query string, so the server decides where the stream resumes.
        stream.run("/${address.urlPath}/events?after=$after", onOpen) { kind, data ->
            when {
                // A reset is handled whatever its data, and never reaches parseSeqEvent.
                kind == "reset" -> onReset()
                // Any other frame with empty data is dropped without parsing.
                data.isNotEmpty() -> onEvent(data, parseSeqEvent(data))
            }
        }
    }
}
