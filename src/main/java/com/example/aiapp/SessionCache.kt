package com.example.aiapp

import java.io.File
import java.util.TreeMap

/** Runs [block] on the store's files; a failure is reported through [warn] and gives [default]. */
internal inline fun <T> guardIo(default: T, noinline warn: (String) -> Unit, block: () -> T): T =
    try {
        block()
    } catch (e: Exception) {
        warn("transcript store: ${e.message ?: e.javaClass.simpleName}")
        default
    }

/** The bytes a file, or a folder with everything in it, takes up. */
internal fun File.sizeOf(): Long = walkBottomUp().filter { it.isFile }.sumOf { it.length() }

/**
 * The on-device store of one address's event lines, by seq. Besides the lines it keeps the spans
 * of seqs it holds without a gap, so a page is served from here only when nothing in it is missing.
 * Appends are buffered until [flush].
 */
class SessionCache(private val dir: File, private val warn: (String) -> Unit) {
    data class Tail(val seq: Long, val line: String)

    private val lines = TreeMap<Long, String>()
    /** Span start to end (exclusive): every seq in between is held. */
    private val spans = TreeMap<Long, Long>()
    private val unwritten = StringBuilder()
    private var loaded = false

    private val eventsFile get() = File(dir, "events")
    private val spansFile get() = File(dir, "spans")

    private fun load() {
        if (loaded) return
        loaded = true
        guardIo(Unit, warn) {
            if (eventsFile.exists()) eventsFile.forEachLine { line ->
                val tab = line.indexOf('\t')
                if (tab > 0) lines[line.substring(0, tab).toLong()] = line.substring(tab + 1)
            }
            if (spansFile.exists()) spansFile.forEachLine { line ->
                val (lo, hi) = line.split(' ').map { it.toLong() }
                spans[lo] = hi
            }
        }
    }

    /** Records that every seq in [lo, hi) is held, joining touching spans. */
    private fun cover(lo: Long, hi: Long) {
        var start = lo
        var end = hi
        spans.floorEntry(lo)?.let { if (it.value >= lo) { start = it.key; end = maxOf(end, it.value) } }
        while (true) {
            val next = spans.ceilingEntry(start + 1) ?: break
            if (next.key > end) break
            end = maxOf(end, next.value)
            spans.remove(next.key)
        }
        spans[start] = end
    }

    @Synchronized fun tail(): Tail? {
        load()
        return lines.lastEntry()?.let { Tail(it.key, it.value) }
    }

    @Synchronized fun newest(limit: Int): List<String> {
        load()
        return lines.descendingMap().values.take(limit).reversed()
    }

    /** Holds [raw] at [seq], to be written at the next [flush]. */
    private fun put(raw: String, seq: Long) {
        lines[seq] = raw
        unwritten.append(seq).append('\t').append(raw.replace('\n', ' ')).append('\n')
    }

    @Synchronized fun append(raw: String, seq: Long) {
        load()
        put(raw, seq)
        cover(seq, seq + 1)
    }

    @Synchronized fun flush() = guardIo(Unit, warn) {
        if (!loaded) return@guardIo
        dir.mkdirs()
        if (unwritten.isNotEmpty()) {
            eventsFile.appendText(unwritten.toString())
            unwritten.setLength(0)
        }
        spansFile.writeText(spans.entries.joinToString("") { "${it.key} ${it.value}\n" })
    }

    @Synchronized fun purge() {
        lines.clear()
        spans.clear()
        unwritten.setLength(0)
        loaded = true
        guardIo(Unit, warn) { dir.deleteRecursively() }
    }

    /**
     * The [limit] lines before [before], when they are held without a gap, or fewer when the held
     * span reaches the transcript's start; null when the server must be asked.
     */
    @Synchronized fun page(before: Long, limit: Int, coalesce: Boolean): List<String>? {
        load()
        if (before <= 1) return emptyList()
        val span = spans.floorEntry(before - 1) ?: return null
        if (span.value < before) return null
        val held = lines.subMap(span.key, before).values.toList()
        return when {
            held.size >= limit -> held.takeLast(limit)
            span.key <= 1 -> held
            else -> null
        }
    }

    /** [before] when the line at it is held, so the server need send nothing from there on; else null. */
    @Synchronized fun coveredUpTo(before: Long): Long? {
        load()
        return before.takeIf { lines.containsKey(it) }
    }

    /** Stores a fetched page whose lines run from [firstSeq] to just below [before], with no gap. */
    @Synchronized fun storePage(lines: List<String>, firstSeq: Long, before: Long, coalesce: Boolean) {
        load()
        for (raw in lines) put(raw, parseSeqEvent(raw).seq)
        cover(firstSeq, maxOf(before, firstSeq + 1))
        flush()
    }
}
