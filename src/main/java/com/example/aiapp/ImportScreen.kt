package com.example.aiapp

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.example.wgapplink.ServerSettings

@Composable
fun ImportScreen(settings: ServerSettings, reloadToken: Int, onImported: (SessionSummary) -> Unit) {
    Text("Import")
}

@Composable
fun ModelsScreen(settings: ServerSettings, reloadToken: Int) {
    Text("Models")
}
