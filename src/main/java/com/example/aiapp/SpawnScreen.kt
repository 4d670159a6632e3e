/*
 * Lists each loaded setup with its providers as chips, shows a form for the chosen provider, and
 * launches a spawn from it. The form fields are separate remembered states that live beside the
 * choice. Spawn hands all of those states to spawnAndReport in a coroutine, so it reads their
 * current values and can write busy and spawnError back. rememberLoadState runs a suspending
 * loader on the IO dispatcher once per key, and LoadedView renders its result. Choices, Field,
 * TabColumn and Dim are small building blocks for these screens.
 */
package com.example.aiapp

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.example.wgapplink.ServerSettings
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The first entry is the mode the form starts with.
 */
internal val PERMISSION_MODES = listOf("default", "acceptEdits", "plan", "bypassPermissions")
private val EFFORTS = listOf("low", "medium", "high")

/** The machines and their providers; the chosen provider's form, and Spawn. */
@Composable
fun SpawnScreen(settings: ServerSettings, onSpawned: (SessionSummary) -> Unit, onBack: () -> Unit) {
    // Coroutines launched here are cancelled when the screen leaves the composition.
    val scope = rememberCoroutineScope()
    // Null hides the whole form; a value pairs a provider with the setup it was picked under.
    var chosen by remember { mutableStateOf<Pair<Setup, Provider>?>(null) }
    // These states are remembered apart from chosen, so picking another provider keeps what was
    // already typed.
    val title = remember { mutableStateOf("") }
    val modelKey = remember { mutableStateOf("") }
    val model = remember { mutableStateOf("") }
    val cwd = remember { mutableStateOf("") }
    val permissionMode = remember { mutableStateOf(PERMISSION_MODES[0]) }
    // This holds "medium" until the backend's default effort, if any, replaces it once the setups
    // load.
    val effort = remember { mutableStateOf("medium") }
    val contextSize = remember { mutableStateOf("") }
    val temperature = remember { mutableStateOf("") }
    // busy disables Spawn while a request is in flight, and spawnError is shown above the button;
    // spawnAndReport receives both.
    val busy = remember { mutableStateOf(false) }
    val spawnError = remember { mutableStateOf<String?>(null) }
    TabColumn {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("New session", style = MaterialTheme.typography.headlineSmall, modifier = Modifier.weight(1f))
            TextButton(onClick = onBack) { Text("Back") }
        }
        // The backend's default effort fills the effort once, when the machines load.
        LoadedView(settings, { fetchSetups(settings).also { loadDefaultEffort(settings)?.let { effort.value = it } } }) { setups ->
            setups.forEach { setup ->
                Text(setup.name, style = MaterialTheme.typography.titleMedium)
                // takeIf marks a chip only under the setup it was chosen in, so an equal provider
                // listed under another setup stays unmarked.
                Choices(setup.providers, chosen?.takeIf { it.first == setup }?.second, { it.name }) { chosen = setup to it }
            }
        }
        // The delegated var cannot be smart-cast, so it is copied to a local before the null check
        // and destructuring.
        val current = chosen
        if (current != null) {
            val (setup, provider) = current
            // The provider's name picks the extra fields; any provider named neither "claude" nor
            // "llama" gets only Title.
            val isClaude = provider.name == "claude"
            val isLlama = provider.name == "llama"
            Field(title) { Text("Title") }
            if (isClaude) {
                Field(model) { Text("Model") }
                Field(cwd) { Text("Working folder") }
                Text("Permission mode")
                Choices(PERMISSION_MODES, permissionMode.value) { permissionMode.value = it }
                Text("Effort")
                Choices(EFFORTS, effort.value) { effort.value = it }
            }
            if (isLlama) {
                Text("Model")
                // Keyed on the setup id, so choosing another setup reloads its models. A modelKey
                // that is not in the new list leaves no chip marked.
                LoadedView(setup.id, { loadSetupModels(settings, setup.id) }) { models ->
                    Choices(models, models.find { it.key == modelKey.value }, { it.name }) { modelKey.value = it.key }
                }
                Field(contextSize) { Text("Context size") }
                Field(temperature) { Text("Temperature") }
            }
            spawnError.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            // Spawn is disabled while busy, so a second tap cannot start another spawn, and the
            // previous error is cleared before each attempt.
            Button(enabled = !busy.value, onClick = {
                busy.value = true
                spawnError.value = null
                scope.launch {
                    // The MutableState objects themselves are passed rather than their values.
                    spawnAndReport(
                        settings, setup, provider, isClaude, isLlama, title, modelKey, model, cwd, permissionMode,
                        effort, contextSize, temperature, busy, spawnError, onSpawned,
                    )
                }
            }) { Text("Spawn") }
        }
    }
}

/** Runs [load] off the main thread on each new [key]: loading, its failure, or its value. */
@Composable
internal fun <T> rememberLoadState(key: Any?, load: suspend () -> T): LoadState<T> {
    // Survives recomposition; only the effect below replaces it.
    var state by remember { mutableStateOf<LoadState<T>>(LoadState.Loading) }
    // A new key cancels the running load and starts another.
    LaunchedEffect(key) {
        // Going back to Loading first means the value for an old key is never shown as the new
        // key's result.
        state = LoadState.Loading
        state = try {
            // The loader runs on the IO dispatcher; only its result is written back to state.
            LoadState.Loaded(withContext(Dispatchers.IO) { load() })
        } catch (e: ApiException) {
            LoadState.failed(e)
        }
    }
    return state
}

/** Loads as [rememberLoadState] does; shows a spinner, the failure, or [content]. */
@Composable
internal fun <T> LoadedView(key: Any, load: suspend () -> T, content: @Composable (T) -> Unit) {
    // One of three outcomes is shown: a spinner while loading, the error message in red, or the
    // caller's content with the value.
    when (val shown = rememberLoadState(key, load)) {
        is LoadState.Loading -> CircularProgressIndicator()
        is LoadState.Error -> Text(shown.message, color = MaterialTheme.colorScheme.error)
        is LoadState.Loaded -> content(shown.value)
    }
}

/** One chip per option, [selected] marked. */
@Composable
internal fun <T> Choices(options: List<T>, selected: T?, label: (T) -> String = { it.toString() }, onSelect: (T) -> Unit) {
    FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // A chip is marked when its option equals selected, so data classes and strings match by
        // value.
        options.forEach { FilterChip(selected = it == selected, onClick = { onSelect(it) }, label = { Text(label(it)) }) }
    }
}

/** A one-line text field editing [state]. */
@Composable
internal fun Field(state: MutableState<String>, label: @Composable () -> Unit) {
    // Every keystroke writes straight into state, and the field keeps to one line at the full
    // width.
    OutlinedTextField(state.value, { state.value = it }, label = label, singleLine = true, modifier = Modifier.fillMaxWidth())
}

/** A screen's scrolling column. */
@Composable
internal fun TabColumn(content: @Composable ColumnScope.() -> Unit) {
    // Padding comes after verticalScroll, so the padding scrolls together with the content.
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        content = content,
    )
}

/**
 * Secondary text: small, in the surface-variant colour.
 */
@Composable
internal fun Dim(text: String) {
    Text(text, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
}
