/*
 * Shows the sessions on one server as cards, with sessions awaiting input first, and handles
 * refreshing the list, expanding subagents and deleting a session. SessionListScreen keeps all
 * screen state in remembered holders: the list load, the pending delete target, ids being deleted,
 * per-card delete errors, expanded sessions and their subagent loads. These holders go to
 * SessionItemContent, loadSubagents and deleteSessionAndRefresh, which share them with the screen.
 * Each change of reloadToken runs refresh, which fetches sessions off the main thread and trims
 * the cache and per-session state to the sessions returned. SessionCard, SubagentCard and
 * StatusText draw the pieces, and relativeTime turns epoch seconds into a short age.
 */
package com.example.aiapp

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.example.wgapplink.ServerSettings
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * settings selects the server and keys the cache, and each new reloadToken value triggers a fresh
 * fetch through the LaunchedEffect below.
 */
@Composable
fun SessionListScreen(
    settings: ServerSettings,
    reloadToken: Int,
    onOpen: (SessionSummary) -> Unit,
    onOpenSubagent: (parent: SessionSummary, subagent: SubagentSummary) -> Unit,
    onSpawn: () -> Unit,
) {
    val scope = rememberCoroutineScope()
    // Each piece of state is kept both as a MutableState holder and as a delegated var. The var is
    // for reads and writes in this function, and the holder is passed to helpers so that their
    // writes land in the same state the screen observes.
    val listStateHolder = remember { mutableStateOf<LoadState<List<SessionSummary>>>(LoadState.Loading) }
    var listState by listStateHolder
    val pendingDeleteState = remember { mutableStateOf<SessionSummary?>(null) }
    var pendingDelete by pendingDeleteState
    // Ids of sessions with a delete in flight.
    val deletingState = remember { mutableStateOf(setOf<String>()) }
    var deletingIds by deletingState
    // Per-session delete failures, shown on the card that failed.
    val deleteErrorsState = remember { mutableStateOf(mapOf<String, String>()) }
    var deleteErrors by deleteErrorsState

    // Keyed by session id. A missing key means no load has been recorded, which SessionCard draws
    // the same as Loading.
    val subagentLoadsState = remember {
        mutableStateOf(mapOf<String, LoadState<List<SubagentSummary>>>())
    }
    var subagentLoads by subagentLoadsState
    // Ids of sessions whose subagent list is open. It is kept here rather than in the card, so it
    // survives refreshes.
    val expandedState = remember { mutableStateOf(setOf<String>()) }
    var expandedSessions by expandedState

    val context = LocalContext.current
    // Rebuilt only when the server changes.
    val cache = remember(settings) {
        // The cache directory comes from the context and the settings, so a new server gets its
        // own cache object.
        TranscriptCache(cacheRoot(context, settings))
    }

    // The refresh in flight, cancelled by the next one so an older fetch never lands last.
    var refreshJob by remember { mutableStateOf<Job?>(null) }

    // Setting Loading first hides the old list at once. If two refreshes overlap, the first job is
    // cancelled, its withContext throws CancellationException, and it ends without assigning
    // listState. That exception is not an ApiException, so the catch below does not turn it into
    // an error.
    fun refresh() {
        listState = LoadState.Loading
        refreshJob?.cancel()
        refreshJob = scope.launch {
            listState = try {
                // The network fetch runs on the IO dispatcher. Only an ApiException from it or
                // from the steps below becomes an Error state.
                val loaded = withContext(Dispatchers.IO) { LoadState.Loaded(fetchSessions(settings)) }

                // A new load clears any earlier per-card delete error.
                deleteErrors = emptyMap()

                // These live ids are used for every pruning step below.
                val sessionIds = loaded.value.map { it.id }.toSet()

                // The cache is given the live ids, off the main thread.
                withContext(Dispatchers.IO) { cache.retainOnly(sessionIds) }

                // Drop expand state and subagent loads for sessions that no
                // longer exist.
                // Trim to live sessions before the reload loop below, so subagents are fetched
                // only for sessions that still exist.
                expandedSessions = expandedSessions.intersect(sessionIds)
                // For example, with {a, b} expanded and the server returning {b, c}, only b stays
                // expanded, and only b's subagent load is kept.
                subagentLoads = subagentLoads.filterKeys { it in sessionIds }

                // Sessions still expanded get their subagents fetched again.
                for (sessionId in expandedSessions) {
                    // Each call gets the shared holder, so its result is written into the same map
                    // the cards read.
                    loadSubagents(scope, subagentLoadsState, settings, sessionId)
                }

                // This becomes listState only after the cleanup above, so the new list first
                // appears with per-session state already matched to it.
                loaded
            } catch (e: ApiException) {
                LoadState.failed(e)
            }
        }
    }

    // Runs on first composition and again whenever reloadToken changes. refresh launches into the
    // remembered scope, so cancelling an older fetch is left to refreshJob.
    LaunchedEffect(reloadToken) { refresh() }

    Box(modifier = Modifier.fillMaxSize()) {
        Column(modifier = Modifier.fillMaxSize().padding(16.dp), verticalArrangement = Arrangement.Top) {
            when (val state = listState) {
                is LoadState.Loading -> CircularProgressIndicator()
                is LoadState.Error -> Text(state.message, color = MaterialTheme.colorScheme.error)
                is LoadState.Loaded -> {
                    // When the list is empty the hint is shown, and the LazyColumn below still
                    // composes, with no items.
                    if (state.value.isEmpty()) {
                        Text(
                            "No sessions. Tap + to spawn one.",
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodyMedium,
                        )
                    }
                    // Sessions waiting for input first, then most recently active.
                    val sorted = state.value.sortedWith(
                        compareByDescending<SessionSummary> { it.status == "awaitingInput" }
                            .thenByDescending { it.lastActivity },
                    )
                    // Keying each item by session id keeps its state attached to the session when
                    // the order changes. For example, a session awaiting input with lastActivity
                    // 100 sorts above a running one with lastActivity 200.
                    LazyColumn {
                        // Indexes into sorted, so the card content reads the session at its place.
                        uniqueItems(sorted.indices.toList(), key = { sorted[it].id }) { index ->
                            SessionItemContent(
                                sorted, onOpen, scope, settings, onOpenSubagent, deleteErrorsState,
                                deletingState, pendingDeleteState, expandedState, subagentLoadsState,
                            ).invoke(this, index)
                        }
                    }
                }
            }
        }

        // Overlaid at the bottom end of the Box, above the list, and it calls onSpawn directly.
        FloatingActionButton(
            onClick = onSpawn,
            modifier = Modifier.align(Alignment.BottomEnd).padding(24.dp),
        ) {
            Text("+")
        }
    }

    // The dialog is shown while pendingDelete holds a session, and dismissing or cancelling clears
    // it. Its holder is also passed to SessionItemContent.
    pendingDelete?.let { target ->
        // Keyed by the target's id, so the toggle starts off again for each session.
        val deleteTranscriptState = remember(target.id) { mutableStateOf(false) }
        // The switch reads and writes this value, and the confirm button passes its holder on to
        // deleteSessionAndRefresh.
        var deleteTranscript by deleteTranscriptState
        AlertDialog(
            onDismissRequest = { pendingDelete = null },
            title = { Text("Delete \"${target.title}\"?") },
            text = {
                Column {
                    // When a session has no transcript of its own, the first message is shown
                    // whatever the toggle holds. Otherwise the text follows the switch.
                    Text(
                        when {
                            !target.keepsOwnTranscript -> "Kills the process and deletes the conversation. Nothing else keeps a copy, so this can't be undone."
                            deleteTranscript ->
                                "Kills the process and deletes both copies of the conversation: this app's, and Claude Code's own transcript on the machine. Nothing keeps another, so this can't be undone."
                            else ->
                                "Stops the process and deletes this app's copy of the conversation, including any images, peer messages and commands recorded only here. Claude Code keeps its own transcript on the machine, so the conversation itself should still be there to import again."
                        },
                    )
                    // The switch appears only when a separate transcript exists. For other
                    // sessions the toggle stays false.
                    if (target.keepsOwnTranscript) {
                        Spacer(Modifier.height(16.dp))
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text(
                                "Delete Claude Code's transcript too",
                                modifier = Modifier.weight(1f),
                                style = MaterialTheme.typography.bodyMedium,
                            )
                            Spacer(Modifier.width(12.dp))
                            Switch(checked = deleteTranscript, onCheckedChange = { deleteTranscript = it })
                        }
                    }
                }
            },
            confirmButton = {
                TextButton(onClick = {
                    pendingDelete = null
                    deletingIds = deletingIds + target.id
                    deleteErrors = deleteErrors - target.id
                    scope.launch {
                        // By this point the click has closed the dialog, added the id to
                        // deletingIds and cleared that card's old error. The helper gets the
                        // toggle and list holders plus the error and deleting holders, so it can
                        // report back through the same state.
                        deleteSessionAndRefresh(
                            target, settings, cache, deleteTranscriptState, listStateHolder, deleteErrorsState, deletingState,
                        )
                    }
                }) { Text("Delete") }
            },
            dismissButton = {
                TextButton(onClick = { pendingDelete = null }) { Text("Cancel") }
            },
        )
    }
}

