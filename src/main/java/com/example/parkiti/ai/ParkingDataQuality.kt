package com.example.parkiti.ai

/** [anomalies] are French sentences that `localizedAnomalyReason` recognises. */
data class ParkingDataQuality(val freshness: DataFreshness, val anomalies: List<String>)
