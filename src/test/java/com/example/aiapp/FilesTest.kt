package com.example.aiapp

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import java.io.File
import kotlin.io.path.createTempDirectory
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FilesTest {
    /**
     * A fresh tree for each test instance holds a text file, a folder with one file, and an empty
     * folder "old" that one test deletes after it has been listed.
     */
    private val root = createTempDirectory("files").toFile().apply {
        File(this, "readme.txt").writeText("hello files")
        File(this, "src").mkdir()
        File(this, "src/Main.kt").writeText("fun main() {}")
        File(this, "old").mkdir()
    }

    /**
     * s2 and s3 are running with notify set, and s4 is running without it, so only s2 and s3 may
     * raise a waiting alert.
     */
    @get:Rule(order = 0)
    val backend = BackendRule(
        state(
            "sessions" to JSONArray().put(session("s1", "Fix the parser", "awaitingInput", "cwd" to root.path))
                .put(session("s2", "Watch me", "running", "notify" to true))
                .put(session("s3", "Also me", "running", "notify" to true))
                .put(session("s4", "Quiet one", "running")),
        ),
    )

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<MainActivity>()

    private fun shown(text: String, substring: Boolean = false) =
        rule.onAllNodes(hasText(text, substring)).fetchSemanticsNodes().isNotEmpty()

    /** Hands the running activity a new intent, as Android does; the scenario finds it by its first intent. */
    private fun deliver(intent: Intent) = rule.activityRule.scenario.onActivity {
        val first = it.intent
        // onNewIntent is protected on Activity, so it is reached by reflection with isAccessible
        // set.
        Activity::class.java.getDeclaredMethod("onNewIntent", Intent::class.java).apply { isAccessible = true }.invoke(it, intent)
        it.intent = first
    }

    private fun openRequest(id: String) = Intent(rule.activity, MainActivity::class.java).putExtra(MainActivity.EXTRA_SESSION_ID, id)

    private fun turnWaiting(id: String) =
        backend.call("POST", "/stub/sessions/$id/events", JSONObject().put("status", "awaitingInput"))

    /** Taps [text], then waits until [then] shows. */
    private fun tap(text: String, then: String) {
        rule.onNodeWithText(text).performClick()
        // The match is on a substring, because the awaited text can be part of a longer line, such
        // as an error message.
        rule.waitUntil(10_000) { shown(then, substring = true) }
    }

    @Test
    fun filesOpenAtTheSessionFolderOverTheSession() {
        rule.waitUntil(10_000) { shown("Fix the parser") }
        rule.onNodeWithText("Fix the parser").performClick()
        rule.waitUntil(10_000) { rule.onAllNodes(hasContentDescription("Files")).fetchSemanticsNodes().isNotEmpty() }
        rule.onNode(hasSetTextAction()).performTextInput("a draft")
        rule.onNodeWithContentDescription("Files").performClick()
        rule.waitUntil(10_000) { shown("readme.txt") }
        // The browser opens at s1's cwd and shows that path as its heading.
        rule.onNodeWithText(root.path).assertExists()
        tap("readme.txt", "hello files")
        tap("Up", "src/")
        tap("src/", "Main.kt")
        tap("Up", "old/")
        // The folder is deleted after it was listed, so the tap reaches a missing path, and the
        // browser is expected to show the system's error text instead of a listing.
        File(root, "old").delete()
        tap("old/", "No such file or directory")
        rule.onNodeWithText("Close").performClick()
        // With no Up button left, the browser is closed, and the draft typed before opening it
        // must still be in the composer.
        rule.onNodeWithText("Up").assertDoesNotExist()
        rule.onNodeWithText("a draft").assertExists()
    }

    @Test
    fun sharedFileGoesWithTheNextMessage() {
        rule.waitUntil(10_000) { shown("Fix the parser") }
        val file = File(createTempDirectory("share").toFile(), "notes.txt").apply { writeText("shared words") }
        // A share-sheet style ACTION_SEND carries a file Uri, and the list announces the share
        // before any session is chosen.
        deliver(Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file)))
        rule.waitUntil(10_000) { shown("Shared \"notes.txt\"", substring = true) }
        // Opening a session attaches the shared file. Sending copies it into that session's cwd
        // under attachments/, and the Attached line clears once the message goes.
        tap("Fix the parser", "Attached: notes.txt")
        rule.onNode(hasSetTextAction()).performTextInput("see this")
        rule.onNodeWithText("Send").performClick()
        rule.waitUntil(10_000) { !shown("Attached: notes.txt") }
        assertEquals("shared words", File(root, "attachments/notes.txt").readText())

        rule.onNodeWithContentDescription("Back").performClick()
        rule.waitUntil(10_000) { shown("Watch me") }
        // The share goes with one message only, so the banner is gone once back on the list.
        rule.onNodeWithText("Shared \"notes.txt\"", substring = true).assertDoesNotExist()
    }

    @Test
    fun alertOverAnyScreenOpensTheWaitingSession() {
        rule.waitUntil(10_000) { shown("Watch me") }
        rule.onNodeWithContentDescription("Settings").performClick()
        turnWaiting("s2")
        // Both sessions turn waiting while Settings is open. The alert must show over that screen,
        // and only for s2, which has notify set.
        turnWaiting("s4")
        rule.waitUntil(10_000) { shown("Watch me is waiting for you") }
        rule.onNodeWithText("Quiet one is waiting for you").assertDoesNotExist()
        rule.onNodeWithText("Dismiss").performClick()

        // A later poll shows the next one, and not the dismissed one again.
        turnWaiting("s3")
        rule.waitUntil(10_000) { shown("Also me is waiting for you") }
        rule.onNodeWithText("Watch me is waiting for you").assertDoesNotExist()
        tap("Open", "Also me")
    }

    @Test
    fun openRequestOpensTheSessionOrSaysWhyNot() {
        rule.waitUntil(10_000) { shown("Fix the parser") }
        rule.onNodeWithContentDescription("Settings").performClick()
        deliver(openRequest("s1"))
        rule.waitUntil(10_000) { shown("Fix the parser") }

        deliver(openRequest("later"))
        rule.waitUntil(10_000) { shown("Couldn't open session") }
        rule.onNodeWithText("HTTP 404: no session later").assertExists()
        backend.call("POST", "/stub/state", state("sessions" to JSONArray().put(session("later", "Came later"))))
        tap("Retry", "Came later")
        rule.onNodeWithText("Couldn't open session").assertDoesNotExist()

        deliver(openRequest("never"))
        rule.waitUntil(10_000) { shown("Couldn't open session") }
        // Dismiss drops the failed request and leaves the session that Retry opened on screen.
        rule.onNodeWithText("Dismiss").performClick()
        rule.onNodeWithText("Couldn't open session").assertDoesNotExist()
        rule.onNodeWithText("Came later").assertExists()
    }
}
