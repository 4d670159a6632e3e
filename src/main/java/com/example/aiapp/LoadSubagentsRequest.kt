/*
 * Returns fetchSubagents' result for the given settings and session ID, unchanged.
 */
package com.example.aiapp

import com.example.wgapplink.ServerSettings

internal suspend fun loadSubagentsRequest(
    settings: ServerSettings,
    sessionId: String
): List<SubagentSummary> = fetchSubagents(settings, sessionId)
