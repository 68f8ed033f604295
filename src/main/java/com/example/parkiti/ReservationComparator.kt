/*
 * Orders reservation maps by the first date field that reservationValue finds among the listed
 * keys, compared as text; reservations without one become empty and sort first.
 */
package com.example.parkiti

internal class ReservationComparator(private val activity: MainActivity) : Comparator<Map<String, Any?>> {
    override fun compare(left: Map<String, Any?>, right: Map<String, Any?>): Int {
        return compareValues(
            activity.reservationValue(left, "scheduled_at", "scheduledAt", "arrival_at", "arrivalAt", "reservation_date", "reservationDate").orEmpty(),
            activity.reservationValue(right, "scheduled_at", "scheduledAt", "arrival_at", "arrivalAt", "reservation_date", "reservationDate").orEmpty()
        )
    }
}
