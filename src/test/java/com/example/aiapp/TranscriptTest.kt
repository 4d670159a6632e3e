/*
 * Renders session transcripts from event lists seeded into the backend. Session s1 mixes every
 * kind of event, s2 has 300 messages to exercise paging and the on-disk cache, and subagent a1 of
 * s1 has its own events under the key s1/a1. Each test opens a session from the list by its title,
 * waits for content, and then checks expanding, live events pushed with backend.push, a reset, or
 * Back navigation.
 */
package com.example.aiapp

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeDown
import androidx.test.core.app.ApplicationProvider
import com.example.wgapplink.ServerSettings
import java.io.File
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Tools t1 and t2 both start before either one ends, and the test expects them grouped as Called 2
 * tools. The 120-line output of t1 is expected behind Show all 120 lines.
 */
private val rich = JSONArray(listOf(
    event("userMessage", "text" to "Please fix the parser"),
    event("assistantText", "delta" to "I looked at the parser.\n\nThe plan:\n- read the grammar\n- fix the loop\n" +
        "<memory file=\"notes.md\">The parser is in src</memory>\nDone planning."),
    event("toolStart", "id" to "t1", "tool" to "Bash", "input" to JSONObject().put("command", "make test")),
    event("toolStart", "id" to "t2", "tool" to "Read", "input" to JSONObject().put("file_path", "/src/parser.kt")),
    event("toolEnd", "id" to "t1", "output" to (1..120).joinToString("\n") { "line $it" }),
    event("toolEnd", "id" to "t2", "output" to "fun parse() {}"),
    event("assistantText", "delta" to "Now searching."),
    event("toolStart", "id" to "t3", "tool" to "Grep", "input" to JSONObject().put("pattern", "loop")
        .put("description", "Find the loop").put("prompt", "only in the parser")),
    event("toolEnd", "id" to "t3", "output" to "parser.kt:12"),
    event("peerMessage", "from" to "reviewer", "text" to "Looks good to me."),
    event("cleared"),
    event("usageDelta", "tokens" to 10, "context" to 4200),
    event("limitReached"),
    event("status", "state" to "awaitingInput"),
))

/**
 * Listed as a subagent of s1 in the seeded state; its events are keyed s1/a1.
 */
private val subagent = JSONObject().put("id", "a1").put("title", "Helper agent").put("status", "exited")
    .put("created", 1.0).put("lastActivity", 2.0)

@RunWith(RobolectricTestRunner::class)
class TranscriptTest {
    // The also block appends s2 after s1 has been placed, so s1 is first in the sessions array.
    @get:Rule(order = 0)
    val backend = BackendRule(state(
        "sessions" to JSONArray().put(session("s1", "Fix the parser", "exited", "contextTokens" to 12300)),
        "subagents" to JSONObject().put("s1", JSONArray().put(subagent)),
        "events" to JSONObject()
            .put("s1", rich)
            .put("s2", JSONArray((1..300).map { event("userMessage", "text" to "message $it") }))
            .put("s1/a1", JSONArray().put(event("userMessage", "text" to "subagent words"))),
    ).also { it.getJSONArray("sessions").put(session("s2", "Long one")) })

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<MainActivity>()

    // Checks once without waiting; it is true when any node matches.
    private fun shows(text: String, substring: Boolean = false) =
        rule.onAllNodes(hasText(text, substring)).fetchSemanticsNodes().isNotEmpty()

    // Waits for the session list to show the title before clicking it.
    private fun open(title: String) {
        rule.waitUntil(10_000) { shows(title) }
        rule.onNodeWithText(title).performClick()
    }

