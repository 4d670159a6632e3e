package com.example.aiapp

import androidx.compose.runtime.Composable

@Composable
fun SessionAlerts(onOpen: (SessionOpenRequest) -> Unit) {
}
