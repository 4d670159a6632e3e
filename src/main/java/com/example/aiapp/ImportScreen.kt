/*
 * Holds two tabs that load the machines' setups and show something for each. ImportScreen lists,
 * per setup, the conversations it could import. A tap runs an import action off the main thread
 * and hands the new session to onImported, or shows the ApiException message. ModelsScreen lists
 * each setup's model files with their sizes; a setup with no models folder gets no model load.
 */
package com.example.aiapp

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.example.wgapplink.ServerSettings
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** The conversations each machine holds; choosing one spawns a session that imports it. */
@Composable
fun ImportScreen(settings: ServerSettings, reloadToken: Int, onImported: (SessionSummary) -> Unit) {
    // Import jobs run in this scope, so they belong to this screen's composition.
    val scope = rememberCoroutineScope()
    // The state object itself, not its value, is handed to every import action; it starts at the
    // first mode.
    val permissionMode = remember { mutableStateOf(PERMISSION_MODES[0]) }
    // While an import runs, every card is disabled, so only one import runs at a time.
    var importing by remember { mutableStateOf(false) }
    // Holds the last import's error; cleared when the next import starts.
    var importError by remember { mutableStateOf<String?>(null) }
    TabColumn {
        Text("Permission mode")
        Choices(PERMISSION_MODES, permissionMode.value) { permissionMode.value = it }
        importError?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        // One load fetches the setups and then the importables, and both come back as a pair that
        // is destructured below.
        LoadedView(reloadToken, { fetchSetups(settings) to fetchImportables(settings) }) { (setups, importables) ->
            setups.forEach { setup ->
                Text(setup.name, style = MaterialTheme.typography.titleMedium)
                // Only importables whose setupId matches a listed setup are shown.
                val own = importables.filter { it.setupId == setup.id }
                // A setup with nothing of its own still gets its heading, followed by this line.
                if (own.isEmpty()) Dim("Nothing to import.")
                // One card for each importable of this setup, in the backend's order.
                own.forEach { importable ->
                    val action = ImportAndOpenSpawned(settings, setup, Provider(importable.provider), importable, permissionMode)
                    OutlinedCard(onClick = {
                        importing = true
                        importError = null
                        scope.launch {
                            // The try covers only the import itself.
                            try {
                                // The action runs on the IO dispatcher. onImported then gets the
                                // new session after withContext returns.
                                onImported(withContext(Dispatchers.IO) { action.invoke(this) })
                            } catch (e: ApiException) {
                                // The message is shown above the list.
                                importError = e.message
                            }
                            // Cleared after success and after a caught failure alike, which
                            // enables the cards again.
                            importing = false
                        }
                    }, enabled = !importing, modifier = Modifier.fillMaxWidth()) {
                        // The card shows the title, with the working folder dimmed below it.
                        Column(Modifier.padding(12.dp)) {
                            Text(importable.title)
                            // Shows the working folder, which is "" when the backend sent none.
                            Dim(importable.cwd)
                        }
                    }
                }
            }
        }
    }
}

/** Each machine's model files, from its models folder. */
@Composable
fun ModelsScreen(settings: ServerSettings, reloadToken: Int) {
    // Loads the setup list and then each setup's models.
    TabColumn {
        // reloadToken goes to this outer load and to each inner one.
        LoadedView(reloadToken, { fetchSetups(settings) }) { setups ->
            setups.forEach { setup ->
                Text(setup.name, style = MaterialTheme.typography.titleMedium)
                // A setup with no models folder shows a note and loads no models.
                if (setup.modelsDir == null) {
                    Dim("No models folder.")
                } else {
                    // Each setup with a folder gets its own load inside the outer one.
                    LoadedView(reloadToken, { loadSetupModels(settings, setup.id) }) { models ->
                        if (models.isEmpty()) Dim("No model files in ${setup.modelsDir}.")
                        // Sizes are shown in decimal gigabytes with one decimal place; for example
                        // 4,370,000,000 bytes shows as "4.4 GB".
                        models.forEach { Text("${it.name}  ${"%.1f".format(it.size / 1e9)} GB") }
                    }
                }
            }
        }
    }
}
