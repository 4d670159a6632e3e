/*
 * Exercises the Import, Models and Setups tabs against the two machines from machines(). Before
 * the backend is seeded, m1 also gets a conversation file. Each test clicks a tab, waits for the
 * backend data to render, acts on it, and then confirms the change through backend.call. The
 * setups test relies on the on-screen order of the Rename, Rediscover and Remove buttons, which
 * follows the order of the setups in the list.
 */
package com.example.aiapp

import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import java.io.File
import java.nio.file.Files
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TabsTest {
    private val root = Files.createTempDirectory("tabs").toFile()
    private val setups = machines(root).also {
        // Only m1 gets a conversations folder. The test expects the file's first line, Old talk,
        // to appear in the import list.
        File(root, "m1/conversations").apply { mkdirs() }.resolve("c1.jsonl").writeText("Old talk\n{}\n")
    }

    @get:Rule(order = 0)
    val backend = BackendRule(state("setups" to setups))

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<MainActivity>()

    /**
     * Waits until every text's presence, matched as a substring, equals present. With present set
     * to false this waits for the texts to disappear.
     */
    private fun waitFor(vararg texts: String, present: Boolean = true) = rule.waitUntil(10_000) {
        texts.all { rule.onAllNodes(hasText(it, substring = true)).fetchSemanticsNodes().isNotEmpty() == present }
    }

    @Test
    fun import() {
        rule.onNodeWithText("Import").performClick()
        // The empty message is expected alongside the conversation; m2 has no conversations
        // folder.
        waitFor("Old talk", "Nothing to import.")
        // The permission mode is picked before the conversation is clicked, and it is then
        // recorded on the import.
        rule.onNodeWithText("plan").performClick()
        rule.onNodeWithText("Old talk").performClick()
        // The import form closing is the sign that the import went through.
        waitFor("Permission mode", present = false)
        rule.onNodeWithText("Old talk").assertExists()
        rule.onNodeWithContentDescription("Back").performClick()
        waitFor("AI Sessions", "Old talk")
        val s = JSONArray(backend.call("GET", "/sessions")).getJSONObject(0)
        // Checks the imported flag and the permission mode together as one joined string.
        assertEquals("true plan", "${s["imported"]} ${s["permissionMode"]}")
    }

    @Test
    fun models() {
        rule.onNodeWithText("Models").performClick()
        // m1 has no modelsDir, so the empty message appears, while m2 lists both of its files.
        waitFor("No models folder.", "a.gguf", "b.gguf")
    }

    @Test
    fun setupsRenameRediscoverAddWithTestThenRemove() {
        rule.onNodeWithText("Setups").performClick()
        waitFor("gpu box")
        // The first Rename button belongs to the first setup, which GET /setups later returns at
        // index 0.
        rule.onAllNodesWithText("Rename")[0].performClick()
        rule.onNodeWithText("Name").performTextReplacement("mac studio")
        // The dialog's confirm button shares the text Rename, so the match is limited to a
        // clickable node inside the dialog.
        rule.onNode(hasText("Rename") and hasClickAction() and hasAnyAncestor(isDialog())).performClick()
        waitFor("mac studio")
        assertEquals("mac studio", JSONArray(backend.call("GET", "/setups")).getJSONObject(0).getString("name"))
        // Index 1 is the second machine's Rediscover button.
        rule.onAllNodesWithText("Rediscover")[1].performScrollTo().performClick()
        waitFor("llama, claude")

        rule.onNodeWithText("Add machine").performClick()
        rule.onNodeWithText("Name").performTextInput("box")
        val address = rule.onNodeWithText("user@host[:port]")
        // The .invalid top-level domain is reserved and never resolves, so the Test button reports
        // a resolve failure.
        address.performTextInput("me@nohost.invalid")
        rule.onNodeWithText("Test").performClick()
        waitFor("could not resolve nohost.invalid")
        // An address with no host is rejected by the backend with a 400 when Add is pressed.
        address.performTextReplacement("me@")
        rule.onNodeWithText("Add").performClick()
        waitFor("HTTP 400: address has no host")

        address.performTextReplacement("me@127.0.0.1:22")
        rule.onNodeWithText("Folder for models (optional)").performTextInput(File(root, "m2/models").path)
        rule.onNodeWithText("Test").performClick()
        waitFor("Found llama, claude")
        rule.onNodeWithText("Add").performClick()
        // The dialog closes only after a successful add, and the new machine is then listed by its
        // address.
        waitFor("Add a machine", present = false)
        waitFor("127.0.0.1:22")

        // Index 2 is the machine added above, the third in the list.
        rule.onAllNodesWithText("Remove")[2].performScrollTo().performClick()
        rule.onNodeWithText("The machine is left alone", substring = true).assertExists()
        // Matches the confirm button inside the dialog rather than a list item's Remove button.
        rule.onNode(hasText("Remove") and hasAnyAncestor(isDialog())).performClick()
        waitFor("127.0.0.1:22", present = false)
        assertEquals(2, JSONArray(backend.call("GET", "/setups")).length())
    }
}
