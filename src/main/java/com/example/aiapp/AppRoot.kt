/*
 * Decides which screen the app shows and moves between screens through a single `screen` state
 * held by AppRoot. Server settings are loaded from storage and reloaded whenever settingsVersion
 * changes. With no settings saved, only the settings screen appears. Outside signals feed the same
 * state: an open request or an alert loads a session summary on the IO dispatcher and switches to
 * it, showing a retry dialog on ApiException. A shared file waits in pendingShare until the
 * session screen clears it. Overlays such as a subagent session or the file browser are fields of
 * the current Screen value, so clearing that field reveals the screen underneath.
 */
package com.example.aiapp

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.example.wgapplink.localNetworkAllowed
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// Owns the navigation state between the screens (main list, one session,
// spawn, settings) and the two signals that can switch screens from outside
// this tree: an open request (e.g. from an alert) and a file shared into the
// app by another one.
private sealed class Screen {
    // The session list, optionally with a subagent's session shown over it.
    data class Main(val subagent: SubagentTarget? = null) : Screen()

    // One session, optionally with its file browser shown over it.
    data class Session(val summary: SessionSummary, val files: FilesTarget? = null) : Screen()
    data object Spawn : Screen()
    data object Settings : Screen()

    /**
     * Pairs the parent session with the chosen subagent; both ids key the overlay's SessionScreen.
     */
    data class SubagentTarget(val summary: SessionSummary, val subagent: SubagentSummary)
}

/**
 * Keeps the original request so the dialog's Retry can send it again unchanged.
 */
private data class FailedOpen(val request: SessionOpenRequest, val message: String)

