package com.example.aiapp

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CornerBasedShape
import androidx.compose.foundation.shape.CornerSize
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/** Tool name that renders as a question rather than a collapsed tool card. */
internal const val ASK_USER_QUESTION = "AskUserQuestion"

// Spacing of the group box (see ToolGroup/ToolCard): the header and the
// collapse bar get [GROUP_INSET_LARGE], the calls sit inside a [GROUP_INSET]
// gutter, and [GROUP_GAP] separates neighbouring calls.
private val GROUP_INSET_LARGE = 12.dp

private val GROUP_INSET = 4.dp
private val GROUP_GAP = 2.dp

/**
 * Batch consecutive tool runs sharing a run id into one group row.
 * Linear scan; pure over [items].
 */
internal fun groupToolRuns(items: List<TranscriptItem>): List<TranscriptRow> =
    DebugStats.timed("grouped tool runs") { groupRuns(items) }

private fun groupRuns(items: List<TranscriptItem>): List<TranscriptRow> {
    val out = ArrayList<TranscriptRow>()
    var pending = ArrayList<TranscriptItem.ToolRun>()

    // A batch with 2+ calls renders as one boxed group (collapsed header /
    // collapse bar) rather than a row of sibling cards; a lone call stays a
    // regular ToolCard -- a group of one is just noise.
    fun flush() {
        when (pending.size) {
            0 -> Unit
            // A batch of one becomes a Single row, so every Tools row holds two or more calls.
            1 -> out += TranscriptRow.Single(pending.first())
            else -> out += TranscriptRow.Tools(pending.toList())
        }
        // Each batch gets a new buffer. The Tools row already holds its own copy from toList().
        pending = ArrayList()
    }

    for (item in items) {
        // A call joins the batch only while it shares the run id of the batch's first call. Every
        // pending call has that id, so checking the first one is enough. For run ids a, a, b
        // followed by a text item, the output is Tools[a, a], Single(b), Single(text).
        if (item is TranscriptItem.ToolRun && (pending.isEmpty() || pending.first().runId == item.runId)) {
            pending += item
            continue
        }
        flush()
        // The batch was just flushed, so a tool run starts a new batch here. Any other item goes
        // straight out as its own row.
        if (item is TranscriptItem.ToolRun) pending += item else out += TranscriptRow.Single(item)
    }
    // This catches a trailing batch. Empty input yields an empty list.
    flush()
    return out
}

/**
 * The group box: a collapsed header summary when closed, the boxed call
 * stack with a collapse bar when open. Expansion state is hoisted to the
 * caller.
 */
@Composable
internal fun ToolGroup(
    group: TranscriptRow.Tools,
    expanded: Boolean,
    onToggle: () -> Unit,
    isToolExpanded: (runId: String) -> Boolean,
    onToolToggle: (runId: String) -> Unit,
    onAnswer: (List<QuestionAnswer>, () -> Unit) -> Unit,
    image: @Composable (String) -> Unit,
    isWhole: (Capped) -> Boolean = { false },
    onShowAll: (Capped) -> Unit = {},
) {
    val header = "Called ${group.calls.size} tools"
    if (!expanded) {
        // Collapsed: just the summary card -- no box, no bar.
        Card(
            modifier = Modifier.fillMaxWidth().clickable(onClick = onToggle),
        ) {
            Text(
                header,
                modifier = Modifier.padding(GROUP_INSET_LARGE),
                style = MaterialTheme.typography.titleSmall,
            )
        }
        // When collapsed, the box, the call cards and the collapse bar are never composed.
        return
    }

    // Expanded: the header opens the box, each call sits inside with a thin
    // gap, and the collapse bar closes it.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(MaterialTheme.shapes.medium)
            .background(MaterialTheme.colorScheme.surfaceContainerLow),
    ) {
        // One row tall, used for BOTH the header and the bar.
        val barHeight = groupBarHeight()

        // The header row and the collapse bar share barHeight, so the box opens and closes with
        // rows of equal height.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(barHeight)
                .clickable(onClick = onToggle),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                header,
                modifier = Modifier.padding(horizontal = GROUP_INSET_LARGE),
                style = MaterialTheme.typography.titleSmall,
            )
        }

        Column(
            modifier = Modifier.padding(horizontal = GROUP_INSET),
            verticalArrangement = Arrangement.spacedBy(GROUP_GAP),
        ) {
            // The index and count feed connectedShape, so only the outer calls round the box's
            // corners.
            group.calls.forEachIndexed { i, call ->
                ToolCard(
                    tool = call,
                    expanded = isToolExpanded(call.id),
                    onToggle = { onToolToggle(call.id) },
                    onAnswer = onAnswer,
                    image = image,
                    isWhole = { part -> isWhole(Capped(call.id, part)) },
                    onShowAll = { part -> onShowAll(Capped(call.id, part)) },
                    shape = connectedShape(i, group.calls.size),
                )
            }
        }

        CollapseBar(barHeight, onToggle)
    }
}