    @Test
    fun opensTheTranscriptAndGoesBack() {
        open("Fix the parser")
        // Usage limit reached comes from the limitReached event near the end of rich, so its
        // appearance marks the transcript as loaded.
        rule.waitUntil(10_000) { shows("Usage limit reached") }
        // The usageDelta context of 4200 is expected as context 4.2k, and the awaitingInput status
        // as your turn.
        listOf("Usage limit reached", "Context cleared", "your turn", "context 4.2k", "Grep").forEach {
            rule.onNodeWithText(it).assertExists()
        }
        // The peer message text is only checked after the from reviewer item is clicked.
        rule.onNodeWithText("from reviewer").performClick()
        rule.onNodeWithText("Looks good to me.").assertExists()
        rule.onNodeWithText("Called 2 tools").performScrollTo().performClick()
        rule.onNodeWithText("Bash").performScrollTo().performClick()
        // Fires the OnClick semantics action directly instead of a touch click.
        rule.onNodeWithText("Show all 120 lines").performSemanticsAction(SemanticsActions.OnClick)
        rule.waitUntil(5_000) { shows("line 120", substring = true) }
        // The transcript is a lazy list, so it is scrolled by index to bring Grep into view before
        // clicking it.
        rule.onNode(hasScrollToIndexAction()).performScrollToNode(hasText("Grep"))
        rule.onNodeWithText("Grep").performClick()
        rule.waitUntil(5_000) { shows("prompt: only in the parser") }
        // The grammar line written with a leading dash is expected to render with a bullet.
        rule.onNode(hasScrollToIndexAction()).performScrollToNode(hasText("• read the grammar"))
        rule.onNode(hasScrollToIndexAction()).performScrollToNode(hasText("Please fix the parser"))

        rule.onNodeWithContentDescription("Back").performClick()
        rule.waitUntil(10_000) { shows("Long one") }
        // After Back, no content from the transcript is left on screen.
        rule.onNodeWithText("Called 2 tools").assertDoesNotExist()
    }

    @Test
    fun liveEventsAndReset() {
        open("Fix the parser")
        rule.waitUntil(10_000) { shows("Usage limit reached") }
        // The two deltas are expected to merge into one text, Working on it now.
        backend.push("s1", event("assistantText", "delta" to "Working on"))
        rule.waitUntil(10_000) { shows("Working on") }
        backend.push("s1", event("assistantText", "delta" to " it now"))
        rule.waitUntil(10_000) { shows("Working on it now") }
        // Resetting replaces s1's events, and the wait below requires the old text and the limit
        // notice to be gone.
        backend.call("POST", "/stub/sessions/s1/reset", JSONObject().put("events", JSONArray().put(event("userMessage", "text" to "fresh start"))))
        rule.waitUntil(10_000) { shows("fresh start") && !shows("Working on it now") && !shows("Usage limit reached") }
    }

    @Test
    fun longSessionPagesBackAndReopensWhereItWas() {
        open("Long one")
        rule.waitUntil(10_000) { shows("message 300") }
        // Only the newest messages load first, so the oldest message must not be shown yet.
        assertTrue(!shows("message 1"))
        rule.waitUntil(30_000) {
            // Each check that fails swipes the list down once and returns false, so the wait keeps
            // paging back until message 1 appears or 30 seconds pass.
            shows("message 1") || false.also { rule.onNode(hasScrollToIndexAction()).performTouchInput { swipeDown() } }
        }
        // The cache folder comes from cacheRoot for this backend's address. After paging, the
        // s2/events file must hold at least the 300 messages.
        val cache = File(cacheRoot(ApplicationProvider.getApplicationContext(), ServerSettings(backend.address)), "s2/events")
        assertTrue(cache.readLines().size >= 300)

        rule.onNodeWithContentDescription("Back").performClick()
        open("Long one")
        // Reopening shows message 1 with no further swiping.
        rule.waitUntil(10_000) { shows("message 1") }
    }

    @Test
    fun subagentOpensOverTheListAndBackClosesIt() {
        rule.waitUntil(10_000) { shows("Fix the parser") }
        rule.onNodeWithContentDescription("Expand subagents").performClick()
        rule.waitUntil(10_000) { shows("Helper agent") }
        rule.onNodeWithText("Helper agent").performClick()
        rule.waitUntil(10_000) { shows("subagent words") }
        // The Files action is expected to be absent when a subagent is open.
        rule.onNodeWithContentDescription("Files").assertDoesNotExist()
        rule.onNodeWithContentDescription("Back").performClick()
        // Back closes the subagent over the list and leaves the session list showing.
        rule.onNodeWithText("subagent words").assertDoesNotExist()
        rule.onNodeWithText("Long one").assertExists()
    }
}
