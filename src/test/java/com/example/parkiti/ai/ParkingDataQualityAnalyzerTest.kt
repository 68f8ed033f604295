package com.example.parkiti.ai

import org.junit.Assert.assertEquals
import org.junit.Test

class ParkingDataQualityAnalyzerTest {
    private val analyzer = ParkingDataQualityAnalyzer()
    private val predictor = ParkingPredictionService()
    private val now = 1_800_000_000_000L
    private val minute = 60_000L

    private fun sample(available: Int, minutesAgo: Long, total: Int = 40, source: Long? = null) =
        AvailabilitySample(total, available, source, now - minutesAgo * minute)

    @Test
    fun freshnessFollowsTheAgeOfTheSourceTime() {
        fun freshness(latest: Long?, samples: List<AvailabilitySample> = emptyList()) =
            analyzer.analyze(samples, latest, now).freshness

        assertEquals(DataFreshness.FRESH, freshness(now - 10 * minute))
        assertEquals(DataFreshness.STALE, freshness(now - 45 * minute))
        assertEquals(DataFreshness.UNKNOWN, freshness(null))
        // Without a time from the parking, the newest sample's source time is used.
        assertEquals(
            DataFreshness.STALE,
            freshness(null, listOf(sample(10, 0, source = now - 2 * 60 * minute)))
        )
        // A small clock skew is tolerated; a time far in the future gives no age at all.
        assertEquals(DataFreshness.FRESH, freshness(now + minute))
        assertEquals(DataFreshness.UNKNOWN, freshness(now + 10 * minute))
    }

    @Test
    fun sourceTimeInTheFutureBeyondTheToleranceIsAnAnomaly() {
        assertEquals(
            listOf("L'heure de mise à jour est située dans le futur."),
            analyzer.analyze(emptyList(), now + 10 * minute, now).anomalies
        )
        assertEquals(emptyList<String>(), analyzer.analyze(emptyList(), now + minute, now).anomalies)
    }

    @Test
    fun availableSpacesOutsideTheCapacityAreAnAnomaly() {
        val incoherent = "Le nombre de places reçu est incohérent avec la capacité."
        listOf(-1, 41).forEach {
            assertEquals(listOf(incoherent), analyzer.analyze(listOf(sample(it, 0)), now, now).anomalies)
        }
        listOf(0, 40).forEach {
            assertEquals(emptyList<String>(), analyzer.analyze(listOf(sample(it, 0)), now, now).anomalies)
        }
    }

    @Test
    fun largeShareOfCapacityChangingWithinMinutesIsAnUnusualJump() {
        fun anomalies(vararg samples: AvailabilitySample) = analyzer.analyze(samples.toList(), now, now).anomalies

        assertEquals(
            listOf("Variation inhabituelle de 25 places en 5 min."),
            anomalies(sample(30, 5), sample(5, 0))
        )
        // Only the latest step counts, and the same change spread over an hour is ordinary.
        assertEquals(emptyList<String>(), anomalies(sample(30, 6), sample(5, 5), sample(6, 0)))
        assertEquals(emptyList<String>(), anomalies(sample(30, 60), sample(5, 0)))
        // Two cars in a four-place parking are half its capacity but not a jump.
        assertEquals(emptyList<String>(), anomalies(sample(4, 5, total = 4), sample(2, 0, total = 4)))
    }

    @Test
    fun predictionCollectsUntilEnoughRecentSamplesThenClampsTheTrend() {
        assertEquals(
            ParkingPrediction.Collecting(2, 3),
            predictor.predict(listOf(sample(20, 10), sample(18, 0)), now)
        )
        // Samples older than the trend window do not count towards the needed ones.
        assertEquals(
            ParkingPrediction.Collecting(1, 3),
            predictor.predict(listOf(sample(20, 300), sample(19, 290), sample(18, 0)), now)
        )

        // Losing 3 places every 5 minutes would go below zero within 30 minutes.
        val emptying = predictor.predict(listOf(sample(10, 10), sample(7, 5), sample(4, 0)), now)
        assertEquals(ParkingPrediction.Forecast(0, 30, SaturationRisk.HIGH), emptying)
        val filling = predictor.predict(listOf(sample(30, 10), sample(34, 5), sample(38, 0)), now)
        assertEquals(ParkingPrediction.Forecast(40, 30, SaturationRisk.LOW), filling)
        val steady = predictor.predict(listOf(sample(10, 10), sample(10, 5), sample(10, 0)), now)
        assertEquals(ParkingPrediction.Forecast(10, 30, SaturationRisk.MEDIUM), steady)
        // A drop seen over a few minutes is too short to be a trend.
        val burst = predictor.predict(listOf(sample(20, 2), sample(12, 1), sample(4, 0)), now)
        assertEquals(ParkingPrediction.Forecast(4, 30, SaturationRisk.HIGH), burst)
    }
}
