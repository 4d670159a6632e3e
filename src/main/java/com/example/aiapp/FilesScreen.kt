package com.example.aiapp

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.example.wgapplink.ServerSettings

@Composable
fun FilesScreen(settings: ServerSettings, files: FilesTarget, onClose: () -> Unit) {
    Text("Files")
}
