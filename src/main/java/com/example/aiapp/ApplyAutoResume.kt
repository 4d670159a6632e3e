/*
 * Passes one session's auto-resume on/off change and its message straight to setSessionAutoResume.
 */
package com.example.aiapp

import com.example.wgapplink.ServerSettings

/** Sets the session's auto-resume flag. */
internal fun applyAutoResume(settings: ServerSettings, sessionId: String, on: Boolean, message: String) {
    setSessionAutoResume(settings, sessionId, on, message)
}
