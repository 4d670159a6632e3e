package com.example.aiapp

import android.os.Build
import android.view.FrameMetrics
import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.os.Handler
import android.os.HandlerThread
import android.view.Window
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.ui.platform.LocalContext

/**
 * An in-app frame-timing histogram, recorded from frame metrics and reported as text lines.
 */
object FrameStats {
    /**
     * Parallel lists: index i in each is the same frame; all values are nanoseconds.
     */
    private val total = mutableListOf<Long>()
    private val waited = mutableListOf<Long>()
    private val input = mutableListOf<Long>()
    private val animation = mutableListOf<Long>()
    private val layout = mutableListOf<Long>()
    private val draw = mutableListOf<Long>()
    private val sync = mutableListOf<Long>()
    private val issue = mutableListOf<Long>()
    private val swap = mutableListOf<Long>()
    /**
     * Filled only on API 31 and up, so it can be empty while the others are not.
     */
    private val gpu = mutableListOf<Long>()
    /**
     * Start of the measured window; reset moves it.
     */
    private var since = System.currentTimeMillis()

    // The frame-index each phase began at, so one capture can be read phase by phase.
    private data class PhaseMark(val name: String, val startIndex: Int, val startMs: Long)
    private val phaseMarks = mutableListOf<PhaseMark>()

    /** Starts a named phase: the frames recorded after this call belong to it until the next. */
    @Synchronized fun markPhase(name: String) {
        // The phase's frames run from total.size now up to the next mark's startIndex; marks made
        // after the cap get empty slices.
        phaseMarks += PhaseMark(name, total.size, System.currentTimeMillis())
    }

    /** Called from the listener on every frame. The first frame of a window is skipped. */
    @Synchronized fun add(metrics: FrameMetrics) {
        if (metrics.getMetric(FrameMetrics.FIRST_DRAW_FRAME) == 1L) return // window-creation frame
        // Recording stops once 20000 frames are stored.
        if (total.size >= CAP) return
        fun v(key: Int) = metrics.getMetric(key)
        total += v(FrameMetrics.TOTAL_DURATION)
        waited += v(FrameMetrics.UNKNOWN_DELAY_DURATION) // on the queue not yet handled
        input += v(FrameMetrics.INPUT_HANDLING_DURATION) // dispatching input events
        animation += v(FrameMetrics.ANIMATION_DURATION) // running animators
        layout += v(FrameMetrics.LAYOUT_MEASURE_DURATION) // measure and layout passes
        draw += v(FrameMetrics.DRAW_DURATION) // recording the display list
        sync += v(FrameMetrics.SYNC_DURATION) // handing it to the render thread
        issue += v(FrameMetrics.COMMAND_ISSUE_DURATION) // GPU commands
        swap += v(FrameMetrics.SWAP_BUFFERS_DURATION) // swapping buffers
        if (Build.VERSION.SDK_INT >= 31) gpu += v(FrameMetrics.GPU_DURATION)
    }

    @Synchronized fun reset() {
        listOf(total, waited, input, animation, layout, draw, sync, issue, swap, gpu).forEach { it.clear() }
        // Marks hold indices into the cleared lists, so they must go too.
        phaseMarks.clear()
        since = System.currentTimeMillis()
    }

    /** The report, as lines of text. */
    @Synchronized fun lines(refreshHz: Float): List<String> {
        // This guard also keeps percent from dividing by zero.
        if (total.isEmpty()) {
            return listOf(
                "  no frames recorded -- scroll first, then press this",
            )
        }
        // Counted from the last reset, not from the first frame.
        val elapsed = (System.currentTimeMillis() - since) / 1000.0
        // At 60Hz the budget is 16.7ms, at 120Hz 8.3ms; a non-positive rate falls back to 16.7ms.
        val budgetMs = if (refreshHz > 0f) 1000.0 / refreshHz else 16.7
        // Only frames strictly over the budget count as late.
        val late = total.count { it / 1e6 > budgetMs }
        return buildList {
            add("  ${total.size} frames over ${"%.1f".format(elapsed)}s at ${"%.0f".format(refreshHz)}Hz (${"%.1f".format(budgetMs)}ms budget)")
            // The same limit as in add.
            val cap = if (total.size >= CAP) "  [capped]" else ""
            add("  late: $late (${percent(late, total.size)})$cap")
            add(phase("total ", total))
            add(phase("waited", waited))
            add(phase("input ", input))
            add(phase("anim  ", animation))
            add(phase("layout", layout))
            add(phase("draw  ", draw))
            add(phase("sync  ", sync))
            add(phase("issue ", issue))
            add(phase("swap  ", swap))
            if (gpu.isNotEmpty()) add(phase("gpu   ", gpu))
        }
    }

    /**
     * The report split at the phase marks, each phase stating its own duration.
     */
    @Synchronized fun phaseLines(refreshHz: Float): List<String> {
        if (phaseMarks.isEmpty()) return emptyList()
        val budgetMs = if (refreshHz > 0f) 1000.0 / refreshHz else 16.7
        return buildList {
            for ((i, mark) in phaseMarks.withIndex()) {
                val next = phaseMarks.getOrNull(i + 1)
                // The last phase runs to the newest frame and to now.
                val end = next?.startIndex ?: total.size
                val endMs = next?.startMs ?: System.currentTimeMillis()
                val slice = total.subList(mark.startIndex, end)
                val seconds = (endMs - mark.startMs) / 1000.0
                add("  ${mark.name}: ${slice.size} frames over ${"%.1f".format(seconds)}s")
                if (slice.isEmpty()) {
                    add("    no frames recorded in this phase")
                    continue
                }
                val late = slice.count { it / 1e6 > budgetMs }
                add("    late: $late (${percent(late, slice.size)})")
                add("    " + phase("total ", slice))
                // max() cannot throw here: empty slices were skipped above.
                add("    worst ${"%.1fms".format(slice.max() / 1e6)}")
            }
        }
    }

    // The summed draw phase and how many frames it spanned.
    @Synchronized fun drawPhase(): Pair<Long, Int> = draw.sum() to draw.size

    // One phase's p50/p90/p99.
    private fun phase(name: String, list: List<Long>): String =
        "  $name p50 ${at(list, 50)}  p90 ${at(list, 90)}  p99 ${at(list, 99)}"

    private fun at(list: List<Long>, pct: Int): String {
        if (list.isEmpty()) return "-"
        val sorted = list.sorted()
        // Floor index, no interpolation: with 10 frames, p50 reads index 4, and both p90 and p99
        // read index 8.
        return "%.1fms".format(sorted[(sorted.size - 1) * pct / 100] / 1e6)
    }

    private fun percent(part: Int, whole: Int): String = "%.1f%%".format(part * 100.0 / whole)
}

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
