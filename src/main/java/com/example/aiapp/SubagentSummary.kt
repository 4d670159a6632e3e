package com.example.aiapp

/** A background subagent of a session. */
data class SubagentSummary(
    val id: String,
    val title: String,
    val status: String,
    /** Creation time, in epoch seconds. */
    val created: Double,
    /** Time of the most recent activity, in epoch seconds. */
    val lastActivity: Double,
)
