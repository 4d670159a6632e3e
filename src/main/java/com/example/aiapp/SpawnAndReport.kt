/*
 * Spawns a session from form state held in MutableStates, doing the network calls on the IO
 * dispatcher. The provider flags choose which fields go out. Success hands the summary to
 * onSpawned, while an ApiException writes its message to spawnError and clears busy.
 */
package com.example.aiapp

import androidx.compose.runtime.MutableState
import com.example.wgapplink.ServerSettings
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun spawnAndReport(
    settings: ServerSettings,
    setup: Setup,
    chosen: Provider,
    isClaude: Boolean,
    isLlama: Boolean,
    title: MutableState<String>,
    modelKey: MutableState<String>,
    model: MutableState<String>,
    cwd: MutableState<String>,
    permissionMode: MutableState<String>,
    effort: MutableState<String>,
    contextSize: MutableState<String>,
    temperature: MutableState<String>,
    busy: MutableState<Boolean>,
    spawnError: MutableState<String?>,
    onSpawned: (SessionSummary) -> Unit
) {
    try {
        val summary = withContext(Dispatchers.IO) {
            if (isClaude) {
                // runCatching swallows any failure here, so the spawn still runs and sends the
                // same effort value.
                runCatching { setDefaultEffort(settings, effort.value) }
            }
            // With neither flag set, model, cwd, permissionMode and effort are all null; if both
            // are set, model takes modelKey.
            spawnSession(
                settings = settings,
                setupId = setup.id,
                providerId = chosen.name,
                title = title.value.trim(),
                // Llama sessions pick a model by key; Claude takes the typed model name.
                model = if (isLlama) modelKey.value else if (isClaude) model.value.trim() else null,
                cwd = if (isClaude) cwd.value.trim() else null,
                permissionMode = if (isClaude) permissionMode.value else null,
                effort = if (isClaude) effort.value else null,
                params = buildMap {
                    if (isLlama) {
                        // Blank inputs are left out of params, and a value such as " 4096 " is
                        // sent trimmed as "4096".
                        contextSize.value.trim()
                            .takeIf { it.isNotEmpty() }
                            ?.let { put("contextSize", it) }
                        temperature.value.trim()
                            .takeIf { it.isNotEmpty() }
                            ?.let { put("temperature", it) }
                    }
                }
            )
        }
        onSpawned(summary)
    } catch (e: ApiException) {
        // Only ApiException is caught; any other exception propagates to the caller.
        spawnError.value = e.message
        busy.value = false
    }
}
