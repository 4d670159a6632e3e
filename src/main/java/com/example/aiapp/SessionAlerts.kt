package com.example.aiapp

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * Over any screen: polls the stored server's sessions while composed and alerts, one at a time,
 * each session with notify on whose status turned to awaiting input. A dismissed alert stays
 * hidden until that session's status changes.
 */
@Composable
fun SessionAlerts(onOpen: (SessionOpenRequest) -> Unit) {
    val context = LocalContext.current
    var alerts by remember { mutableStateOf(listOf<SessionSummary>()) }
    LaunchedEffect(Unit) {
        // The last status seen of each session; a session seen first is no change.
        val seen = HashMap<String, String>()
        while (true) {
            val sessions = try {
                loadServerSettings(context)?.let { withContext(Dispatchers.IO) { fetchSessions(it) } }.orEmpty()
            } catch (e: ApiException) {
                emptyList()
            }
            for (session in sessions) {
                val before = seen.put(session.id, session.status) ?: continue
                if (before == session.status) continue
                alerts = alerts.filter { it.id != session.id } +
                    listOfNotNull(session.takeIf { it.notify && it.status == "awaitingInput" })
            }
            delay(3_000)
        }
    }
    alerts.firstOrNull()?.let { session ->
        val close = { alerts = alerts.filter { it.id != session.id } }
        AlertDialog(
            onDismissRequest = close,
            confirmButton = {
                TextButton(onClick = {
                    close()
                    onOpen(SessionOpenRequest(session.id))
                }) { Text("Open") }
            },
            dismissButton = { TextButton(onClick = close) { Text("Dismiss") } },
            title = { Text("${session.title} is waiting for you") },
        )
    }
}
