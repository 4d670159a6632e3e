package com.example.aiapp

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.example.wgapplink.ServerSettings
import java.time.Duration
import java.time.OffsetDateTime
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

private const val REFRESH_MS = 60_000L

/**
 * Live account-usage readings for one server, polled every [REFRESH_MS] while
 * the screen is up. The feed's refresh action restarts the poll at once.
 * A poll that fails with an [ApiException] replaces the readings with the
 * failure.
 */
@Composable
fun rememberUsageFeed(settings: ServerSettings): UsageFeed {
    var snapshots by remember { mutableStateOf<LoadState<List<UsageSnapshot>>>(LoadState.Loading) }
    var refreshing by remember { mutableStateOf(true) }
    var nonce by remember { mutableIntStateOf(0) }
    // Bumping nonce, or other settings, cancels the running loop and starts a fresh one, so a
    // refresh polls at once and restarts the 60-second wait.
    LaunchedEffect(settings, nonce) {
        while (true) {
            refreshing = true
            // Only ApiException is caught, so the cancellation from a nonce bump still ends the
            // old loop.
            snapshots = try {
                LoadState.Loaded(withContext(Dispatchers.IO) { loadUsage(settings) })
            } catch (e: ApiException) {
                LoadState.failed(e)
            }
            // Cleared on failure too, so a failed poll does not leave the feed refreshing.
            refreshing = false
            delay(REFRESH_MS)
        }
    }
    // The same UsageFeed is kept until the readings or the refreshing flag change.
    return remember(snapshots, refreshing) {
        UsageFeed(snapshots, refreshing) { nonce++ }
    }
}

/** The colour one usage reading calls for: the quota colour of its fullest
 * window, or the theme's primary colour when there is no known reading. */
@Composable
fun usageGlyphColour(usage: SessionUsage): Color = when (usage) {
    is SessionUsage.Known -> usage.windows.maxOfOrNull { it.percent }
        ?.let { quotaColor(it) } ?: MaterialTheme.colorScheme.primary
    else -> MaterialTheme.colorScheme.primary
}

/**
 * One agent's 5-hour usage as a quiet bar at the foot of that chat. Renders
 * nothing when the account is not metered or while still waiting for a
 * reading.
 */
@Composable
fun SessionUsageBar(usage: SessionUsage, modifier: Modifier = Modifier) {
    DebugStats.count("usage bar recomposed")
    // Kept above the early return so the clock keeps ticking while the reading is waiting or not
    // metered.
    var now by remember { mutableStateOf(OffsetDateTime.now()) }
    LaunchedEffect(Unit) {
        // Ticks the countdown label over without waiting for a new reading.
        while (true) {
            delay(REFRESH_MS)
            now = OffsetDateTime.now()
        }
    }
    if (usage is SessionUsage.NotMetered || usage is SessionUsage.Waiting) return
    Row(
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 2.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        when (usage) {
            // Already returned above; listed only so the when covers every case.
            SessionUsage.NotMetered, SessionUsage.Waiting -> {}
            is SessionUsage.Unavailable -> UsageNote(
                "5-hour usage unknown -- ${usage.why}",
            )
            is SessionUsage.Known -> {
                // Only the "session" window drives this bar. The glyph colour instead uses the
                // fullest of all windows.
                val session = usage.windows.find { it.kind == "session" }
                if (session == null) {
                    UsageNote("5-hour usage unknown -- no five-hour window reported")
                } else {
                    // The bar fills as the window is consumed and shifts
                    // colour as it goes.
                    val colour = quotaColor(session.percent)
                    LinearProgressIndicator(
                        progress = { (session.percent / 100.0).toFloat().coerceIn(0f, 1f) },
                        modifier = Modifier.weight(1f),
                        color = colour,
                    )
                    Text(
                        fiveHourLabel(session, now),
                        modifier = Modifier.padding(start = 8.dp),
                        style = MaterialTheme.typography.labelSmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
            }
        }
    }
}

@Composable
private fun UsageNote(text: String) {
    Text(
        text,
        style = MaterialTheme.typography.labelSmall,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
    )
}

/** "23% · 2h 14min left" -- percentage first, time-to-reset second.
 * "refresh soon" rather than "0min left" when less than a minute remains. */
private fun fiveHourLabel(window: UsageWindow, now: OffsetDateTime): String {
    // Truncates, so 23.9 shows as "23%".
    val pct = "${window.percent.toInt()}%"
    return when (val end = windowEnd(window.resetsAt, now)) {
        is WindowEnd.Ends -> if (end.until < Duration.ofMinutes(1)) {
            "$pct · refresh soon"
        } else {
            "$pct · ${formatSpan(end.until)} left"
        }
        WindowEnd.Unreadable -> "$pct · reset time unreadable"
        WindowEnd.NotRunning -> pct
    }
}

/** The usage reading for one setup and provider: not metered when the server
 * reports nothing for them, unavailable when its reading is not "ok". */
fun usageFor(snapshots: List<UsageSnapshot>, setup: String, provider: String): SessionUsage {
    // If several snapshots match, the first one wins.
    val snapshot = snapshots.firstOrNull { it.setup == setup && it.provider == provider }
        ?: return SessionUsage.NotMetered
    if (snapshot.state != "ok") {
        // Falls back to the raw state when the server gives no detail.
        return SessionUsage.Unavailable(snapshot.detail ?: snapshot.state)
    }
    return SessionUsage.Known(snapshot.windows)
}
