/*
 * Either progress towards enough recent samples to forecast, or a forecast of available spaces
 * with a saturation risk.
 */
package com.example.parkiti.ai

sealed interface ParkingPrediction {
    data class Collecting(val samples: Int, val needed: Int) : ParkingPrediction

    data class Forecast(
        val availableSpaces: Int,
        val horizonMinutes: Int,
        val risk: SaturationRisk
    ) : ParkingPrediction
}
