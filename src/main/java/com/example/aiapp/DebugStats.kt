package com.example.aiapp

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.BatteryManager
import java.io.File
import kotlinx.coroutines.delay

/** Counts and timings of the app's own work, reported and cleared by the render report. */
object DebugStats {
    private class Entry(var count: Long = 0, var nanos: Long = 0, var timed: Boolean = false)

    private val entries = LinkedHashMap<String, Entry>()

    @Synchronized fun count(name: String) {
        entries.getOrPut(name) { Entry() }.count++
    }

    @Synchronized fun record(name: String, nanos: Long) {
        val entry = entries.getOrPut(name) { Entry() }
        entry.count++
        entry.nanos += nanos
        entry.timed = true
    }

    inline fun <T> timed(name: String, block: () -> T): T {
        val start = System.nanoTime()
        try {
            return block()
        } finally {
            record(name, System.nanoTime() - start)
        }
    }

    @Synchronized fun nanosOf(name: String): Long = entries[name]?.nanos ?: 0L

    @Synchronized fun lines(): List<String> = entries.map { (name, e) ->
        if (e.timed) "  $name: ${e.count}x, ${"%.1f".format(e.nanos / 1e6)}ms" else "  $name: ${e.count}x"
    }

    @Synchronized fun reset() = entries.clear()
}

/** Samples the battery while the benchmark runs, and sums it up. */
class BatterySampler(private val context: Context) {
    private val levels = ArrayList<Int>()
    private val currents = ArrayList<Long>()

    private fun level(): Int? = context.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
        ?.getIntExtra(BatteryManager.EXTRA_LEVEL, -1)?.takeIf { it >= 0 }

    suspend fun sampleLoop() {
        val manager = context.getSystemService(BatteryManager::class.java)
        while (true) {
            synchronized(this) {
                level()?.let { levels += it }
                manager?.getLongProperty(BatteryManager.BATTERY_PROPERTY_CURRENT_NOW)
                    ?.takeIf { it != Long.MIN_VALUE && it != 0L }?.let { currents += it }
            }
            delay(1000)
        }
    }

    @Synchronized fun finish(): String {
        if (levels.isEmpty()) return "  battery: no readings"
        val drop = levels.first() - levels.last()
        val current = if (currents.isEmpty()) "current unreadable" else "mean current ${currents.average().toLong() / 1000}mA"
        return "  battery: ${levels.first()}% to ${levels.last()}% (drop $drop), $current, ${levels.size} samples"
    }
}

/** Where the text of the app's last uncaught crash is kept. */
private fun crashFile(context: Context) = File(context.filesDir, "last-crash.txt")

/** Keeps the stack of any uncaught crash for the next render report, then lets it crash. */
fun recordCrashes(context: Context) {
    val app = context.applicationContext
    val previous = Thread.getDefaultUncaughtExceptionHandler()
    Thread.setDefaultUncaughtExceptionHandler { thread, error ->
        runCatching { crashFile(app).writeText("${java.util.Date()} on ${thread.name}\n${error.stackTraceToString()}") }
        previous?.uncaughtException(thread, error)
    }
}

/** The stored text of the app's last uncaught crash, or null when there was none. */
fun lastCrash(context: Context): String? = crashFile(context).takeIf { it.exists() }?.readText()
