package com.example.parkiti.ai

import kotlin.math.abs

class ParkingDataQualityAnalyzer {
    fun analyze(
        samples: List<AvailabilitySample>,
        latestSourceUpdatedAtMs: Long?,
        nowMs: Long
    ): ParkingDataQuality {
        val sourceTime = latestSourceUpdatedAtMs ?: samples.lastOrNull()?.sourceUpdatedAtMs
        val inFuture = sourceTime != null && sourceTime - nowMs > FUTURE_TOLERANCE_MS
        val freshness = when {
            // A time from the future says nothing about the data's real age.
            sourceTime == null || inFuture -> DataFreshness.UNKNOWN
            nowMs - sourceTime <= FRESH_FOR_MS -> DataFreshness.FRESH
            else -> DataFreshness.STALE
        }
        val anomalies = buildList {
            if (inFuture) add("L'heure de mise à jour est située dans le futur.")
            val latest = samples.lastOrNull()
            if (latest != null && latest.availableSpaces !in 0..latest.totalSpaces) {
                add("Le nombre de places reçu est incohérent avec la capacité.")
            }
            unusualJump(samples)?.let { add(it) }
        }
        return ParkingDataQuality(freshness, anomalies)
    }

    // Only the latest step is judged, so a past jump stops being reported once newer data came in.
    private fun unusualJump(samples: List<AvailabilitySample>): String? {
        if (samples.size < 2) return null
        val (previous, latest) = samples.takeLast(2)
        val elapsedMs = latest.sampledAtMs - previous.sampledAtMs
        val change = abs(latest.availableSpaces - previous.availableSpaces)
        val capacity = maxOf(previous.totalSpaces, latest.totalSpaces)
        if (elapsedMs > JUMP_WINDOW_MS || change < MIN_JUMP_SPACES || change < capacity * JUMP_SHARE) {
            return null
        }
        val minutes = ((elapsedMs + 30_000) / 60_000).coerceAtLeast(1)
        return "Variation inhabituelle de $change places en $minutes min."
    }

    private companion object {
        const val FUTURE_TOLERANCE_MS = 2 * 60_000L
        const val FRESH_FOR_MS = 30 * 60_000L
        const val JUMP_WINDOW_MS = 15 * 60_000L
        const val JUMP_SHARE = 0.5
        // Keeps one or two cars in a very small parking from counting as a jump.
        const val MIN_JUMP_SPACES = 5
    }
}
