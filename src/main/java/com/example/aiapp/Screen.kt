package com.example.aiapp

/** Top-level navigation destinations. */
private sealed class Screen {
    /** A subagent together with the session it belongs to. */
    data class SubagentTarget(
        val summary: SessionSummary,
        val subagent: SubagentSummary,
    )

    /**
     * A null subagent shows the main screen with no subagent open.
     */
    data class Main(val subagent: SubagentTarget? = null) : Screen()

    /**
     * Files defaults to null, so a session opens without a files target.
     */
    data class Session(val summary: SessionSummary, val files: FilesTarget? = null) : Screen()

    data object Settings : Screen()

    /** New-session screen. */
    data object Spawn : Screen()
}