/**
 * The opt-in is for combinedClickable. While deleting is true, tap, long press and the subagent
 * toggle are all disabled.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
internal fun SessionCard(
    session: SessionSummary,
    error: String?,
    deleting: Boolean,
    onOpen: () -> Unit,
    onLongPress: () -> Unit,
    expanded: Boolean,
    subagents: LoadState<List<SubagentSummary>>?,
    onToggleSubagents: () -> Unit,
    onOpenSubagent: (SubagentSummary) -> Unit,
) {
    // BusyItem gets the "deleting" label only during a delete, and null otherwise.
    BusyItem(if (deleting) "deleting" else null) {
        Card(
            modifier = Modifier
                .fillMaxWidth()
                .combinedClickable(
                    enabled = !deleting,
                    onLongClick = onLongPress,
                    onClick = onOpen,
                ),
        ) {
            Column(modifier = Modifier.padding(16.dp)) {
                Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        session.title,
                        style = MaterialTheme.typography.titleMedium,
                        modifier = Modifier.weight(1f),
                    )
                    StatusText(session.status)
                }
                Spacer(Modifier.height(4.dp))
                Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
                    // Null parts are skipped. For example, setupName "dev", no provider and a
                    // model give "dev · " followed by modelLabel of the model, and when all three
                    // are null the subtitle is empty.
                    val subtitle = listOfNotNull(
                        session.setupName,
                        session.provider,
                        session.model?.let { modelLabel(it) },
                    ).joinToString(" · ")
                    Text(
                        subtitle,
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        modifier = Modifier.weight(1f),
                    )
                    Text(
                        relativeTime(session.lastActivity),
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
                // A delete error, when present, shows under the subtitle of this card only.
                error?.let {
                    Spacer(Modifier.height(8.dp))
                    Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
                }
                // With a count of zero, the toggle and list are not drawn, even if the id is in
                // the expanded set.
                if (session.subagents > 0) {
                    Spacer(Modifier.height(8.dp))
                    // Tappable row that expands or collapses the subagent list.
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .heightIn(min = 48.dp)
                            .clickable(enabled = !deleting, onClick = onToggleSubagents)
                            .semantics {
                                contentDescription = if (expanded) "Collapse subagents" else "Expand subagents"
                            },
                        horizontalArrangement = Arrangement.Center,
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Chevron(if (expanded) Pointing.Up else Pointing.Down)
                    }
                    if (expanded) {
                        Spacer(Modifier.height(4.dp))
                        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                            when (subagents) {
                                // null means no load has been recorded for this session yet, so it
                                // shows the same spinner as Loading.
                                null, is LoadState.Loading ->
                                    CircularProgressIndicator(
                                        modifier = Modifier.width(20.dp).height(20.dp),
                                        strokeWidth = 2.dp,
                                    )

                                is LoadState.Error -> Text(
                                    subagents.message,
                                    color = MaterialTheme.colorScheme.error,
                                    style = MaterialTheme.typography.bodySmall,
                                )

                                is LoadState.Loaded ->
                                    subagents.value.forEach { subagent ->
                                        SubagentCard(subagent, onClick = { onOpenSubagent(subagent) })
                                    }
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Unlike the session card, this card stays clickable while its parent is being deleted.
 */
