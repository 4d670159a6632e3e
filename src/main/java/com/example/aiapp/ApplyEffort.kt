/*
 * Passes one session's chosen effort value unchanged to setSessionEffort.
 */
package com.example.aiapp

import com.example.wgapplink.ServerSettings

/** Applies [chosen] effort server-side. */
internal fun applyEffort(settings: ServerSettings, sessionId: String, chosen: String) {
    setSessionEffort(settings, sessionId, chosen)
}
