/*
 * Confirms a reservation's departure for a guardian and shows the summary.
 * confirmReservationDeparture sends the scanned ticket value and the current token through
 * fetchDepartureConfirmation, then hands the outcome to expireSessionOn. departureFailure builds a
 * result that carries only an error, and extractReservationPayload pulls the reservation map out
 * of a response body.
 */
package com.example.parkiti

import android.view.View
import android.widget.TextView
import androidx.annotation.StringRes
import androidx.core.view.isVisible

suspend fun MainActivity.confirmReservationDeparture(ticketId: String, parkingId: Int, ticketValue: String, parkingName: String): MainActivity.DepartureConfirmationResult {
    // The token is read once, so the request and the session-expiry check both see the same token.
    val token = currentApiToken()
    return fetchDepartureConfirmation(parkingId, parkingName, ticketId, qrContent = ticketValue, token)
        .also { expireSessionOn(it.confirmed, it.errorResId, token) }
}

fun departureFailure(@StringRes errorRes: Int): MainActivity.DepartureConfirmationResult =
    MainActivity.DepartureConfirmationResult(confirmed = null, errorResId = errorRes)

/**
 * Prefers "reservation" and falls back to "data"; a value that is not a map gives null.
 */
@Suppress("UNCHECKED_CAST")
fun extractReservationPayload(body: Map<String, Any>): Map<String, Any?>? =
    (body["reservation"] ?: body["data"]) as? Map<String, Any?>

/**
 * Arrival, exit, parked time against the booked time, and any overtime with its charge.
 */
fun MainActivity.showDepartureSummary(result: MainActivity.DepartureConfirmationResult) {
    findViewById<TextView>(R.id.textGuardianDepartureSummary).text = listOfNotNull(
        localizedString(R.string.departure_summary_title),
        result.arrivedAt?.let { localizedString(R.string.departure_summary_arrival, apiDateText(it)) },
        result.departedAt?.let { localizedString(R.string.departure_summary_exit, apiDateText(it)) },
        result.durationSeconds?.let {
            // The booked time shows "—" when it is unknown, while the parked time is still shown.
            localizedString(R.string.departure_summary_duration, durationText(it), result.bookedDurationSeconds?.let(::durationText) ?: "—")
        },
        result.overtimeHours.takeIf { it > 0 }?.let { localizedString(R.string.departure_summary_overdue, it) },
        result.overtimeFeeMinor.takeIf { it > 0 }?.let { localizedString(R.string.departure_summary_overtime_charge, it / 100.0) }
    ).joinToString("\n")
    findViewById<View>(R.id.guardianDepartureSummaryPanel).isVisible = true
}

/**
 * Whole minutes, at least one, as "1 h 30 min".
 */
private fun MainActivity.durationText(seconds: Long): String {
    // Rounds up to whole minutes, with a minimum of one: 90 s gives 2 min, 0 s gives 1 min, and
    // 3660 s gives 61 min, which becomes "1h1min" before localization.
    val minutes = ((seconds + 59) / 60).coerceAtLeast(1)
    return localizedDurationValue("${minutes / 60}h${minutes % 60}min")
}