// Derived from the real text metrics rather than a magic number, so it holds
// up under font scaling or a theme with different title sizing.
@Composable
private fun groupBarHeight(): Dp {
    val lineHeight = MaterialTheme.typography.titleSmall.lineHeight
    // Bar height is one title line plus the large inset above and below. A 20sp line at font scale
    // 1 and density 1 gives 20dp + 24dp = 44dp.
    return with(LocalDensity.current) { lineHeight.toDp() } + GROUP_INSET_LARGE * 2
}

@Composable
private fun CollapseBar(height: Dp, onToggle: () -> Unit) {
    val tint = MaterialTheme.colorScheme.onSurfaceVariant
    // Click-only, like the header; the content description sits on the
    // clickable element itself.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(height)
            .clickable(onClick = onToggle)
            .semantics { contentDescription = "Collapse these tool calls" },
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Chevron(Pointing.Up, tint = tint)
    }
}

/**
 * Corner shaping that makes adjacent calls read as ONE shape: the first call
 * rounds the group's top corners and the last its bottom ones, while every
 * call between them uses square corners.
 */
@Composable
private fun connectedShape(index: Int, count: Int): CornerBasedShape {
    val shape = MaterialTheme.shapes.medium
    val sharp = CornerSize(0.dp)
    val first = index == 0
    // With count 1, index 0 is both first and last, so all four corners keep the theme's rounding.
    // With count 3, index 0 rounds its top, index 1 is square all round, and index 2 rounds its
    // bottom.
    val last = index == count - 1
    return shape.copy(
        topStart = if (first) shape.topStart else sharp,
        topEnd = if (first) shape.topEnd else sharp,
        bottomEnd = if (last) shape.bottomEnd else sharp,
        bottomStart = if (last) shape.bottomStart else sharp,
    )
}

