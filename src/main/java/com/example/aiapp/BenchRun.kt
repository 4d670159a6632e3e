/*
 * Drives a scripted benchmark against a live list and composer. `run` resets the shared
 * `FrameStats` and `DebugStats` counters and starts battery sampling as a separate coroutine in
 * the caller's scope. It then awaits the fling, stream, type and keyboard phases one after
 * another, and each phase tags itself with `FrameStats.markPhase` before acting. Afterwards it
 * stops sampling, measures CPU time and peak RSS, and formats one line per measurement. The
 * keyboard helpers look up the window through `context.activity()` on every call and do nothing
 * when it yields null.
 */
package com.example.aiapp

import android.content.Context
import android.os.Process
import android.view.View
import androidx.compose.foundation.gestures.FlingBehavior
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.ui.focus.FocusRequester
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * The benchmark workload itself.
 *
 * Runs a phase-marked fling burst, the timed stream of fixture events,
 * a deterministic typing sequence and a keyboard show/hide cycle, then
 * returns the result lines.
 */
object BenchRun {
    /**
     * Applies to each direction, so one run performs 16 flings in total.
     */
    private const val FLING_COUNT = 8
    private const val FLING_VELOCITY_PX_S = 12000f
    private const val FLING_PAUSE_MS = 300L
    private const val TYPE_CHAR_DELAY_MS = 50L
    private const val KEYBOARD_CYCLES = 5
    private const val KEYBOARD_SHOW_WAIT_MS = 1000L
    private const val KEYBOARD_HIDE_WAIT_MS = 1000L
    /**
     * Bounds each `waitForSettle` call, so a list that keeps reporting scroll progress delays a
     * fling by at most 3 s.
     */
    private const val FLING_SETTLE_CAP_MS = 3000L
    private const val SWIPE_PX = 900f
    private const val SWIPE_MS = 200
    private const val SWIPE_PAUSE_MS = 500L
    private const val CYCLES = 6

    // Long multisyllabic words so the composer field wraps across several lines.
    const val TYPE_TEXT =
        "Benchmarking this transcript screen requires unusually long, multisyllabic words " +
            "so wrapping and reflow are properly exercised: internationalization, " +
            "counterproductiveness, disproportionately, incomprehensibility, " +
            "deinstitutionalization, uncharacteristically, overenthusiastically, " +
            "misunderstanding, straightforwardness, telecommunications, and " +
            "interdisciplinary collaboration all push a narrow composer field to wrap " +
            "across several lines while the transcript above is pushed upward by the " +
            "growing keyboard-adjacent box, which is exactly what a real reader typing a " +
            "long message sees happening now!!!"

    /**
     * At 20 events per second for 20 s, the stream phase pushes at most 400 events, 50 ms apart.
     */
    private const val STREAM_EVENTS_PER_SEC = 20
    private const val STREAM_SECONDS = 20

    /** Runs all phases; returns the result lines. */
    suspend fun run(
        context: Context,
        scope: CoroutineScope,
        listState: LazyListState,
        flingBehavior: FlingBehavior,
        composerFocus: FocusRequester,
        setComposerText: (String) -> Unit,
        view: View,
    ): List<String> {
        // Reset before any phase runs, so the counters reflect only this run.
        FrameStats.reset()
        DebugStats.reset()

        // Elapsed CPU time of the whole process in milliseconds, so the difference also includes
        // other threads, such as the battery sampler.
        val cpuStart = Process.getElapsedCpuTime()
        val battery = BatterySampler(context)
        // Launched in the caller's scope, so sampling runs alongside the phases, which suspend one
        // after another in this coroutine.
        val samplerJob = scope.launch {
            battery.sampleLoop()
        }

        val flingResult = runFlingPhase(listState, flingBehavior)
        val streamed = runStreamPhase()
        runTypePhase(listState, composerFocus, setComposerText, view)
        val keyboardResult = runKeyboardPhase(context, view)

        // `cancel` stops further sampling before `battery.finish()` builds its line; it does not
        // wait for the loop to finish.
        samplerJob.cancel()
        val cpuMs = Process.getElapsedCpuTime() - cpuStart
        val rssLine = peakRssLine()
        val batteryResult = battery.finish()

        return listOf(
            "  fling: $FLING_COUNT flings out + $FLING_COUNT back at " +
                "${FLING_VELOCITY_PX_S.toInt()}px/s, travel $flingResult",
            "  scroll: $CYCLES cycles (${CYCLES * 4} swipes, legacy tween), streamed $streamed/" +
                "${STREAM_EVENTS_PER_SEC * STREAM_SECONDS} fixture events",
            "  type: ${TYPE_TEXT.length} characters inserted then deleted, one per ${TYPE_CHAR_DELAY_MS}ms",
            keyboardResult,
            "  process CPU time over this run: ${cpuMs}ms",
            rssLine,
            batteryResult,
        )
    }

    /** Flings outward and back, recording the list position at each turn. */
    private suspend fun runFlingPhase(listState: LazyListState, flingBehavior: FlingBehavior): String {
        FrameStats.markPhase("fling")
        // Jumping to item 0 first gives every run the same starting position for `start`.
        listState.scrollToItem(0)
        val start = position(listState)
        repeat(FLING_COUNT) {
            // `performFling` needs the `ScrollScope` that `scroll` provides; `scroll` suspends
            // until the fling call returns, and `waitForSettle` then covers any remaining motion.
            listState.scroll {
                with(flingBehavior) { performFling(FLING_VELOCITY_PX_S) }
            }
            waitForSettle(listState)
            delay(FLING_PAUSE_MS)
        }
        val outward = position(listState)
        repeat(FLING_COUNT) {
            listState.scroll {
                // The negative velocity flings back toward the start, so comparing `end` with
                // `start` shows how far the list returned.
                with(flingBehavior) { performFling(-FLING_VELOCITY_PX_S) }
            }
            waitForSettle(listState)
            delay(FLING_PAUSE_MS)
        }
        return "start=$start outward=$outward end=${position(listState)}"
    }

