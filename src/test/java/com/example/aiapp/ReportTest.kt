package com.example.aiapp

import android.content.ClipboardManager
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.example.wgapplink.ServerSettings
import java.io.File
import java.io.RandomAccessFile
import org.json.JSONArray
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ReportTest {
    @get:Rule(order = 0)
    val backend = BackendRule(
        state(
            "sessions" to JSONArray().put(session("s1", "Fix the parser")).put(session("s2", "Old work")),
            "events" to org.json.JSONObject().put("s1", JSONArray().put(event("userMessage", "text" to "hello there"))),
        ),
    )

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<MainActivity>()

    /**
     * This is a getter, not a stored value, because rule.activity and backend.address exist only
     * after both rules have run.
     */
    private val cache get() = cacheRoot(rule.activity, ServerSettings(backend.address))

    private fun waitFor(text: String, timeout: Long = 10_000) =
        rule.waitUntil(timeout) { rule.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Returns an empty string while nothing has been copied, so waits can poll it.
     */
    private fun clipboard(): String =
        rule.activity.getSystemService(ClipboardManager::class.java)!!.primaryClip?.getItemAt(0)?.text?.toString().orEmpty()

    private fun openSession() {
        waitFor("Fix the parser")
        rule.onNodeWithText("Fix the parser").performClick()
        waitFor("hello there")
    }

    private fun menu(item: String) {
        rule.onNodeWithContentDescription("Session actions").performClick()
        rule.onNodeWithText(item).performClick()
    }

    @Test
    fun renderReportIsCopiedWithTheLastCrash() {
        // A crash file written before the session opens must appear, indented, under "last crash:"
        // in the report.
        File(rule.activity.filesDir, "last-crash.txt").writeText("boom at parse()")
        openSession()
        // Robolectric draws no frames: draw the window once, as a device's frame would.
        rule.runOnUiThread { rule.activity.window.decorView.run { draw(Canvas(Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888))) } }
        menu("Copy render report")
        // The copy may land after the tap returns, so the clipboard is polled.
        rule.waitUntil(5_000) { clipboard().isNotEmpty() }
        val report = clipboard()
        listOf("ai-app render report", "last crash:", "  boom at parse()", "transcript:", "  on screen:", "UserMsg", "frames:", "work since this was last copied:",
            "  measure: the whole transcript:", "  place: the whole transcript:", "  draw: the whole transcript:")
            .forEach { assertTrue("$it in\n$report", it in report) }
        // A plain report must not carry the benchmark's lines.
        assertFalse("bench:" in report)
    }

    @Test
    fun benchmarkCopiesTheReportWithItsBenchLines() {
        openSession()
        menu("Run benchmark")
        // The benchmark can take minutes, hence the long wait, and its report adds bench and
        // per-phase lines.
        rule.waitUntil(300_000) { "bench:" in clipboard() }
        assertTrue("per phase:" in clipboard())
    }

    @Test
    fun settingsClearTheWholeStore() {
        // s2 is not open, so finding the root gone shows that clearing removes the whole store and
        // not only the current session's entry.
        File(cache, "s2").mkdirs()
        File(cache, "s2/events").writeText("{}")
        waitFor("Fix the parser")
        rule.onNodeWithContentDescription("Settings").performClick()
        rule.onNodeWithText("Clear transcript cache").performClick()
        waitFor("Transcript cache cleared")
        assertFalse(cache.exists())
    }

    @Test
    fun openingASessionKeepsTheStoreUnderBudget() {
        waitFor("Fix the parser")
        val old = File(cache, "s2").apply { mkdirs() }
        // A sparse file of 300,000,000 bytes, dated one day back, makes s2's entry large and old.
        // Opening s1 is expected to evict s2 and keep s1's own entry.
        RandomAccessFile(File(old, "events"), "rw").use { it.setLength(300_000_000L) }
        old.setLastModified(System.currentTimeMillis() - 86_400_000L)
        openSession()
        rule.waitUntil(10_000) { !old.exists() }
        assertTrue(File(cache, "s1").exists())
    }
}
