package com.example.aiapp

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.example.wgapplink.ServerSettings

@Composable
fun SpawnScreen(settings: ServerSettings, onSpawned: (SessionSummary) -> Unit, onBack: () -> Unit) {
    Text("Spawn")
}
