package com.example.aiapp

import androidx.compose.runtime.MutableState

/**
 * The setup dialog's "Test": runs the dialog's current SSH details through [onTest] and puts in
 * [tested] what it found, or the reason it couldn't reach it; [testing] is cleared afterwards.
 */
internal suspend fun runSshTest(
    onTest: suspend (SshDetails) -> List<Provider>,
    address: MutableState<String>,
    identity: MutableState<String>,
    attachmentsDir: MutableState<String>,
    modelsDir: MutableState<String>,
    tested: MutableState<String>,
    testing: MutableState<Boolean>,
) {
    // Any failure becomes text here instead of escaping; an empty list still counts as reached,
    // and a failure without a message falls back to a fixed reason.
    tested.value = runCatching {
        onTest(addSetupDialogDetails(address, identity, attachmentsDir, modelsDir))
    }.fold(
        onSuccess = { found ->
            if (found.isEmpty()) "Reached it, but found nothing it can run."
            else "Found " + found.joinToString(", ") { it.name }
        },
        onFailure = { it.message ?: "Couldn't reach it" },
    )
    // Always reached, because runCatching above absorbs every failure.
    testing.value = false
}
