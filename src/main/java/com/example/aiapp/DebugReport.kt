package com.example.aiapp

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context

import androidx.core.content.ContextCompat

import kotlin.ranges.coerceAtLeast

/**
 * Where the draw phase spent its time, per frame: the transcript's measure,
 * place and record, and everything else as the difference, not a measurement.
 */
internal fun drawAccounting(drawNanos: Long, frames: Int): List<String> {
    // Zero frames would divide by zero in the per-frame figures, and zero draw time leaves no
    // share to split, so an empty list means the report prints no accounting section.
    if (frames == 0 || drawNanos == 0L) return emptyList()
    val measure = DebugStats.nanosOf("measure: the whole transcript")
    val place = DebugStats.nanosOf("place: the whole transcript")
    val record = DebugStats.nanosOf("draw: the whole transcript")
    val transcript = measure + place + record
    // Clamped so "everything else" never shows as negative when the three transcript timings add
    // up to more than the draw total.
    val elsewhere = (drawNanos - transcript).coerceAtLeast(0)

    // Nanoseconds to milliseconds per frame: 33_000_000 ns over 10 frames gives "3.30".
    fun per(nanos: Long) = "%.2f".format(nanos / 1_000_000.0 / frames)
    return listOf(
        "  draw phase ${per(drawNanos)}ms per frame, of which:",
        "    the transcript: ${per(transcript)}ms (measure ${per(measure)}, place ${per(place)}, record ${per(record)})",
        "    everything else: ${per(elsewhere)}ms (${if (drawNanos == 0L) "n/a" else "${elsewhere * 100 / drawNanos}%"})",
    )
}

/**
 * The device report, as one copyable text: the device, the last crash if any,
 * the transcript, the frames, the draw accounting, the work recorded since the
 * last copy and any bench lines.
 */
internal fun debugReport(
    device: String,
    transcript: List<String>,
    frames: List<String>,
    accounting: List<String>,
    crash: String?,
    extra: List<String> = emptyList(),
    phaseFrames: List<String> = emptyList(),
): String =
    buildString {
        appendLine("ai-app render report")
        appendLine(device)
        appendLine()
        if (crash != null) {
            appendLine("last crash:")
            // trimEnd stops a trailing newline from adding an empty indented line; each crash line
            // gets a two-space indent.
            crash.trimEnd().lines().forEach { appendLine("  $it") }
            appendLine()
        }
        appendLine("transcript:")
        transcript.forEach { appendLine(it) }
        appendLine()
        if (phaseFrames.isNotEmpty()) {
            appendLine("per phase:")
            phaseFrames.forEach { appendLine(it) }
            appendLine()
        }
        appendLine("frames:")
        frames.forEach { appendLine(it) }
        appendLine()
        if (accounting.isNotEmpty()) {
            appendLine("where the draw phase went:")
            accounting.forEach { appendLine(it) }
            appendLine()
        }
        appendLine("work since this was last copied:")
        val breakdown = DebugStats.lines()
        if (breakdown.isEmpty()) {
            appendLine("  nothing recorded")
        } else {
            breakdown.forEach { appendLine(it) }
        }
        if (extra.isNotEmpty()) {
            // The blank separator goes in only when a bench section follows, so the report never
            // ends with an empty line.
            appendLine()
            appendLine("bench:")
            extra.forEach { appendLine(it) }
        }
    }

/** Puts the text onto the clipboard under [label]. */
internal fun Context.copyToClipboard(label: String, text: String) {
    // When the clipboard service is unavailable the text is dropped without any error.
    ContextCompat.getSystemService(this, ClipboardManager::class.java)
        ?.setPrimaryClip(ClipData.newPlainText(label, text))
}
