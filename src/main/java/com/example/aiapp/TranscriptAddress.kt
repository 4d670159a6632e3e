package com.example.aiapp

/**
 * Where a transcript lives: a session, or one of its subagents.
 */
data class TranscriptAddress(
  val sessionId: String,
  val subagentId: String? = null,
) {
  /** The API path under the server root. */
  val urlPath: String
    get() = subagentId?.let { "sessions/$sessionId/subagents/$it" }
      ?: "sessions/$sessionId"

  /** The cache directory path under the transcripts root. */
  val cachePath: String
    get() = subagentId?.let { "$sessionId/subagents/$it" } ?: sessionId
}
