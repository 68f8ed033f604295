/*
 * Pairs a quality verdict and a forecast with nullable current and total space counts.
 */
package com.example.parkiti.ai

data class ParkingAiInsight(
    val quality: ParkingDataQuality,
    val prediction: ParkingPrediction,
    val currentAvailableSpaces: Int?,
    val totalSpaces: Int?
)