    /**
     * Formats, for example, item 3 scrolled 120 px into view as "idx=3/off=120px".
     */
    private fun position(listState: LazyListState): String =
        "idx=" + listState.firstVisibleItemIndex + "/off=" + listState.firstVisibleItemScrollOffset + "px"

    /** Polls until the list stops scrolling, capped at [FLING_SETTLE_CAP_MS]. */
    private suspend fun waitForSettle(listState: LazyListState) {
        val start = System.currentTimeMillis()
        // Polls about once per 16 ms frame. It returns immediately if nothing is scrolling, and
        // after 3000 ms it returns even if scrolling continues.
        while (listState.isScrollInProgress && System.currentTimeMillis() - start < FLING_SETTLE_CAP_MS) {
            delay(16)
        }
    }

    /** Pushes fixture events at a fixed rate; returns how many were pushed. */
    private suspend fun runStreamPhase(): Int {
        FrameStats.markPhase("stream")
        var pushed = 0
        val total = STREAM_EVENTS_PER_SEC * STREAM_SECONDS
        // The loop stops early when the fixture runs out, so `pushed` can be below 400. The result
        // line reports it as `pushed/400`.
        while (pushed < total && BenchFixture.remainingStreamEvents() > 0) {
            BenchFixture.pushNextLiveEvent()
            pushed++
            delay(1000L / STREAM_EVENTS_PER_SEC)
        }
        // The final pause keeps frames from the last update inside the "stream" phase until the
        // next `markPhase`.
        delay(300L)
        return pushed
    }

    /** Types [TYPE_TEXT] one character at a time, then deletes it the same way. */
    private suspend fun runTypePhase(
        listState: LazyListState,
        composerFocus: FocusRequester,
        setComposerText: (String) -> Unit,
        view: View,
    ) {
        FrameStats.markPhase("type")
        listState.scrollToItem(0)
        // Focus is requested before showing the keyboard, and the 300 ms wait gives it time to
        // appear before typing begins.
        composerFocus.requestFocus()
        showIme(view.context, view)
        delay(300L)
        var text = ""
        for (ch in TYPE_TEXT) {
            // The full string is rebuilt and sent on every step. For a text of N characters this
            // makes 2N `setComposerText` calls, each followed by a 50 ms delay.
            text += ch
            setComposerText(text)
            delay(TYPE_CHAR_DELAY_MS)
        }
        delay(200L)
        while (text.isNotEmpty()) {
            text = text.dropLast(1)
            setComposerText(text)
            delay(TYPE_CHAR_DELAY_MS)
        }
    }

    /** Shows and hides the keyboard repeatedly, counting confirmed transitions. */
    private suspend fun runKeyboardPhase(context: Context, view: View): String {
        // Each cycle waits 1 s after showing and 1 s after hiding, so the phase lasts at least 10
        // s.
        FrameStats.markPhase("keyboard")
        var shown = 0
        var hidden = 0
        repeat(KEYBOARD_CYCLES) {
            showIme(context, view)
            delay(KEYBOARD_SHOW_WAIT_MS)
            // A show counts only if the root insets report the keyboard visible after the wait;
            // requests that were ignored are not counted.
            if (imeVisible(view)) shown++
            hideIme(context, view)
            delay(KEYBOARD_HIDE_WAIT_MS)
            if (!imeVisible(view)) hidden++
        }
        // With no confirmed show, the failure line is returned and the hidden count is dropped.
        if (shown == 0) {
            return "  keyboard: could not be shown ($KEYBOARD_CYCLES attempts, 0 confirmed visible)"
        }
        return "  keyboard: shown $shown/$KEYBOARD_CYCLES, hidden $hidden/$KEYBOARD_CYCLES (confirmed via isImeVisible)"
    }

    private fun controller(context: Context, view: View): WindowInsetsControllerCompat? {
        // When the context does not resolve to an activity, this returns null, and `showIme` and
        // `hideIme` become no-ops.
        val window = context.activity()?.window ?: return null
        return WindowInsetsControllerCompat(window, view)
    }

    private fun showIme(context: Context, view: View) {
        controller(context, view)?.show(WindowInsetsCompat.Type.ime())
    }

    private fun hideIme(context: Context, view: View) {
        controller(context, view)?.hide(WindowInsetsCompat.Type.ime())
    }

    /**
     * Missing root insets, as on a detached view, read as not visible, and the keyboard phase then
     * counts that as hidden.
     */
    private fun imeVisible(view: View): Boolean =
        ViewCompat.getRootWindowInsets(view)?.isVisible(WindowInsetsCompat.Type.ime()) ?: false

    /** Reads the process's peak resident set size (VmHWM) from /proc. */
    private fun peakRssLine(): String {
        val kb = try {
            // A line such as "VmHWM:   52344 kB" is trimmed to "52344" and parsed as 52344. A
            // missing line or text that does not parse yields null.
            File("/proc/self/status").readLines()
                .firstOrNull { it.startsWith("VmHWM:") }
                ?.trim()
                ?.removePrefix("VmHWM:")
                ?.trim()
                ?.removeSuffix("kB")
                ?.trim()
                ?.toLongOrNull()
        } catch (e: Exception) {
            // Any read failure also ends as null instead of aborting the run.
            null
        }
        // A null value prints the "unavailable" text, including when the file was read but had no
        // usable VmHWM line.
        return "  peak RSS: " + (kb?.let { "${it}kB" } ?: "unavailable (/proc/self/status unreadable)")
    }
}
