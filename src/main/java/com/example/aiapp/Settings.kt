package com.example.aiapp

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.example.wgapplink.ServerSettings
import java.io.File
import java.net.URI

private const val PREFS = "server"
private const val ADDRESS = "address"

/** The stored settings, or null when no server has been saved yet. */
fun loadServerSettings(context: Context): ServerSettings? =
    context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(ADDRESS, null)?.let { ServerSettings(it) }

fun saveServerSettings(context: Context, settings: ServerSettings) {
    context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(ADDRESS, settings.address).apply()
}

/** The transcript store's folder for one server. */
fun cacheRoot(context: Context, settings: ServerSettings): File =
    File(context.filesDir, "transcripts/" + settings.address.replace(Regex("[^A-Za-z0-9._-]"), "_"))

/** Why [address] can't be used, or null when it names a host (and a valid port, if any). */
internal fun addressProblem(address: String): String? {
    if (address.isBlank()) return "Enter the server's address."
    val uri = try {
        URI(ServerSettings(address).baseUrl)
    } catch (e: Exception) {
        return "Not an address: $address"
    }
    if (uri.host.isNullOrEmpty() || (uri.scheme != "http" && uri.scheme != "https")) return "Not an address: $address"
    return null
}

@Composable
fun SettingsScreen(current: ServerSettings?, onSaved: (ServerSettings) -> Unit, onBack: (() -> Unit)?) {
    val context = LocalContext.current
    var address by remember { mutableStateOf(current?.address.orEmpty()) }
    var problem by remember { mutableStateOf<String?>(null) }
    var cleared by remember { mutableStateOf(false) }
    Column(Modifier.fillMaxSize().padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Text("Server", style = MaterialTheme.typography.headlineSmall)
        OutlinedTextField(
            value = address,
            onValueChange = { address = it; problem = null },
            label = { Text("Server address") },
            placeholder = { Text("host:port") },
            singleLine = true,
            modifier = Modifier.fillMaxWidth(),
        )
        problem?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Button(onClick = {
                problem = addressProblem(address)
                if (problem == null) {
                    val saved = ServerSettings(address.trim())
                    saveServerSettings(context, saved)
                    onSaved(saved)
                }
            }) { Text("Save") }
            onBack?.let { TextButton(onClick = it) { Text("Back") } }
        }
        if (current != null) {
            TextButton(onClick = {
                TranscriptCache(cacheRoot(context, current)).purgeAll()
                cleared = true
            }) { Text(if (cleared) "Transcript cache cleared" else "Clear transcript cache") }
        }
    }
}
