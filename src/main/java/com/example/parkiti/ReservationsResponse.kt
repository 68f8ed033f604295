package com.example.parkiti

/**
 * Reservations stay untyped maps, read through reservationValue.
 */
data class ReservationsResponse(
    val success: Boolean = false,
    val data: List<Map<String, Any?>> = emptyList()
)
