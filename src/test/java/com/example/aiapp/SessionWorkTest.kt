package com.example.aiapp

import android.graphics.Bitmap
import androidx.compose.ui.test.assertHasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import java.io.ByteArrayOutputStream
import java.time.OffsetDateTime
import java.util.Base64
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SessionWorkTest {
    private fun options(vararg labels: String) = JSONArray(labels.map { JSONObject().put("label", it) })

    /**
     * A usage entry for setup m1 has a session window at the given percent, resetting 135 minutes
     * from now, so the bar is expected to read "2h 1x min left".
     */
    private fun usage(percent: Double) = JSONArray().put(
        JSONObject().put("setup", "m1").put("provider", "claude").put("state", "ok").put(
            "windows",
            JSONArray().put(JSONObject().put("kind", "session").put("percent", percent).put("resetsAt", OffsetDateTime.now().plusMinutes(135).toString())),
        ),
    )

    /**
     * Each question's "about" links it to the toolStart that asked it: q1 is AskUserQuestion and
     * b1 a Bash command. The memory tag in the assistant text should render as a collapsed note.
     * The value is kept as a field because JSONObject.put changes this same object when a test
     * posts a new usage.
     */
    private val start = state(
        "sessions" to JSONArray().put(session("s1", "Fix the parser", "awaitingInput", "usageProvider" to "claude")),
        "usage" to usage(23.4),
        "events" to JSONObject().put(
            "s1",
            JSONArray()
                .put(event("userMessage", "text" to "hello there"))
                .put(event("assistantText", "delta" to "Noted.\n<memory file=\"prefs.md\">Tabs, not spaces.</memory>"))
                .put(event("toolStart", "id" to "q1", "tool" to "AskUserQuestion", "input" to JSONObject()))
                .put(event("question", "id" to "a1", "prompt" to "Which parser?", "options" to options("LL", "LR"), "about" to "q1"))
                .put(event("assistantText", "delta" to "Cleaning up."))
                .put(event("toolStart", "id" to "b1", "tool" to "Bash", "input" to JSONObject().put("command", "rm -rf build")))
                .put(event("question", "id" to "a2", "prompt" to "Allow Bash?", "options" to options("Allow", "Deny"), "about" to "b1")),
        ),
    )

    @get:Rule(order = 0)
    val backend = BackendRule(start)

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<MainActivity>()

    private fun shown(text: String) = rule.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()
    private fun waitFor(text: String) = rule.waitUntil(10_000) { shown(text) }
    private fun transcript() = backend.call("GET", "/sessions/s1/transcript")
    private fun summary() = JSONObject(backend.call("GET", "/sessions/s1"))

    private fun openSession() {
        waitFor("Fix the parser")
        rule.onNodeWithText("Fix the parser").performClick()
        waitFor("Cleaning up.")
    }

    /**
     * The transcript is a lazy list, so items off screen have no nodes until they are scrolled to.
     */
    private fun reveal(text: String) {
        rule.onNode(hasScrollToIndexAction()).performScrollToNode(hasText(text, substring = true))
    }

    private fun send(text: String) {
        rule.onNodeWithText("Message").performTextInput(text)
        rule.onNodeWithText("Send").performClick()
        waitFor("Message")
    }

    @Test
    fun messagesAreSentQueuedAndTaken() {
        openSession()
        val before = transcript()
        // Send is tapped on an empty composer. After half a second and idle, the transcript must
        // be unchanged and no HTTP 400 shown.
        rule.onNodeWithText("Send").performClick()
        Thread.sleep(500)
        rule.waitForIdle()
        check(transcript() == before && !shown("HTTP 400")) { "an empty composer sent something" }

        send("first message")
        waitFor("first message")
        // The first message sets the session running. A message sent while it runs shows as
        // queued, and turning the session back to awaitingInput takes the message from the queue.
        rule.waitUntil(10_000) { summary().getString("status") == "running" }
        send("second message")
        waitFor("queued: second message")
        backend.call("POST", "/stub/sessions/s1/events", JSONObject().put("status", "awaitingInput"))
        rule.waitUntil(10_000) { !shown("queued: second message") && shown("second message") }
        send("third message")
        waitFor("queued: third message")
        val id = Regex(""""type": "messageQueued", "id": "([^"]+)", "text": "third""").find(transcript())!!.groupValues[1]
        backend.push("s1", event("messageDropped", "id" to id))
        rule.waitUntil(10_000) { !shown("third message") }

        // Commands queue like messages: commandQueued shows "waiting:" and commandSent clears it.
        // A typed /clear must reach the transcript and not stay waiting.
        backend.push("s1", event("commandQueued", "id" to "c1", "text" to "/compact"))
        waitFor("waiting: /compact")
        backend.push("s1", event("commandSent", "id" to "c1", "text" to "/compact"))
        rule.waitUntil(10_000) { !shown("waiting: /compact") }
        send("/clear")
        rule.waitUntil(10_000) { "/clear" in transcript() }
        rule.waitUntil(10_000) { !shown("waiting: /clear") }
    }

    @Test
    fun questionsAreAnsweredAndAFailureLeavesThemOpen() {
        openSession()
        reveal("Which parser?")
        rule.onNodeWithText("LR").performClick()
        // The answer is recorded under the question's id with the chosen labels, and the UI marks
        // it with a check.
        rule.waitUntil(10_000) { "\"id\": \"a1\", \"answers\": [\"LR\"]" in transcript() }
        waitFor("\u2713 LR")

        backend.call("DELETE", "/sessions/s1")
        reveal("Allow Bash?")
        rule.onNodeWithText("Allow").performClick()
        waitFor("HTTP 404")
        rule.onNodeWithText("Allow").assertHasClickAction()
    }

    @Test
    fun effortAndAutoResumeChangeTheSession() {
        openSession()
        rule.onNodeWithContentDescription("Session actions").performClick()
        rule.onNodeWithText("Effort: high").performClick()
        rule.waitUntil(10_000) { summary().optString("effort") == "high" }

        rule.onNodeWithContentDescription("Session actions").performClick()
        // Reopening the menu shows the chosen effort checked, and Auto-resume sends the typed
        // message along with the flag.
        waitFor("\u2713 Effort: high")
        rule.onNodeWithText("Auto-resume message").performTextInput("carry on")
        rule.onNodeWithText("Auto-resume").performClick()
        rule.waitUntil(10_000) { summary().let { it.getBoolean("autoResume") && it.getString("autoResumeMessage") == "carry on" } }
    }

    @Test
    fun usageBarShowsTheFiveHourWindowAndTheGlyphRefreshesIt() {
        openSession()
        // 23.4 is shown as 23%, and the wait ends with the "2h 1" prefix because the minutes tick
        // down while the test runs.
        waitFor("23% \u00b7 2h 1")
        waitFor("min left")
        backend.call("POST", "/stub/state", start.put("usage", usage(57.0)))
        // Tapping the usage glyph fetches again, so 57% shows without reopening the session.
        rule.onNodeWithContentDescription("Usage").performClick()
        waitFor("57% \u00b7 ")
    }

    @Test
    fun imageOpensFullSizeAndBackClosesIt() {
        val png = ByteArrayOutputStream().also { Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        // A 4x4 PNG is stored under ref shot1, and the pushed image event points at it and at its
        // tool call r1.
        backend.call("POST", "/stub/images", JSONObject().put("ref", "shot1").put("data", Base64.getEncoder().encodeToString(png.toByteArray())))
        openSession()
        backend.push("s1", event("assistantText", "delta" to "Looking."), event("toolStart", "id" to "r1", "tool" to "Screenshot", "input" to JSONObject()), event("image", "ref" to "shot1", "about" to "r1"))
        rule.waitUntil(10_000) { rule.onAllNodes(hasContentDescription("Image shot1")).fetchSemanticsNodes().isNotEmpty() }
        rule.onAllNodesWithContentDescription("Image shot1").onFirst().performClick()
        waitFor("Close")
        // System back must close the full-size view and leave the session screen, with its Send
        // button, in place.
        rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }
        rule.waitUntil(5_000) { !shown("Close") }
        rule.onNodeWithText("Send").assertExists()
    }

    @Test
    fun memoryNoteOpensAndCloses() {
        openSession()
        reveal("Remembered in prefs.md")
        // The note starts collapsed; one tap shows its body and a second tap hides it.
        check(!shown("Tabs, not spaces."))
        rule.onNodeWithText("Remembered in prefs.md", substring = true).performClick()
        waitFor("Tabs, not spaces.")
        rule.onNodeWithText("Remembered in prefs.md", substring = true).performClick()
        rule.waitUntil(5_000) { !shown("Tabs, not spaces.") }
    }
}
