package com.example.aiapp

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.os.Handler
import android.os.HandlerThread
import android.view.Window
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.ui.platform.LocalContext

private const val CAP = 20_000

/** Registers a frame-metrics listener for the composition lifetime. */
@Composable
fun RecordFrames() {
    val hostWindow = LocalContext.current.activity()?.window
    // Keyed on the window, so a new window tears down the old listener and thread and registers
    // afresh.
    DisposableEffect(hostWindow) {
        val window = hostWindow ?: return@DisposableEffect onDispose { }
        // A dedicated thread delivers metrics callbacks, keeping them off the main thread.
        val thread = HandlerThread("frame-stats").apply { start() }
        val listener = Window.OnFrameMetricsAvailableListener { _, frameMetrics, _ ->
            FrameStats.add(frameMetrics!!)
        }
        window.addOnFrameMetricsAvailableListener(listener, Handler(thread.looper))
        onDispose {
            // The listener is removed before the thread quits, so no callback is posted to a
            // stopped looper.
            window.removeOnFrameMetricsAvailableListener(listener)
            thread.quitSafely()
        }
    }
}

fun Context.activity(): Activity? {
    var current: Context = this
    // Unwraps wrappers until an Activity is found; any non-wrapper base ends the walk with null.
    while (current is ContextWrapper) {
        if (current is Activity) return current
        current = current.baseContext
    }
    return null
}

/** Display refresh rate, or 60 if no display is reachable. */
fun Context.refreshHz(): Float =
    activity()?.windowManager?.defaultDisplay?.refreshRate ?: 60f
