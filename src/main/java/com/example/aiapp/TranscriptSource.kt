package com.example.aiapp

import com.example.wgapplink.ServerSettings
import java.util.concurrent.atomic.AtomicReference
import org.json.JSONException

/**
 * One transcript's data: the on-device cache and the network behind it. Owns
 * the reconciliation of the two and the single live stream.
 *
 * A cache that fails to parse is purged and treated as empty.
 */
class TranscriptSource(
  private val settings: ServerSettings,
  private val address: TranscriptAddress,
  val cache: SessionCache,
) {
  /** The one live stream this source holds, opened by [follow]. */
  private val stream = AtomicReference<EventStream?>(null)

  /**
   * The cached opening events, if the cache is warm and intact. Never touches
   * the network.
   */
  fun cachedOpening(limit: Int = 80): List<SeqEvent>? {
    // A cache with no tail is cold; null tells the caller to fetch rather than show nothing.
    if (cache.tail() == null) return null
    // The return inside ifEmpty leaves the function, so an empty cache also yields null.
    val lines = cache.newest(limit).ifEmpty { return null }
    return parsedOrPurged(lines)
  }

  /** The cached [lines] as events, or null when they fail to parse: the cache is then dropped. */
  private fun parsedOrPurged(lines: List<String>): List<SeqEvent>? = try {
    lines.map(::parseSeqEvent)
  } catch (e: JSONException) {
    // Unparseable cache contents: drop them.
    cache.purge()
    null
  }

  /**
   * Whether the cache agrees with the server — one request for the single
   * event after our tail, which must come back and match the cached tail
   * line. On a mismatch the cache is purged.
   */
  suspend fun probe(): Boolean {
    val tail = cache.tail() ?: return false
    // Here tail.seq + 1 sits where page passes `before`, so with limit 1 it asks for the tail
    // event itself. A tail at 41 asks before 42.
    val returned = fetchTranscript(settings, address, tail.seq + 1, 1)
    // An empty reply counts as disagreement, as does any count other than one.
    val ok = returned.size == 1 && try {
      returned[0].second == parseSeqEvent(tail.line)
    } catch (e: JSONException) {
      false
    }
    // Purging on mismatch makes the next open cold instead of mixing stale and fresh events.
    if (!ok) cache.purge()
    return ok
  }

  /** A cold open: fetch the newest page and deposit it into the cache. */
  suspend fun fetchOpening(): List<SeqEvent> {
    DebugStats.count("transcript page from server")
    // Fetch errors propagate before anything is written to the cache.
    val page = fetchTranscript(settings, address, limit = 80)
    page.forEach { (raw, event) -> cache.append(raw, event.seq) }
    cache.flush()
    return page.map { it.second }
  }

  /**
   * One scroll-up page: the fully cached span first, else a fetch that
   * is stored into the cache on its way through.
   */
  suspend fun page(before: Long, limit: Int, coalesce: Boolean): List<SeqEvent> {
    cache.page(before, limit, coalesce)?.let { lines ->
      DebugStats.count("transcript page from cache")
      // A cache that fails to parse is dropped, and the page is fetched instead.
      parsedOrPurged(lines)?.let { return it }
    }
    DebugStats.count("transcript page from server")
    val coveredUpTo = cache.coveredUpTo(before) // the request we send depends on the cache's state
    // Null stays null, so with no covered span no bound is sent.
    val page = fetchTranscript(settings, address, before, limit, coalesce, coveredUpTo?.minus(1))
    // An empty page stores nothing, since first() would throw on it.
    if (page.isNotEmpty()) cache.storePage(page.map { it.first }, page.first().second.seq, before, coalesce)
    return page.map { it.second }
  }

  /**
   * The live tail: follow events after [after] until the stream ends.
   * Every event lands in the cache before the caller sees it.
   */
  fun follow(
    after: Long,
    onOpen: () -> Unit,
    onReset: () -> Unit,
    onEvent: (SeqEvent) -> Unit,
  ) {
    // At most one live stream per source: a superseded one is closed.
    val live = EventStream(settings, address)
    // The swap happens before closing, so two overlapping calls never both keep their streams.
    stream.getAndSet(live)?.close()
    try {
      live.run(
        after,
        onOpen = onOpen,
        onReset = onReset,
      ) { raw, event ->
        cache.append(raw, event.seq)
        // A status is a natural commit point.
        if (event.event is SessionEvent.Status) cache.flush()
        onEvent(event)
      }
    } finally {
      // Runs even when run throws, so appended events are not left unflushed.
      cache.flush() // commit the buffer
    }
  }

  /** Stop the live stream and commit the buffer. */
  fun close() {
    // Clearing the reference means a second close does not close the stream again.
    stream.getAndSet(null)?.close()
    cache.flush()
  }
}
