package com.example.aiapp

import android.util.Log
import java.io.File

/**
 * The whole on-device transcript store. Owns the directory layout and the
 * bounds — who is retained and how much — that [SessionCache] alone cannot
 * know; each address's own mechanics live in its [SessionCache].
 *
 * File operations run through [guardIo], which reports failures via [warn].
 */
class TranscriptCache(
  private val root: File,
  private val warn: (String) -> Unit = { Log.w("ai-app", it) },
) {
  /** The cache for one address. Subagent caches live under their parent. */
  fun session(address: TranscriptAddress): SessionCache =
    SessionCache(File(root, address.cachePath), warn)

  /** Drop the cache of every session not in [ids]. */
  fun retainOnly(ids: Set<String>) = guardIo(Unit, warn) {
    // Subagent caches sit inside their session's directory, so they go with it.
    sessionDirs().filter { it.name !in ids }.forEach { it.deleteRecursively() }
  }

  /**
   * Keep the total under [budget] by deleting session caches, least recently
   * modified first. [keep] is never deleted.
   */
  fun evictToBudget(keep: String, budget: Long = 256_000_000L) = guardIo(Unit, warn) {
    // Oldest modification time first, so the least recently modified sessions are deleted first.
    val sessions = sessionDirs().sortedBy { it.lastModified() }
    var total = sessions.sumOf { it.sizeOf() }
    for (dir in sessions) {
      // If only [keep] stays over budget, the loop ends with the total still above it.
      if (total <= budget) break
      if (dir.name == keep) continue
      // The size is read before deleting, because nothing is left to measure afterwards.
      val size = dir.sizeOf()
      // A failed delete leaves the total unchanged, so the loop keeps deleting older sessions.
      if (dir.deleteRecursively()) total -= size
    }
  }

  /** Remove every cached session. */
  fun purgeAll(): Any = guardIo(Unit, warn) { root.deleteRecursively() }

  /** One directory per session id; plain files are ignored. */
  private fun sessionDirs(): List<File> = root.listFiles()?.filter { it.isDirectory }.orEmpty()
}