@Composable
fun AppRoot(
    settingsVersion: Int,
    openRequest: SessionOpenRequest?,
    shareRequest: ShareRequest? = null,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()

    /**
     * Keyed on settingsVersion, so a new version rebuilds this state from storage, while saves
     * made inside this tree assign `settings` directly.
     */
    var settings by remember(settingsVersion) { mutableStateOf(loadServerSettings(context)) }
    /**
     * Not keyed, so the current screen survives a settings reload.
     */
    var screen by remember { mutableStateOf<Screen>(Screen.Main()) }
    var mainOpenError by remember { mutableStateOf<FailedOpen?>(null) }
    // Passed to MainScreen; bumped when returning to the main screen and
    // after a session is spawned or imported.
    var mainRefreshKey by remember { mutableIntStateOf(0) }
    // The latest shared file, kept until the session screen reports it handled.
    var pendingShare by remember { mutableStateOf<ShareRequest?>(null) }
    /**
     * Reruns only when a different shareRequest arrives. With a session open, the share goes to
     * that session; from Spawn or Settings the app drops back to Main, which receives
     * pendingShare.
     */
    LaunchedEffect(shareRequest) {
        if (shareRequest != null) {
            pendingShare = shareRequest
            if (screen !is Screen.Session) {
                screen = Screen.Main()
            }
        }
    }

    /**
     * Shown as a warning above whatever follows, including the settings-only case; it does not
     * stop anything below from composing.
     */
    if (!localNetworkAllowed(context)) {
        Text(
            "This app is not allowed to reach local network addresses, so it cannot connect to the backend at all. Grant \"local network\" in Android's app settings; until then every screen here will look like the server is down.",
            modifier = Modifier.padding(16.dp),
            color = MaterialTheme.colorScheme.error,
            style = MaterialTheme.typography.bodySmall,
        )
    }

    val current = settings
    /**
     * The early return means the back handler, the open-error dialog, the screens and
     * SessionAlerts are not composed until a server is saved.
     */
    if (current == null) {
        // No server configured yet: settings is the only screen.
        Box(Modifier.imePadding()) {
            SettingsScreen(null, { saved ->
                settings = saved
                screen = Screen.Main()
            }, null)
        }
        return
    }

    /**
     * Bumping mainRefreshKey makes MainScreen reload whenever it is shown again.
     */
    val backToMain = {
        mainRefreshKey++
        screen = Screen.Main()
    }

    /**
     * No handler is registered on Main, so back presses there go to whatever handles them next.
     */
    if (screen !is Screen.Main) {
        BackHandler(onBack = backToMain)
    }

    /**
     * Clears any earlier error first, which also closes the dialog during a retry. Only
     * ApiException becomes a FailedOpen, with "Unknown error" standing in for a null message.
     */
    suspend fun openSessionById(request: SessionOpenRequest) {
        mainOpenError = null
        try {
            val session = withContext(Dispatchers.IO) { loadSessionSummary(current, request) }
            screen = Screen.Session(session)
        } catch (e: ApiException) {
            mainOpenError = FailedOpen(request, e.message ?: "Unknown error")
        }
    }

    /**
     * Runs again only when openRequest changes to an unequal value, so recomposing with the same
     * request opens nothing twice.
     */
    LaunchedEffect(openRequest) {
        if (openRequest != null) openSessionById(openRequest)
    }

    val failed = mainOpenError
    if (failed != null) {
        // Retry runs in the composition's scope, so its coroutine is cancelled if AppRoot leaves
        // composition.
        AlertDialog(
            onDismissRequest = { mainOpenError = null },
            confirmButton = {
                TextButton(onClick = { scope.launch { openSessionById(failed.request) } }) { Text("Retry") }
            },
            dismissButton = {
                TextButton(onClick = { mainOpenError = null }) { Text("Dismiss") }
            },
            title = { Text("Couldn't open session") },
            text = { Text(failed.message) },
        )
    }

    when (val shown = screen) {
        is Screen.Main -> Box(Modifier.imePadding()) {
            MainScreen(
                current,
                mainRefreshKey,
                pendingShare,
                { screen = Screen.Session(it) },
                { summary, subagent -> screen = shown.copy(subagent = Screen.SubagentTarget(summary, subagent)) },
                { screen = Screen.Spawn },
                { imported ->
                    mainRefreshKey++
                    screen = Screen.Session(imported)
                },
                { screen = Screen.Settings },
            )
            // Drawn over the list with an opaque background. Its BackHandler closes only this
            // overlay and leaves Main in place.
            shown.subagent?.let { target ->
                BackHandler { screen = shown.copy(subagent = null) }
                Box(Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background)) {
                    // Keying on both ids discards the old SessionScreen state when another
                    // subagent is chosen.
                    key(target.summary.id, target.subagent.id) {
                        SessionScreen(
                            current,
                            target.summary,
                            { screen = shown.copy(subagent = null) },
                            {},
                            subagent = target.subagent,
                        )
                    }
                }
            }
        }

        is Screen.Session -> key(shown.summary.id) {
            // The session id key around this Box resets all of its state when a different session
            // is opened.
            Box {
                SessionScreen(
                    current,
                    shown.summary,
                    backToMain,
                    { screen = shown.copy(files = it) },
                    pendingShare,
                    { pendingShare = null },
                )
                // Drawn in the same Box above the session; closing it only clears `files`, so the
                // session keeps its state.
                shown.files?.let { files ->
                    FilesScreen(current, files) { screen = shown.copy(files = null) }
                }
            }
        }

        is Screen.Spawn -> Box(Modifier.imePadding()) {
            // A spawned session is new to the list, so the refresh key is bumped before it opens.
            SpawnScreen(current, { spawned ->
                mainRefreshKey++
                screen = Screen.Session(spawned)
            }, backToMain)
        }

        is Screen.Settings -> Box(Modifier.imePadding()) {
            // The saved settings take effect at once, and returning to main bumps the refresh key
            // so the list reloads under them.
            SettingsScreen(current, { saved ->
                settings = saved
                backToMain()
            }, backToMain)
        }
    }

    // Outside the `when` so an alert can open a session from any screen.
    SessionAlerts({ request -> scope.launch { openSessionById(request) } })
}
