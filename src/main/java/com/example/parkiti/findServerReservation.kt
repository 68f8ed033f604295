package com.example.parkiti

/**
 * Returns the most recent of the user's reservations whose parking id matches [parkingId],
 * or null when none matches.
 */
internal suspend fun MainActivity.findServerReservation(
    token: String,
    parkingId: Int
): Map<String, Any?>? {
    return ParkitiApiClient.service.getMyReservations("Bearer $token").data
        .asReversed()
        .firstOrNull { reservation ->
            val reservedParkingId = reservationValue(reservation, "parking_id", "parkingId", "parking")
                ?: reservation.reservationParkingValue("id", "parking_id", "parkingId")
            // Compared as text, so parkingId is turned into a string.
            reservedParkingId != null && normalizeParkingId(reservedParkingId) == parkingId.toString()
        }
}
