package com.example.parkiti

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit

/**
 * Shares one lazily started load per key among concurrent callers. Callers are
 * counted; when the last one leaves, an unfinished load is cancelled, which also
 * frees its permit. At most maxConcurrent loads hold a permit at once.
 */
class SharedLoadCoordinator<K, V>(
    private val scope: CoroutineScope,
    maxConcurrent: Int,
    private val loader: suspend (K) -> V
) {
    private val entries = mutableMapOf<K, Entry<V>>()
    private val permits = Semaphore(maxConcurrent)

    suspend fun load(key: K): V {
        val entry = synchronized(entries) {
            entries.getOrPut(key) {
                Entry(
                    scope.async(start = CoroutineStart.LAZY) {
                        // The permit is taken inside the task, so cancelling a queued load
                        // abandons its wait.
                        permits.withPermit { loader(key) }
                    }
                )
            }.also { it.consumers++ }
        }
        return try {
            entry.task.await()
        } finally {
            synchronized(entries) {
                entry.consumers--
                if (entry.consumers == 0) {
                    // Remove by identity so a newer entry under the same key is never dropped.
                    if (entries[key] === entry) entries.remove(key)
                    if (!entry.task.isCompleted) entry.task.cancel()
                }
            }
        }
    }

    private class Entry<V>(val task: Deferred<V>, var consumers: Int = 0)
}
