package com.example.parkiti.ai

import kotlin.math.roundToInt

class ParkingPredictionService {
    /** Extrapolates the least-squares trend of the recent samples [HORIZON_MINUTES] minutes ahead. */
    fun predict(samples: List<AvailabilitySample>, nowMs: Long): ParkingPrediction {
        // Old samples would extrapolate a trend that no longer holds, so only recent ones count.
        val recent = samples.filter { it.sampledAtMs in nowMs - TREND_WINDOW_MS..nowMs }
        if (recent.size < MIN_SAMPLES) return ParkingPrediction.Collecting(recent.size, MIN_SAMPLES)
        val latest = recent.last()
        val meanTime = recent.map { it.sampledAtMs.toDouble() }.average()
        val meanSpaces = recent.map { it.availableSpaces.toDouble() }.average()
        val covariance = recent.sumOf { (it.sampledAtMs - meanTime) * (it.availableSpaces - meanSpaces) }
        val variance = recent.sumOf { (it.sampledAtMs - meanTime).let { dt -> dt * dt } }
        // Samples only seconds apart would extrapolate noise, so they forecast no change.
        val span = latest.sampledAtMs - recent.first().sampledAtMs
        val spacesPerMs = if (span < MIN_TREND_SPAN_MS) 0.0 else covariance / variance
        val forecast = (latest.availableSpaces + spacesPerMs * HORIZON_MINUTES * 60_000)
            .roundToInt()
            .coerceIn(0, latest.totalSpaces)
        val occupancy = 1.0 - forecast.toDouble() / latest.totalSpaces
        val risk = when {
            occupancy >= 0.9 -> SaturationRisk.HIGH
            occupancy >= 0.7 -> SaturationRisk.MEDIUM
            else -> SaturationRisk.LOW
        }
        return ParkingPrediction.Forecast(forecast, HORIZON_MINUTES, risk)
    }

    private companion object {
        const val MIN_SAMPLES = 3
        const val HORIZON_MINUTES = 30
        const val TREND_WINDOW_MS = 2 * 60 * 60_000L
        const val MIN_TREND_SPAN_MS = 10 * 60_000L
    }
}
