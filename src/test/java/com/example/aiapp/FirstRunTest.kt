package com.example.aiapp

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import org.json.JSONArray
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FirstRunTest {
    @get:Rule(order = 0)
    val backend = BackendRule(state("sessions" to JSONArray().put(session("s1", "Fix the parser"))), storeAddress = false)

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun settingsFirstThenSessions() {
        rule.onNodeWithText("Server address").assertExists()
        rule.onNodeWithText("AI Sessions").assertDoesNotExist()
        rule.onNodeWithText("Save").performClick()
        // Saving an empty field gives a prompt, text with a space is refused as not an address,
        // and neither leaves the settings screen.
        rule.onNodeWithText("Enter the server's address.").assertExists()
        rule.onNodeWithText("Server address").performTextInput("bad host")
        rule.onNodeWithText("Save").performClick()
        rule.onNodeWithText("Not an address: bad host").assertExists()

        // The field now holds the rejected text, so it is found by that text and cleared before
        // the real address is typed.
        rule.onNodeWithText("bad host").performTextClearance()
        rule.onNodeWithText("Server address").performTextInput(backend.address)
        rule.onNodeWithText("Save").performClick()
        rule.waitUntil(10_000) { rule.onAllNodes(hasText("Fix the parser")).fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("AI Sessions").assertExists()

        rule.onNodeWithContentDescription("Settings").performClick()
        rule.onNodeWithText(backend.address).assertExists()
        rule.onNodeWithText("Back").performClick()
        rule.waitUntil(10_000) { rule.onAllNodes(hasText("Fix the parser")).fetchSemanticsNodes().isNotEmpty() }
    }
}
