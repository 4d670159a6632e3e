/*
 * The app's single activity turns outside intents into Compose state for AppRoot. take() reads the
 * launch intent in onCreate and each later one in onNewIntent. It builds a SessionOpenRequest from
 * the session-id extra and a ShareRequest from ACTION_SEND. onResume bumps settingsVersion, so the
 * tree sees a new value each time the app comes back.
 */
package com.example.aiapp

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.OpenableColumns
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * The start: shows [AppRoot], and hands it the requests that come from outside: an intent naming
 * a session ([EXTRA_SESSION_ID]) and a file shared by another app (ACTION_SEND).
 */
class MainActivity : ComponentActivity() {
    /**
     * A Compose int state, so each bump reaches AppRoot as a new argument.
     */
    private var settingsVersion by mutableIntStateOf(0)
    /**
     * Compose state, so assigning a new request recomposes AppRoot with it.
     */
    private var openRequest by mutableStateOf<SessionOpenRequest?>(null)
    /**
     * Set only by ACTION_SEND intents that carry a stream or text.
     */
    private var shareRequest by mutableStateOf<ShareRequest?>(null)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Installed first, so a crash during setup is recorded too.
        recordCrashes(this)
        // The launching intent is handled once here, and later intents in onNewIntent.
        take(intent)
        setContent {
            MaterialTheme {
                Surface {
                    // RecordFrames sits beside AppRoot inside the same Surface.
                    RecordFrames()
                    // The three values are passed as arguments, so a change to any of them
                    // recomposes AppRoot.
                    AppRoot(settingsVersion, openRequest, shareRequest)
                }
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Makes getIntent return the newest intent rather than the launch one.
        setIntent(intent)
        // The new intent is read like the launch intent.
        take(intent)
    }

    override fun onResume() {
        super.onResume()
        // Stored settings may have changed while the app was away.
        settingsVersion++
    }

    /**
     * The launch intent can be null, and then nothing happens.
     */
    private fun take(intent: Intent?) {
        intent ?: return
        // A fresh request object is made for every intent, even for the same id, so a repeated
        // open still counts as new.
        intent.getStringExtra(EXTRA_SESSION_ID)?.let { openRequest = SessionOpenRequest(it) }
        // A share needs a stream URI or some text; anything else is ignored.
        if (intent.action == Intent.ACTION_SEND) {
            // The untyped overload is used, which is marked deprecated on newer API levels.
            @Suppress("DEPRECATION")
            val uri = intent.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)
            val text = intent.getStringExtra(Intent.EXTRA_TEXT)
            // The name comes from the file, or is "shared text" when only text was sent.
            if (uri != null || text != null) shareRequest = ShareRequest(uri, uri?.let { displayName(it) } ?: "shared text", intent.type, text)
        }
    }

    /**
     * The display name from the content resolver, then the URI's last path segment, then "shared
     * file".
     */
    private fun displayName(uri: Uri): String =
        runCatching {
            // Any failure of the query, including a thrown exception, becomes null through
            // runCatching.
            contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use {
                // Reads only the first row's first column, which is the one requested.
                if (it.moveToFirst()) it.getString(0) else null
            }
        }.getOrNull() ?: uri.lastPathSegment ?: "shared file"

    companion object {
        /**
         * The key under which an intent names the session to open.
         */
        const val EXTRA_SESSION_ID = "com.example.aiapp.SESSION_ID"
    }
}
