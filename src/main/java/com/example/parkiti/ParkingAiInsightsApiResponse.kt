/*
 * Holds a success flag and an untyped data map; both default when absent.
 */
package com.example.parkiti

data class ParkingAiInsightsApiResponse(
    val success: Boolean = false,
    val data: Map<String, Any?>? = null
)
