/*
 * Holds the inputs for one spawnSession call that imports the held importable; setup, provider and
 * import are fixed at construction.
 */
package com.example.aiapp

import androidx.compose.runtime.MutableState
import com.example.wgapplink.ServerSettings
import kotlinx.coroutines.CoroutineScope

/** Spawns a session that imports the given target. */
internal class ImportAndOpenSpawned(
    private val settings: ServerSettings,
    private val setup: Setup,
    private val provider: Provider,
    private val importable: Importable,
    private val permissionMode: MutableState<String>,
) {
    /**
     * permissionMode is read on each call, so later changes apply; the provider is passed by name
     * and cwd is always empty.
     */
    suspend fun invoke(scope: CoroutineScope): SessionSummary = spawnSession(
        settings = settings,
        setupId = setup.id,
        providerId = provider.name,
        cwd = "",
        permissionMode = permissionMode.value,
        importId = importable.id,
    )
}
