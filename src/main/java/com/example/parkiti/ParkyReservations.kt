package com.example.parkiti

/**
 * Feeds Parky the loaded reservations, each with the phase its status and times give, and shows
 * the resulting line.
 */
internal fun MainActivity.updateParkyReservations(
    reservations: List<Map<String, Any?>>,
    nowMillis: Long = System.currentTimeMillis()
) {
    val signals = reservations.mapNotNull { reservation ->
        reservationValue(reservation, "id", "reservation_id", "ticket_number")?.let { id ->
            ParkyReservationSignal(id, parkyReservationPhase(reservation, nowMillis))
        }
    }
    showParky(parkyMoodState.onReservations(signals, nowMillis))
}

/**
 * An active reservation past its booked end (from arrival, or from the scheduled time) is overdue.
 */
private fun MainActivity.parkyReservationPhase(reservation: Map<String, Any?>, nowMillis: Long): ParkyReservationPhase =
    when (reservationDisplayStatus(reservationValue(reservation, "status").orEmpty())) {
        ReservationDisplayStatus.PENDING, ReservationDisplayStatus.CONFIRMED -> ParkyReservationPhase.BOOKED
        ReservationDisplayStatus.ACTIVE -> {
            val start = reservationValue(reservation, "arrival_confirmed_at", "scheduled_at")
                ?.let { apiTime(it)?.time }
            val hours = reservationValue(reservation, "duration_hours")?.toDoubleOrNull()
            if (start != null && hours != null && start + (hours * 3_600_000).toLong() < nowMillis) {
                ParkyReservationPhase.OVERDUE
            } else {
                ParkyReservationPhase.PARKED
            }
        }
        ReservationDisplayStatus.CLOSED -> ParkyReservationPhase.CLOSED
        else -> ParkyReservationPhase.INACTIVE
    }
