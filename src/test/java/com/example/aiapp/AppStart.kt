package com.example.aiapp

import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onRoot
import java.io.File
import org.json.JSONObject
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The start command (see README): the stand-in with stubs/demo-state.json, its address stored as
 * the app's server, MainActivity under Robolectric, and what the main screen shows, printed.
 * Not a test: its name keeps it out of the test run.
 */
@RunWith(RobolectricTestRunner::class)
class AppStart {
    @get:Rule(order = 0)
    val backend = BackendRule(JSONObject(File("stubs/demo-state.json").readText()))

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun start() {
        rule.waitUntil(15_000) { rule.onAllNodes(hasText("your turn")).fetchSemanticsNodes().isNotEmpty() }
        println("---- the screen, against the stand-in at ${backend.address} ----")
        fun walk(node: SemanticsNode, depth: Int) {
            val text = node.config.getOrNull(SemanticsProperties.Text)?.joinToString(" ")
                ?: node.config.getOrNull(SemanticsProperties.ContentDescription)?.joinToString(" ")?.let { "[$it]" }
            val next = if (text != null) depth + 1 else depth
            if (text != null) println("  ".repeat(depth) + text)
            node.children.forEach { walk(it, next) }
        }
        walk(rule.onRoot().fetchSemanticsNode(), 0)
    }
}
