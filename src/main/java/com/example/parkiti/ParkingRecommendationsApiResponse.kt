/*
 * Carries recommendation rows as raw JSON maps; an absent data field stays an empty list.
 */
package com.example.parkiti

data class ParkingRecommendationsApiResponse(
    val data: List<Map<String, Any>> = emptyList(),
    val generatedAt: String? = null
)