@Composable
internal fun ToolCard(
    tool: TranscriptItem.ToolRun,
    expanded: Boolean,
    onToggle: () -> Unit,
    // The second argument resets the caller's local pending state.
    onAnswer: (List<QuestionAnswer>, () -> Unit) -> Unit,
    image: @Composable (String) -> Unit = {},
    isWhole: (ToolPart) -> Boolean = { false },
    onShowAll: (ToolPart) -> Unit = {},
    shape: Shape = CardDefaults.shape,
) {
    // Parsing only reruns when the tool or its input changes.
    val info = remember(tool.tool, tool.input) { parseToolInput(tool.tool, tool.input) }

    // A pending question forces the detail view open: it's the call that is
    // blocking the turn, and the question card is what lets the user answer.
    val awaiting = tool.asks.any { it.answers.isEmpty() }
    // While a question is unanswered, detail stays shown whatever the stored expansion state says,
    // so tapping the card cannot hide it.
    val showDetail = expanded || awaiting

    Card(
        modifier = Modifier.fillMaxWidth().clickable(onClick = onToggle),
        shape = shape,
    ) {
        Column(modifier = Modifier.padding(GROUP_INSET_LARGE)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(tool.tool, style = MaterialTheme.typography.titleSmall)
                // Expanded, the description (rendered as its own block under
                // the header) carries the detail, so the header keeps only
                // the timeout, and a spacer keeps the status glyph pinned to
                // the right. Collapsed has no block, so the one-liner inlines
                // next to the tool name instead.
                if (showDetail) {
                    // The weighted spacer pushes the timeout and status glyph to the card's right
                    // edge.
                    Spacer(Modifier.weight(1f))
                    info.timeout?.let {
                        Text(
                            "timeout $it",
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.labelSmall,
                        )
                    }
                } else {
                    val oneliner = info.title
                    if (oneliner == null) {
                        // With no one-liner, the spacer still keeps the status glyph at the right
                        // edge.
                        Spacer(Modifier.weight(1f))
                    } else {
                        Text(
                            oneliner,
                            modifier = Modifier.weight(1f).padding(start = 8.dp),
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodySmall,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                    }
                }
                // Three states, one glyph slot: waiting on the user, still
                // running, or finished -- finished calls show no status at all.
                if (awaiting) {
                    // The gap keeps the status clear of a one-liner, which fills the remaining
                    // width.
                    Spacer(Modifier.width(8.dp))
                    Text(
                        "your turn",
                        color = awaitingColor,
                        style = MaterialTheme.typography.labelLarge,
                    )
                } else if (!tool.done) {
                    Spacer(Modifier.width(8.dp))
                    CircularProgressIndicator(
                        modifier = Modifier.size(16.dp),
                        strokeWidth = 2.dp,
                    )
                }
            }
            if (showDetail) {
                // The human-written one-liner gets its own muted block under
                // the header.
                info.description?.let {
                    Text(
                        it,
                        modifier = Modifier.padding(top = 4.dp),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                // Structured rendering of the tool's INPUT, fed from the raw
                // [tool.input] rather than the parsed summary above.
                if (tool.tool != ASK_USER_QUESTION) {
                    ToolInputView(
                        tool.tool, tool.input,
                        modifier = Modifier.padding(top = 4.dp),
                        whole = isWhole(ToolPart.INPUT),
                        onShowAll = { onShowAll(ToolPart.INPUT) },
                    )
                }
                if (tool.output.isNotEmpty()) {
                    Spacer(Modifier.height(8.dp))
                    Text("Output", style = MaterialTheme.typography.labelSmall)
                    val whole = isWhole(ToolPart.OUTPUT)
                    // key on (output, whole): onShowAll flips [whole] from
                    // false to true while [tool.output] keeps its reference, so
                    // keying on the output alone would keep the capped text
                    // after the cap has been lifted.
                    val capped = remember(tool.output, whole) { if (whole) null else cutText(tool.output, TextCap.VERBATIM_LINES, TextCap.VERBATIM_BYTES) }
                    // With the cap lifted, capped is null and the full output is shown with no
                    // "Show all" row.
                    val show = capped?.shown ?: tool.output
                    // Styling walks the whole output, so it is remembered and
                    // only reruns when the shown text or the palette changes.
                    val palette = remember { ansiPalette() }
                    val styled = remember(show, palette) { ansiStyled(show, palette) }
                    RawBlock(Modifier.padding(top = 2.dp)) {
                        // Tool output is full of lines wider than the pane,
                        // so it scrolls horizontally instead of being cut.
                        // Escape sequences are interpreted as styles
                        // ([ansiStyled]) instead of shown raw.
                        Text(
                            styled,
                            modifier = Modifier
                                .fillMaxWidth()
                                .horizontalScroll(rememberScrollState()),
                            style = MaterialTheme.typography.bodySmall,
                            fontFamily = FontFamily.Monospace,
                        )
                        // The cap is lifted through an in-block "Show all" row.
                        capped?.let { ShowAllRow(it.lines) { onShowAll(ToolPart.OUTPUT) } }
                    }
                }
            }
            // Images render whether or not the card is expanded.
            tool.images.forEach { image(it) }

            // Asks render even while collapsed. An unanswered one has already forced the detail
            // open above.
            if (tool.asks.isNotEmpty()) {
                // AskUserQuestion gets the boxed choice block; any other
                // tool's asks render as permission requests.
                if (tool.tool == ASK_USER_QUESTION) {
                    AskUserQuestionBody(tool.asks, onAnswer)
                } else {
                    tool.asks.forEach { ask -> PermissionAsk(ask, onAnswer) }
                }
            }
        }
    }
}

/** A permission request: its prompt's first line as the title, followed by
 *  its answer options. */
@Composable
private fun PermissionAsk(
    card: TranscriptItem.QuestionCard,
    onAnswer: (List<QuestionAnswer>, () -> Unit) -> Unit,
) {
    // The tapped label locks the options until [onAnswer] resets it; keyed
    // on the id so a new request never inherits an old lock.
    val awaiting = remember(card.id) { mutableStateOf<String?>(null) }
    Spacer(Modifier.height(8.dp))
    Text(
        card.prompt.substringBefore('\n'),
        style = MaterialTheme.typography.bodyMedium,
        color = awaitingColor,
    )
    val answered = card.answers
    // The selection shown is the recorded answers when there are any. Otherwise it is the locally
    // tapped label.
    AnswerOptions(
        card.options,
        answered.ifEmpty { listOfNotNull(awaiting.value) },
        onSelect = if (answered.isEmpty() && awaiting.value == null) {
            { label ->
                awaiting.value = label
                // The reset callback clears the lock, which makes the options tappable again.
                onAnswer(listOf(QuestionAnswer(card.id, listOf(label)))) { awaiting.value = null }
            }
        } else null,
    )
}
