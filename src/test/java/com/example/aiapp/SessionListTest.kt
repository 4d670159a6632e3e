package com.example.aiapp

import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasProgressBarRangeInfo
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.unit.dp
import com.example.wgapplink.ServerSettings
import java.io.File
import java.net.ServerSocket
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SessionListTest {
    /**
     * Time is in seconds as a Double, the same unit session() writes for lastActivity.
     */
    private val now = System.currentTimeMillis() / 1000.0
    /**
     * Kept as a field so the reload step can post the same running session again.
     */
    private val build = session("run", "Build it", "running", "lastActivity" to now - 300)

    @get:Rule(order = 0)
    val backend = BackendRule(
        state(
            "sessions" to JSONArray().put(build).put(session("wait", "Fix the parser", "awaitingInput", "lastActivity" to now - 2 * 86400))
                .put(
                    session(
                        "local", "Local model", "exited", "provider" to "llama", "model" to "/models/qwen3-8b.gguf",
                        "keepsOwnTranscript" to false, "subagents" to 1, "lastActivity" to now - 7200,
                    ),
                ),
            "subagents" to JSONObject().put(
                "run",
                JSONArray().put(subagent("a1", "Search docs", "running")).put(subagent("a2", "Write tests", "exited")),
            ),
        ),
    )

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<MainActivity>()

    /**
     * With created at 600 s and lastActivity at 60 s before now, a running subagent is expected to
     * read "1m ago".
     */
    private fun subagent(id: String, title: String, status: String) =
        JSONObject().put("id", id).put("title", title).put("status", status).put("created", now - 600).put("lastActivity", now - 60)

    private fun shown(text: String, substring: Boolean = false) =
        rule.onAllNodes(hasText(text, substring)).fetchSemanticsNodes().isNotEmpty()

    private fun cacheDir(id: String) = File(cacheRoot(rule.activity, ServerSettings(backend.address)), id)

    @Test
    fun listsWaitingFirstThenByActivityAndReloads() {
        rule.waitUntil(10_000) { shown("Fix the parser") }
        // The waiting session comes first although its activity is older. Then running at 5 min
        // precedes exited at 2 h, so the top edges must already be ascending.
        val cards = listOf("Fix the parser", "Build it", "Local model").map { rule.onNodeWithText(it).fetchSemanticsNode().boundsInRoot }
        assertEquals(cards.sortedBy { it.top }, cards)
        // The gap between the first two cards must be 12 dp, converted with the test density,
        // within half a pixel.
        assertEquals(with(rule.density) { 12.dp.toPx() }, cards[1].top - cards[0].bottom, 0.5f)
        rule.onNode(hasText("Fix the parser") and hasText("your turn") and hasText("2d ago")).assertExists()
        rule.onNode(hasText("Build it") and hasText("running") and hasText("5m ago")).assertExists()
        rule.onNode(hasProgressBarRangeInfo(ProgressBarRangeInfo.Indeterminate) and hasAnyAncestor(hasText("Build it"))).assertExists()
        // The setup line joins setupName, provider and the model file name without ".gguf". For
        // claude-opus-4-1-20250805 the expected text is opus-4-1, which the two claude cards
        // share.
        rule.onNode(hasText("Local model") and hasText("exited") and hasText("2h ago") and hasText("laptop · llama · qwen3-8b")).assertExists()
        rule.onAllNodesWithText("laptop · claude · opus-4-1").assertCountEquals(2)

        // A loaded list drops the cached transcripts of sessions that are gone.
        cacheDir("gone").mkdirs()
        // "gone" is absent from the new list, so its folder must be removed, while "run" stays
        // listed and keeps its folder.
        cacheDir("run").mkdirs()
        backend.call("POST", "/stub/state", state("sessions" to JSONArray().put(build).put(session("new", "New one"))))
        rule.onNodeWithContentDescription("Refresh").performClick()
        rule.waitUntil(10_000) { shown("New one") }
        rule.waitUntil(5_000) { !cacheDir("gone").exists() }
        assertTrue(cacheDir("run").exists())

        // Every return to the main screen reloads.
        backend.call("POST", "/stub/state", JSONObject())
        // The state is empty by now, so the reload after Settings and Back shows the empty-list
        // text.
        rule.onNodeWithContentDescription("Settings").performClick()
        rule.onNodeWithText("Back").performClick()
        rule.waitUntil(10_000) { shown("No sessions. Tap + to spawn one.") }

        // Binding port 0 and closing the socket leaves a port with nothing listening, so saving it
        // as the server must produce "Can't reach".
        val closed = ServerSocket(0).use { it.localPort }
        rule.onNodeWithContentDescription("Settings").performClick()
        rule.onNodeWithText(backend.address).performTextClearance()
        rule.onNodeWithText("Server address").performTextInput("127.0.0.1:$closed")
        rule.onNodeWithText("Save").performClick()
        rule.waitUntil(10_000) { shown("Can't reach 127.0.0.1:$closed", substring = true) }
    }

    @Test
    fun deleteAsksThenDeletesOnServerAndInCache() {
        rule.waitUntil(10_000) { shown("Local model") }
        // The local session does not keep its own transcript, so the dialog warns that no other
        // copy exists and shows no toggle.
        rule.onNodeWithText("Local model").performTouchInput { longClick() }
        rule.onNodeWithText("Nothing else keeps a copy", substring = true).assertExists()
        rule.onNode(isToggleable()).assertDoesNotExist()
        rule.onNodeWithText("Cancel").performClick()

        cacheDir("wait").mkdirs()
        File(cacheDir("wait"), "events").writeText("{}")
        rule.onNodeWithText("Fix the parser").performTouchInput { longClick() }
        rule.onNodeWithText("Claude Code keeps its own transcript", substring = true).assertExists()
        // The claude session keeps its own transcript, and the toggle widens the delete to both
        // copies. The test then expects the session gone from the server's list and its cache
        // folder removed.
        rule.onNode(isToggleable()).performClick()
        rule.onNodeWithText("deletes both copies", substring = true).assertExists()
        rule.onNodeWithText("Delete").performClick()
        rule.waitUntil(10_000) { !shown("Fix the parser") }
        assertFalse(backend.call("GET", "/sessions").contains("Fix the parser"))
        assertFalse(cacheDir("wait").exists())

        // The server no longer knows it: the delete fails on that card, which stays.
        backend.call("POST", "/stub/state", JSONObject())
        rule.onNodeWithText("Local model").performTouchInput { longClick() }
        rule.onNodeWithText("Delete").performClick()
        rule.waitUntil(10_000) { shown("HTTP 404: no session local") }
        // The card's merged node holds both its title and the error.
        rule.onNode(hasText("Local model") and hasText("HTTP 404: no session local")).assertExists()
    }

    @Test
    fun subagentsExpandWithTheirStatusOrWhyNot() {
        rule.waitUntil(10_000) { shown("Build it") }
        // The button is picked through its card, because more than one card can carry an expand
        // button.
        rule.onNode(hasContentDescription("Expand subagents") and hasAnyAncestor(hasText("Build it"))).performClick()
        rule.waitUntil(10_000) { shown("Search docs") }
        rule.onNode(hasText("Search docs") and hasText("running") and hasText("1m ago")).assertExists()
        // An exited subagent is expected to read "finished".
        rule.onNode(hasText("Write tests") and hasText("finished")).assertExists()

        // The server no longer knows the session: its expand shows why.
        backend.call("POST", "/stub/state", JSONObject())
        rule.onNodeWithContentDescription("Collapse subagents").performClick()
        // The local card may be below the fold, so it is scrolled into view first.
        rule.onNode(hasContentDescription("Expand subagents") and hasAnyAncestor(hasText("Local model"))).performScrollTo().performClick()
        rule.waitUntil(10_000) { shown("HTTP 404: no session local") }
    }
}