@Composable
private fun SubagentCard(subagent: SubagentSummary, onClick: () -> Unit) {
    OutlinedCard(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick),
    ) {
        Column(modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp)) {
            Text(
                subagent.title,
                style = MaterialTheme.typography.titleSmall,
            )
            Spacer(Modifier.height(2.dp))
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.Top,
            ) {
                Text(
                    subagentStatusLabel(subagent.status),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    modifier = Modifier.weight(1f),
                )
                Text(
                    relativeTime(subagent.lastActivity),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }
    }
}

/**
 * "exited" shows as "finished", and any status not listed, including "unknown", shows as
 * "unknown".
 */
private fun subagentStatusLabel(status: String): String = when (status) {
    "running" -> "running"
    "exited" -> "finished"
    else -> "unknown"
}

@Composable
fun StatusText(status: String) {
    // Known statuses get a fixed label and color. Any other string is shown as it is, in the muted
    // color.
    val (label, color) = when (status) {
        "awaitingInput" -> "your turn" to awaitingColor
        "running" -> "running" to runningColor
        "compacting" -> "compacting" to commandColor
        "exited" -> "exited" to MaterialTheme.colorScheme.onSurfaceVariant
        "unknown" -> "can't tell" to MaterialTheme.colorScheme.onSurfaceVariant
        else -> status to MaterialTheme.colorScheme.onSurfaceVariant
    }
    Row(verticalAlignment = Alignment.CenterVertically) {
        // The spinner, in the status color, is drawn only when sessionWorking returns true for
        // this status.
        if (sessionWorking(status)) {
            CircularProgressIndicator(
                modifier = Modifier.width(14.dp).height(14.dp),
                color = color,
                strokeWidth = 2.dp,
            )
            Spacer(Modifier.width(6.dp))
        }
        Text(label, color = color, style = MaterialTheme.typography.labelLarge)
    }
}

fun relativeTime(epochSeconds: Double): String {
    // Age in whole seconds, truncated. For example, now 1000.0 and a stamp of 820.0 give 180. A
    // stamp in the future gives a negative value, which falls into "just now".
    val seconds = (System.currentTimeMillis() / 1000.0 - epochSeconds).toLong()
    return when {
        seconds < 60L -> "just now"
        // Integer division rounds down, so 180 gives "3m ago", and 5399 seconds gives "1h ago" on
        // the next branch.
        seconds < 3600L -> "${seconds / 60L}m ago"
        seconds < 86400L -> "${seconds / 3600L}h ago"
        else -> "${seconds / 86400L}d ago"
    }
}
