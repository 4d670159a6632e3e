/*
 * Shows one session's transcript and keeps it live. The screen opens from the on-device cache when
 * it can, checks it against the server or fetches a fresh opening, then follows new events in a
 * loop; events arriving before the opening is shown are held and handed over once `ready` turns
 * true. Older pages are prepended as the reader scrolls up, replies are parsed in the background
 * before they render split, and the reader's place is saved to and restored from shared
 * preferences. Changing `epoch` restarts the whole load, and events from an older epoch's follow
 * are ignored. `SessionScreen` holds the state changes this composable shares with its helper
 * classes.
 */
package com.example.aiapp

import android.content.Context
import android.os.Build
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.gestures.ScrollableDefaults
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.text.selection.SelectionState
import androidx.compose.foundation.text.selection.rememberSelectionState
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.layout.layout
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.example.wgapplink.ServerSettings
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

private const val FILES_GLYPH = "\uD83D\uDCC1"
private const val USAGE_GLYPH = "\u25D4"
/**
 * The number of events asked for in the cached opening and in each older page.
 */
private const val PAGE = 80

/**
 * One session's transcript, newest at the bottom and live while open, with its composer; for a
 * [subagent], the subagent's own transcript, without a composer or files.
 */
@Composable
fun SessionScreen(
    settings: ServerSettings,
    summary: SessionSummary,
    onBack: () -> Unit,
    onFiles: (FilesTarget) -> Unit,
    share: ShareRequest? = null,
    onShareHandled: () -> Unit = {},
    subagent: SubagentSummary? = null,
) {
    val context = LocalContext.current
    val view = LocalView.current
    val scope = rememberCoroutineScope()
    // Remembered without keys, so the address, cache and source stay those of the first summary
    // and subagent passed.
    val address = remember { TranscriptAddress(summary.id, subagent?.id) }
    val cache = remember { TranscriptCache(cacheRoot(context, settings)) }
    val source = remember { TranscriptSource(settings, address, cache.session(address)) }
    // The disposer returned here runs when the screen leaves the composition.
    DisposableEffect(source) { SourceDisposer(source) }
    val replies = remember { ParsedReplies() }
    val items = remember { mutableStateOf(emptyList<TranscriptItem>()) }
    val held = remember { mutableStateOf(emptyList<SeqEvent>()) }
    val oldestSeq = remember { mutableLongStateOf(0L) }
    val moreHistory = remember { mutableStateOf(true) }
    val queued = remember { mutableStateOf(emptyList<QueuedMessage>()) }
    val waitingCommands = remember { mutableStateOf(emptyList<Pair<String, String>>()) }
    val ready = remember { mutableStateOf(false) }
    val epoch = remember { mutableIntStateOf(0) }
    // Atomic because the follow callback sets it on the IO thread while the main thread reads it
    // to resume and benchmark.
    val lastSeq = remember { AtomicLong(0) }
    val expandedTools = remember { mutableStateOf(emptySet<String>()) }
    val expandedGroups = remember { mutableStateOf(emptySet<String>()) }
    val openNotes = remember { mutableStateOf(emptySet<Long>()) }
    val shownWhole = remember { mutableStateOf(emptySet<Any>()) }
    val openMemories = remember { mutableStateOf(emptySet<String>()) }
    val fullImage = remember { mutableStateOf<String?>(null) }
    val input = remember { mutableStateOf(TextFieldValue()) }
    val actionError = remember { mutableStateOf("") }
    val problem = remember { mutableStateOf("") }
    val current = remember { mutableStateOf(summary) }
    val status = remember { mutableStateOf(subagent?.status ?: summary.status) }
    val contextTokens = remember { mutableStateOf(summary.contextTokens) }
    val restoring = remember { mutableStateOf(true) }
    val loadingHistory = remember { mutableStateOf(false) }
    val warmed = remember { mutableIntStateOf(0) }
    // A plain map, not state: writing to it doesn't recompose the screen.
    val unitSizes = remember { HashMap<Any, Int>() }
    val lastTouch = remember { LastTouch() }
    val listState = rememberLazyListState()
    val selection = rememberSelectionState()
    val focus = remember { FocusRequester() }
    val fling = ScrollableDefaults.flingBehavior()
    // Rows are rebuilt only when the items change.
    val rows = remember { derivedStateOf { groupToolRuns(items.value) } }
    val units = remember {
        // Reading `warmed` makes every finished warm-up rebuild the units, so freshly parsed
        // replies render split.
        derivedStateOf { warmed.intValue; transcriptUnits(rows.value, replies, openNotes.value, shownWhole.value) }
    }
    val unwarmed = remember { derivedStateOf { warmed.intValue; unwarmedReplies(rows.value, replies, shownWhole.value) } }
    val feed = rememberUsageFeed(settings)
    val usage = feed.forSession(current.value)

    // The meters move with every event; the transcript takes it once the opening is in.
    fun meter(e: SeqEvent) {
        (e.event as? SessionEvent.Status)?.let { status.value = it.state }
        contextTokens.value = contextAfter(contextTokens.value, e.event)
    }
    // Before `ready` events wait in `held`, so none is recorded ahead of the opening.
    fun live(e: SeqEvent) {
        meter(e)
        if (ready.value) SessionScreen.record(oldestSeq, moreHistory, queued, waitingCommands, items, e)
        else SessionScreen.writeHeld(held, SessionScreen.readHeld(held) + e)
    }

    // Restarts whenever `epoch` changes; `mine` is the epoch this run serves.
    LaunchedEffect(epoch.intValue) {
        val effect = this
        val mine = epoch.intValue
        fun show(events: List<SeqEvent>) {
            events.forEach { meter(it); SessionScreen.record(oldestSeq, moreHistory, queued, waitingCommands, items, it) }
            events.lastOrNull()?.let { lastSeq.set(it.seq) }
        }
        // Other sessions' caches are evicted to the budget, keeping this session's, before the
        // opening is read from the cache.
        val cached = withContext(Dispatchers.IO) {
            cache.evictToBudget(keep = summary.id)
            source.cachedOpening(PAGE)
        }
        // The cached opening shows at once, before any network call.
        cached?.let(::show)
        while (true) {
            try {
                // Without a cache the opening is fetched; with one, it is fetched only when the
                // probe returns false.
                if (cached == null || !withContext(Dispatchers.IO) { source.probe() }) {
                    val page = withContext(Dispatchers.IO) { source.fetchOpening() }
                    // The cached transcript is dropped before the fresh page shows, so its items
                    // are not doubled.
                    if (cached != null) SessionScreen.dropLoadedTranscript(replies, items, held, oldestSeq, moreHistory, queued, waitingCommands)
                    show(page)
                }
                // One success, whether probed or fetched, ends the opening loop.
                break
            } catch (e: ApiException) {
                // With a cached opening already shown the error is left on screen and the load
                // goes on; without one, fetching repeats every 3 seconds until it succeeds.
                problem.value = e.message.orEmpty()
                if (cached != null) break
                delay(3_000)
            }
        }
        // From here on live events are recorded directly instead of being held.
        SessionScreen.writeReady(ready, true)
        // Following never ends: after it returns or fails, it starts again 2 seconds later from
        // the latest seq.
        while (true) {
            try {
                withContext(Dispatchers.IO) {
                    // Following resumes after `lastSeq`, the last event shown or received.
                    source.follow(
                        lastSeq.get(),
                        onOpen = { effect.launch { problem.value = "" } },
                        onReset = {
                            effect.launch {
                                resetTranscript(lastSeq, source, replies, items, held, oldestSeq, moreHistory, queued, waitingCommands, ready, epoch)
                            }
                        },
                    ) { e ->
                        if (epoch.intValue == mine) {
                            lastSeq.set(e.seq)
                            // The epoch is checked again because a reset may have come between
                            // receiving the event and recording it.
                            effect.launch { if (epoch.intValue == mine) live(e) }
                        }
                    }
                }
            } catch (e: ApiException) {
                problem.value = e.message.orEmpty()
            }
            delay(2_000)
        }
    }
    // Each change of `ready` goes to the collector, which gets the held events and the same states
    // `record` writes.
    LaunchedEffect(Unit) {
        snapshotFlow { ready.value }.collect(HeldEventsCollector(held, oldestSeq, moreHistory, queued, waitingCommands, items))
    }
    // Restarts whenever the list of unparsed replies changes; an empty list needs no work.
    LaunchedEffect(unwarmed.value) {
        if (unwarmed.value.isEmpty()) return@LaunchedEffect
        // Each unwarmed entry is cast to a reply to parse its text.
        replies.warm(unwarmed.value.map { (it as TranscriptItem.AssistantMsg).text })
        warmed.intValue++
    }
    LaunchedEffect(Unit) {
        // The anchor is stored under the address's cache path.
        val anchor = loadScrollAnchor(context, address.cachePath)
        try {
            // Restoring is given 10 seconds; after that the list just stays at the newest.
            if (anchor != null) withTimeoutOrNull(10_000) {
                // Waits for the first event to be recorded, since 0 means nothing is loaded yet.
                snapshotFlow { oldestSeq.longValue }.first { it != 0L }
                // Older pages load until the oldest loaded seq is at or before the anchor's seq,
                // or the history runs out.
                while (oldestSeq.longValue > anchor.seq && moreHistory.value) {
                    loadOlderPage(replies, oldestSeq, source, moreHistory, items)
                }
                // The unit is looked up only once every reply is parsed, since parsing changes
                // which units a reply splits into; its list index is one past the unit's index
                // because index 0 is the foot.
                snapshotFlow { if (unwarmed.value.isEmpty()) unitIndexFor(units.value, anchor.seq, anchor.ordinal) else null }
                    .filterNotNull().first()
            }?.let { listState.scrollToItem(it + 1, anchor.offset) }
        } catch (_: ApiException) {
        } finally {
            // Restoring ends in every case: scrolled, timed out, with no anchor, or failed.
            restoring.value = false
        }
    }
    LaunchedEffect(Unit) {
        // Every new layout goes to the collector, which is given what loading older pages needs.
        snapshotFlow { listState.layoutInfo }.collect(
            VisibleItemsCollector(unitSizes, restoring, moreHistory, loadingHistory, units, replies, oldestSeq, source, items))
    }
    LaunchedEffect(Unit) {
        // The list's first item is its foot, so index 0 is the bottom and units start at index 1.
        snapshotFlow {
            // The third value tells whether the reader is scrolled off the foot, i.e. off the
            // newest.
            Triple(listState.firstVisibleItemIndex, listState.firstVisibleItemScrollOffset, listState.firstVisibleItemIndex > 0)
        }.collect(ScrollAnchorSaver(context, address, restoring, units))
    }

    // Text is being selected while the selection holds any text.
    val selecting = selection.selectedTexts.isNotEmpty()
    val onAnswer = remember { AnswerAllCallback(settings, summary, scope, actionError) }
    val onImage = remember { OpenImageCallbackAlt(fullImage) }
    // Rebuilt when `selecting` changes, so the memory toggle sees whether text is selected.
    val rowState = remember(selecting) {
        TranscriptRows(settings, listState, scope, lastTouch, expandedTools, expandedGroups, openNotes, shownWhole,
            openMemories, onAnswer, onImage, ToggleMemoryCallback(openMemories, selecting, selection))
    }
    Box(Modifier.fillMaxSize()) {
        Column(Modifier.fillMaxSize()) {
            Row(Modifier.fillMaxWidth().padding(end = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                GlyphButton("\u2190", "Back", onClick = onBack)
                Text(
                    subagent?.title ?: current.value.title,
                    Modifier.weight(1f),
                    style = MaterialTheme.typography.titleMedium,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                StatusText(status.value)
                contextTokens.value?.let {
                    Text(
                        "context ${tokenCount(it)}",
                        Modifier.padding(start = 8.dp),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.labelSmall,
                    )
                }
                // The usage button shows only for metered sessions, with an ellipsis over it while
                // the feed refreshes.
                if (usage != SessionUsage.NotMetered) BusyItem(if (feed.refreshing) "\u2026" else null) {
                    GlyphButton(USAGE_GLYPH, "Usage", usageGlyphColour(usage), feed.refresh)
                }
                // Files are offered for the main session only, not for a subagent.
                if (subagent == null) GlyphButton(FILES_GLYPH, "Files") { onFiles(FilesTarget(summary.id, summary.cwd)) }
                SessionMenu(
                    settings, current.value, { current.value = it }, actionError,
                    onReport = {
                        SessionScreen.buildAndCopyReport(
                            context, rows.value, units.value, listState, items, expandedTools, expandedGroups, emptyList())
                    },
                    onBenchmark = {
                        scope.launch {
                            // Benchmark events feed the same live path as real ones; the fixture
                            // is detached even when the run fails or is cancelled.
                            BenchFixture.attach(lastSeq.get()) { _, e -> live(e) }
                            try {
                                runBenchmark(context, scope, listState, fling, focus, view, input, rows.value, units.value,
                                    items, expandedTools, expandedGroups)
                            } finally {
                                BenchFixture.detach()
                            }
                        }
                    },
                )
            }
            // The loading problem shows above the transcript; a successful reconnect's `onOpen`
            // clears it.
            if (problem.value.isNotEmpty()) ErrorLine(problem.value)
            SelectionContainer(state = selection, modifier = Modifier.weight(1f)) {
                // Measuring, placing and drawing of the whole list are each timed for the render
                // report.
                LazyColumn(
                    Modifier
                        .fillMaxSize()
                        .layout { measurable, constraints ->
                            val placeable = DebugStats.timed("measure: the whole transcript") { measurable.measure(constraints) }
                            layout(placeable.width, placeable.height) {
                                DebugStats.timed("place: the whole transcript") { placeable.place(0, 0) }
                            }
                        }
                        .drawWithContent { DebugStats.timed("draw: the whole transcript") { drawContent() } },
                    listState,
                    contentPadding = PaddingValues(horizontal = 12.dp),
                    reverseLayout = true,
                ) {
                    // With the layout reversed, this first item sits at the bottom, under the
                    // newest unit.
                    item(key = "foot") {
                        Column(Modifier.fillMaxWidth().padding(vertical = 4.dp)) {
                            queued.value.forEach { Note("queued: ${it.text}") }
                            waitingCommands.value.forEach { Note("waiting: ${it.second}") }
                        }
                    }
                    // Units follow the foot, so unit n is at list index n + 1.
                    uniqueItems(units.value, { it.key }) { TranscriptUnitRow(it, rowState) }
                }
            }
            if (actionError.value.isNotEmpty()) ErrorLine(actionError.value)
            // Only the main session gets a composer.
            if (subagent == null) Composer(settings, current.value, input, focus, share, onShareHandled, actionError)
            SessionUsageBar(usage)
        }
        // While an image is open, Back closes it instead of leaving the screen.
        fullImage.value?.let { ref ->
            BackHandler { fullImage.value = null }
            FullImage(settings, ref) { fullImage.value = null }
        }
    }
}

@Composable
private fun ErrorLine(text: String) {
    Text(text, Modifier.padding(horizontal = 12.dp), color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
}

@Composable
private fun Note(text: String) {
    Text(text, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
}

/** The session screen's state changes, shared with the helper classes that act for it. */
object SessionScreen {
    fun readHeld(held: MutableState<List<SeqEvent>>): List<SeqEvent> = held.value
    fun writeHeld(held: MutableState<List<SeqEvent>>, value: List<SeqEvent>) {
        held.value = value
    }

    /**
     * Adds one event to the transcript: a new item, or a change to one already there (a reply's
     * text, a call's output, an answer); queued messages and waiting commands are kept beside it.
     */
    fun record(
        oldestSeq: MutableLongState,
        moreHistory: MutableState<Boolean>,
        queued: MutableState<List<QueuedMessage>>,
        waitingCommands: MutableState<List<Pair<String, String>>>,
        items: MutableState<List<TranscriptItem>>,
        event: SeqEvent,
    ) {
        // `oldestSeq` keeps the smallest seq recorded, with 0 meaning none yet; reaching seq 1 or
        // below marks the start of the history as loaded.
        val seq = event.seq
        if (oldestSeq.longValue == 0L || seq < oldestSeq.longValue) oldestSeq.longValue = seq
        if (seq <= 1) moreHistory.value = false
        // Changes go to a copy that is written back once, so observers see one change per event.
        val list = items.value.toMutableList()
        val last = list.lastOrNull()
        val e = event.event
        // Any event but more text ends the reply being written.
        if (e !is SessionEvent.AssistantText && last is TranscriptItem.AssistantMsg && !last.settled) {
            list[list.lastIndex] = last.copy(settled = true)
        }
        // Changes the newest call with that id, and tells whether one was found.
        fun call(id: String?, change: (TranscriptItem.ToolRun) -> TranscriptItem.ToolRun): Boolean {
            val i = list.indexOfLast { it is TranscriptItem.ToolRun && it.id == id }
            if (i >= 0) list[i] = change(list[i] as TranscriptItem.ToolRun)
            return i >= 0
        }
        // Example: ToolStart "a", then Status, then ToolStart "b" gives two calls of run "a",
        // because Status adds no item and the last item is still a call; with reply text between
        // them, "b" starts its own run "b".
        when (e) {
            is SessionEvent.UserMessage -> {
                // A user message takes its queued copy off the queue.
                list += TranscriptItem.UserMsg(seq, e.text, e.attachments)
                queued.value = queued.value.filter { it.id != e.id }
            }
            is SessionEvent.AssistantText ->
                if (last is TranscriptItem.AssistantMsg && !last.settled) list[list.lastIndex] = last.copy(text = last.text + e.delta)
                else list += TranscriptItem.AssistantMsg(seq, e.delta, false)
            // Calls with nothing else between them are one run, named by its first call.
            is SessionEvent.ToolStart -> list += TranscriptItem.ToolRun(
                seq, e.id, (last as? TranscriptItem.ToolRun)?.runId ?: e.id, e.tool, e.input, "", false, emptyList(), emptyList())
            is SessionEvent.ToolUpdate -> call(e.id) { it.copy(output = e.output) }
            is SessionEvent.ToolEnd -> call(e.id) { it.copy(output = e.output, done = true) }
            is SessionEvent.Image -> if (!call(e.about) { it.copy(images = it.images + e.ref) }) {
                // An image with no matching call stands alone.
                list += TranscriptItem.ImageNote(seq, e.ref, e.about)
            }
            is SessionEvent.Question -> {
                // A new card has no answers yet.
                val card = TranscriptItem.QuestionCard(seq, e.id, e.prompt, e.header, e.options, e.multiSelect, emptyList())
                // The question joins its call when `about` names one, or else stands alone.
                if (!call(e.about) { it.copy(asks = it.asks + card) }) list += card
            }
            is SessionEvent.Answered -> list.replaceAll { item ->
                when {
                    // Answers reach a standalone card as well as a card held in a call.
                    item is TranscriptItem.QuestionCard && item.id == e.id -> item.copy(answers = e.answers)
                    item is TranscriptItem.ToolRun && item.asks.any { it.id == e.id } ->
                        item.copy(asks = item.asks.map { if (it.id == e.id) it.copy(answers = e.answers) else it })
                    else -> item
                }
            }
            is SessionEvent.PeerMessage -> list += TranscriptItem.PeerNote(seq, e.from, e.text)
            is SessionEvent.Cleared -> list += TranscriptItem.ClearedNote(seq)
            is SessionEvent.LimitReached -> list += TranscriptItem.LimitNote(seq, e.resetsAt)
            is SessionEvent.Compacted -> list += TranscriptItem.CompactedNote(seq, e.preTokens, e.postTokens)
            is SessionEvent.CommandQueued -> waitingCommands.value += e.id to e.text
            is SessionEvent.CommandSent -> {
                // A sent command leaves the waiting list and becomes a note in the transcript.
                waitingCommands.value = waitingCommands.value.filter { it.first != e.id }
                list += TranscriptItem.CommandNote(seq, e.text)
            }
            is SessionEvent.MessageQueued -> queued.value += QueuedMessage(e.id, e.text, e.attachments)
            is SessionEvent.MessageDropped -> queued.value = queued.value.filter { it.id != e.id }
            is SessionEvent.Error -> list += TranscriptItem.ErrorNote(seq, e.message)
            else -> Unit
        }
        // Events that change only the queue or commands still write the list, since a reply may
        // have been settled.
        items.value = list
    }

    /** Forgets everything loaded, so the transcript can be loaded again from its start. */
    fun dropLoadedTranscript(
        replies: ParsedReplies,
        items: MutableState<List<TranscriptItem>>,
        held: MutableState<List<SeqEvent>>,
        oldestSeq: MutableLongState,
        moreHistory: MutableState<Boolean>,
        queued: MutableState<List<QueuedMessage>>,
        waitingCommands: MutableState<List<Pair<String, String>>>,
    ) {
        // Parsed replies are cleared too, so none of the dropped text stays cached; `lastSeq` is
        // not touched here.
        replies.clear()
        items.value = emptyList()
        held.value = emptyList()
        oldestSeq.longValue = 0L
        moreHistory.value = true
        queued.value = emptyList()
        waitingCommands.value = emptyList()
    }

    /**
     * Turning this true makes the held events be handed over.
     */
    fun writeReady(ready: MutableState<Boolean>, value: Boolean) {
        ready.value = value
    }
    fun readEpoch(epoch: MutableIntState): Int = epoch.intValue
    fun writeEpoch(epoch: MutableIntState, value: Int) {
        epoch.intValue = value
    }

    fun openImage(fullImage: MutableState<String?>, ref: String) {
        fullImage.value = ref
    }

    fun writeInput(input: MutableState<TextFieldValue>, value: TextFieldValue) {
        input.value = value
    }

    /** Builds the render report of the open transcript, copies it, and starts a new count of the work recorded. */
    fun buildAndCopyReport(
        context: Context,
        rows: List<TranscriptRow>,
        units: List<TranscriptUnit>,
        listState: LazyListState,
        items: MutableState<List<TranscriptItem>>,
        expandedTools: MutableState<Set<String>>,
        expandedGroups: MutableState<Set<String>>,
        results: List<String>,
    ) {
        // The refresh rate sets the frame lines' budget.
        val hz = context.refreshHz()
        val visible = listState.layoutInfo.visibleItemsInfo
        // The list may hold items of its own before the units: the first visible unit tells where they begin.
        val first = visible.firstNotNullOfOrNull { item -> units.indexOfFirst { it.key == item.key }.takeIf { it >= 0 }?.let { item.index - it } } ?: 0
        val (drawNanos, frames) = FrameStats.drawPhase()
        val report = debugReport(
            device = "${Build.MANUFACTURER} ${Build.MODEL}, Android ${Build.VERSION.RELEASE} (API ${Build.VERSION.SDK_INT})",
            transcript = listOf(
                visibleUnits(units, visible, first),
                "  ${rows.size} rows, ${units.size} units, ${items.value.size} items; " +
                    "${expandedTools.value.size} tools and ${expandedGroups.value.size} groups expanded",
            ),
            frames = FrameStats.lines(hz),
            accounting = drawAccounting(drawNanos, frames),
            crash = lastCrash(context),
            extra = results,
            phaseFrames = FrameStats.phaseLines(hz),
        )
        context.copyToClipboard("render report", report)
        // The counts start afresh after copying, so the next report covers only later work.
        DebugStats.reset()
    }

    /** Opens or closes the memory note of [file]; while text is selected, the notes stay as they are. */
    fun toggleMemory(openMemories: MutableState<Set<String>>, selecting: Boolean, selection: SelectionState, file: String) {
        // While text is selected, a tap leaves every note as it is.
        if (selecting) return
        openMemories.toggle(file)
    }
}

/**
 * Puts the page before [oldestSeq] ahead of the loaded items, built by the same rules; an empty
 * page ends the history.
 */
internal suspend fun loadOlderPage(
    replies: ParsedReplies,
    oldestSeq: MutableLongState,
    source: TranscriptSource,
    moreHistory: MutableState<Boolean>,
    items: MutableState<List<TranscriptItem>>,
) {
    val before = oldestSeq.longValue
    // Nothing is loaded yet, so there is no page before it.
    if (before == 0L) return
    // Asks for 80 events before the oldest loaded one.
    val page = withContext(Dispatchers.IO) { source.page(before, PAGE, coalesce = true) }
    // A reset while the page was loading has made it stale.
    if (oldestSeq.longValue != before) return
    // An empty page means nothing older exists.
    if (page.isEmpty()) {
        moreHistory.value = false
        return
    }
    // The page is built into its own list, with throwaway queue and command states, so old queue
    // events don't change the current ones.
    val older = mutableStateOf(emptyList<TranscriptItem>())
    // Recording the page also moves `oldestSeq` back to the page's first event.
    page.forEach { SessionScreen.record(oldestSeq, moreHistory, mutableStateOf(emptyList()), mutableStateOf(emptyList()), older, it) }
    val built = older.value.toMutableList()
    (built.last() as? TranscriptItem.AssistantMsg)?.let { built[built.lastIndex] = it.copy(settled = true) }
    // Replies are parsed before the page joins the list, so they render split from the start.
    replies.warm(unwarmedReplies(groupToolRuns(built), replies).map { (it as TranscriptItem.AssistantMsg).text })
    // The older items go ahead of those already loaded.
    items.value = built + items.value
}

/** Where the reader was: the unit at [seq]/[ordinal], [offset] px into it. */
data class ScrollAnchor(val seq: Long, val offset: Int, val ordinal: Int)

/**
 * The preferences file holding one anchor per cache path.
 */
private const val ANCHORS = "scroll_anchors"

/** Stores where the reader of [cachePath] is; null: at the newest. */
internal fun saveScrollAnchor(context: Context, cachePath: String, anchor: ScrollAnchor?) {
    val edit = context.getSharedPreferences(ANCHORS, Context.MODE_PRIVATE).edit()
    // Stored as "seq offset ordinal", e.g. "120 35 0"; a null anchor removes the entry.
    if (anchor == null) edit.remove(cachePath) else edit.putString(cachePath, "${anchor.seq} ${anchor.offset} ${anchor.ordinal}")
    // `apply` writes in the background without blocking the caller.
    edit.apply()
}

/**
 * Reads back the format `saveScrollAnchor` writes: "120 35 0" becomes ScrollAnchor(120, 35, 0).
 */
internal fun loadScrollAnchor(context: Context, cachePath: String): ScrollAnchor? =
    context.getSharedPreferences(ANCHORS, Context.MODE_PRIVATE).getString(cachePath, null)
        ?.split(' ')?.map { it.toLong() }?.let { (seq, offset, ordinal) -> ScrollAnchor(seq, offset.toInt(), ordinal.toInt()) }

/** The row last touched, and whether in its upper half. */
class LastTouch {
    /**
     * Plain fields, not state: changing them doesn't recompose.
     */
    var key: Any? = null
    var high: Boolean = false
}
