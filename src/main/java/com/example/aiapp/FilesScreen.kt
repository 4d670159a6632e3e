/*
 * Shows a full-screen browser of one session's files over the session. It starts at the target's
 * path and changes path when the user taps a folder, a file or "Up". The listing is loaded from
 * fetchFiles for the current path; a loaded listing shows either a file's text or the folder's
 * entries. Back and the Close button both end the browser through onClose.
 */
package com.example.aiapp

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import com.example.wgapplink.ServerSettings
import java.io.File

/**
 * A browser of the session's folders on its machine, drawn over the session: opens at
 * [FilesTarget.path] (null: the session's working folder); folders open, a file shows its text.
 */
@Composable
fun FilesScreen(settings: ServerSettings, files: FilesTarget, onClose: () -> Unit) {
    // Starts at the target's path, which may be null. Every tap only replaces this value.
    var path by remember { mutableStateOf(files.path) }
    // The shown result comes from rememberLoadState, given the current path and a fetch for it.
    val state = rememberLoadState(path) { fetchFiles(settings, files.sessionId, path) }
    // System back closes the whole browser; it does not go up one folder.
    BackHandler(onBack = onClose)
    // null while the load is running or after it failed.
    val listing = (state as? LoadState.Loaded)?.value
    // A path that failed still offers its parent.
    val parent = listing?.parent ?: path?.let { File(it).parent }
    // pointerInput keeps taps from reaching the session underneath.
    Column(Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background).pointerInput(Unit) {}.padding(16.dp)) {
        // Header row: the path on the left, taking the free width, and Close on the right.
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Prefers the path the backend reports; before that it shows the requested one, or
            // nothing for null.
            Text(listing?.path ?: path.orEmpty(), Modifier.weight(1f), style = MaterialTheme.typography.titleSmall)
            TextButton(onClick = onClose) { Text("Close") }
        }
        // Up, the spinner, the error, the file text or the entries all sit in this one list.
        LazyColumn(Modifier.fillMaxWidth()) {
            // Shown in every state whenever a parent is known. For example, a failed
            // "/home/u/proj" still offers "/home/u", while "/" has no File parent, so no Up is
            // shown.
            if (parent != null) item { Entry("Up") { path = parent } }
            // Copied to a local so the smart casts in each branch hold.
            when (val shown = state) {
                is LoadState.Loading -> item { CircularProgressIndicator() }
                is LoadState.Error -> item { Text(shown.message, color = MaterialTheme.colorScheme.error) }
                is LoadState.Loaded -> {
                    // A non-null text means the path named a file, and its text replaces the entry
                    // list.
                    val text = shown.value.text
                    if (text != null) item {
                        // The horizontal scroll lets long lines run past the screen edge instead
                        // of wrapping.
                        Text(text, Modifier.horizontalScroll(rememberScrollState()), fontFamily = FontFamily.Monospace, style = MaterialTheme.typography.bodySmall)
                    } else items(shown.value.entries, key = { it.name }) { entry ->
                        Entry(if (entry.dir) entry.name + "/" else entry.name) { path = shown.value.path.trimEnd('/') + "/" + entry.name }
                    }
                }
            }
        }
    }
}

/**
 * One tappable row of the listing.
 */
@Composable
private fun Entry(label: String, onClick: () -> Unit) {
    // The whole row width takes the tap, with 12 dp of vertical padding.
    Text(label, Modifier.fillMaxWidth().clickable(onClick = onClick).padding(vertical = 12.dp))
}
