/*
 * Builds one AI insight per parking place in a batch, keyed by place id. For a place with a
 * positive numeric capacity and a known current count, it first records a sample. It then reads
 * the history back, so the quality analysis and the prediction already include that sample. All
 * steps use observedAtMs as one shared clock. A later place with a duplicate id replaces the
 * earlier entry.
 */
package com.example.parkiti

import com.example.parkiti.ai.AvailabilitySample
import com.example.parkiti.ai.ParkingAiInsight

internal fun updatedParkingInsights(
    batch: List<MainActivity.ParkingPlace>,
    activity: MainActivity,
    observedAtMs: Long
): Map<String, ParkingAiInsight> = buildMap {
    batch.forEach { parking ->
        val totalSpaces = parking.capacity?.toIntOrNull()?.takeIf { it > 0 }
        val currentAvailable = activity.currentAvailableSpaces(parking)
        if (totalSpaces != null && currentAvailable != null) {
            activity.parkingHistoryStore.record(
                poiId = parking.id,
                totalSpaces = totalSpaces,
                availableSpaces = currentAvailable,
                sourceUpdatedAtMs = parking.sourceUpdatedAtMs,
                sampledAtMs = observedAtMs
            )
        }
        // History is read even when nothing was recorded, so a place without capacity still gets
        // an insight from any earlier samples.
        val history: List<AvailabilitySample> = activity.parkingHistoryStore.history(parking.id)
        put(
            parking.id,
            ParkingAiInsight(
                quality = activity.parkingDataQualityAnalyzer.analyze(
                    samples = history,
                    latestSourceUpdatedAtMs = parking.sourceUpdatedAtMs,
                    nowMs = observedAtMs
                ),
                prediction = activity.parkingPredictionService.predict(
                    samples = history,
                    nowMs = observedAtMs
                ),
                currentAvailableSpaces = currentAvailable,
                totalSpaces = totalSpaces
            )
        )
    }
}
