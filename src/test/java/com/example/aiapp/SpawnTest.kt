/*
 * Drives the session spawn form under Robolectric against a backend seeded with the two machines
 * built by machines(), with the default effort set to high. Each test follows the same sequence:
 * it opens the provider picker through choose(), fills in the form, and finishes through spawn().
 * It then checks the result twice, once on screen and once by reading the session back from the
 * backend with GET /sessions.
 */
package com.example.aiapp

import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import java.io.File
import java.nio.file.Files
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Two machines in folders under [root]: m1 "laptop" offering claude, m2 "gpu box" offering llama with a.gguf and b.gguf. */
fun machines(root: File): JSONArray {
    // Each machine gets its own folder named after its id under root, the address me@localhost and
    // a single provider.
    fun setup(id: String, name: String, provider: String) = JSONObject().put("id", id).put("name", name)
        .put("address", "me@localhost").put("root", File(root, id).apply { mkdirs() }.path)
        .put("providers", JSONArray().put(JSONObject().put("name", provider)))
    // Only m2 gets a models folder. Each file holds its own name as text, so neither file is
    // empty.
    val models = File(root, "m2/models").apply { mkdirs() }
    listOf("a.gguf", "b.gguf").forEach { File(models, it).writeText(it) }
    return JSONArray().put(setup("m1", "laptop", "claude")).put(setup("m2", "gpu box", "llama").put("modelsDir", models.path))
}

/**
 * The backend rule has order 0 and the compose rule has order 1, so JUnit applies the backend as
 * the outer rule. The backend is therefore seeded before MainActivity launches.
 */
@RunWith(RobolectricTestRunner::class)
class SpawnTest {
    /**
     * JUnit builds a new instance for each test method, so each test gets its own temporary
     * folder.
     */
    private val root = Files.createTempDirectory("spawn").toFile()

    @get:Rule(order = 0)
    val backend = BackendRule(state("setups" to machines(root), "defaultEffort" to "high"))

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<MainActivity>()

    /**
     * Waits up to 10 seconds until every listed text matches at least one node, and fails on
     * timeout.
     */
    private fun waitFor(vararg texts: String) =
        rule.waitUntil(10_000) { texts.all { rule.onAllNodes(hasText(it)).fetchSemanticsNodes().isNotEmpty() } }

    /**
     * Scrolls the node into view before clicking, so fields below the visible part of the form can
     * still be reached.
     */
    private fun click(text: String) = rule.onNodeWithText(text).performScrollTo().performClick()

    private fun choose(provider: String) {
        rule.onNodeWithText("+").performClick()
        // Both machine names must be on screen before the provider is clicked.
        waitFor("laptop", "gpu box")
        click(provider)
    }

    /** Spawn opens the session; Back shows it in the list. The stand-in's copy of it is returned. */
    private fun spawn(title: String): JSONObject {
        click("Spawn")
        // The form counts as closed once no node with the text Spawn is left.
        rule.waitUntil(10_000) { rule.onAllNodes(hasText("Spawn")).fetchSemanticsNodes().isEmpty() }
        rule.onNodeWithText(title).assertExists()
        rule.onNodeWithContentDescription("Back").performClick()
        waitFor("AI Sessions", title)
        // Reads index 0, which works because no sessions are seeded and each test spawns exactly
        // one.
        return JSONArray(backend.call("GET", "/sessions")).getJSONObject(0)
    }

    @Test
    fun claude() {
        choose("claude")
        // The preselected effort comes from the seeded defaultEffort of high.
        rule.onNodeWithText("high").assertIsSelected()
        rule.onNodeWithText("Model").performTextInput("opus")
        click("plan")
        click("low")
        click("Spawn")
        // Spawning without a title makes the backend answer 400, and the form shows that message.
        waitFor("HTTP 400: a session needs a title")
        // After the failed spawn the model text and the effort choice must still be there.
        rule.onNodeWithText("opus").assertExists()
        rule.onNodeWithText("low").assertIsSelected()

        rule.onNodeWithText("Title").performTextInput("Fix the parser")
        val s = spawn("Fix the parser")
        // Joins model, permissionMode and effort into one string so a single comparison checks all
        // three.
        assertEquals("opus plan low", "${s["model"]} ${s["permissionMode"]} ${s["effort"]}")
        // The effort used for the spawn becomes the new default.
        assertEquals("low", JSONObject(backend.call("GET", "/defaultEffort"))["effort"])
    }

    @Test
    fun llama() {
        choose("llama")
        // The model list is filled from m2's modelsDir, so the test waits for b.gguf to appear.
        waitFor("b.gguf")
        click("b.gguf")
        rule.onNodeWithText("Title").performTextInput("Local chat")
        rule.onNodeWithText("Context size").performTextInput("4096")
        val s = spawn("Local chat")
        // The stored model is the full path of the chosen file, not just its name.
        assertEquals(File(root, "m2/models/b.gguf").path, s["model"])
    }
}
