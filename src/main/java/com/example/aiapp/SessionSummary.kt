package com.example.aiapp

/** One row of the session list. */
data class SessionSummary(
    val id: String,
    val setup: String,
    val setupName: String,
    val provider: String,
    val title: String,
    val model: String?,
    val keepsOwnTranscript: Boolean,
    val permissionMode: String?,
    val effort: String?,
    /** Whether this session's setup takes a reasoning effort at all. */
    val takesEffort: Boolean,
    val imported: Boolean,
    val notify: Boolean,
    /** Paired with [autoResumeMessage], the prompt it resumes with. */
    val autoResume: Boolean,
    val autoResumeMessage: String,
    val resumeAt: Double?,
    val cwd: String?,
    val contextTokens: Long?,
    val maxImageEdge: Int?,
    val usageProvider: String?,
    val status: String,
    val lastActivity: Double,
    val subagents: Int,
)
