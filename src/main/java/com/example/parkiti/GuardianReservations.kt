/*
 * Shows the reservations of the selected guardian parking. Every reservation is fetched with the
 * current token on the IO dispatcher. The list is then filtered locally by normalized parking id,
 * sorted with ReservationComparator, and each reservation drawn as one text row. A status line
 * shows loading, failure, empty or the count. The final list also goes to updateParkyReservations.
 */
package com.example.parkiti

import android.widget.LinearLayout
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * This pairs a running load with the parking id it was started for, so a later call can tell
 * whether to reuse it.
 */
private class ReservationsLoad(val parkingId: String, val job: Job)

/**
 * Lists the selected parking's reservations. The list view's tag holds the load in flight: a
 * forced load or one for another parking replaces it, any other leaves it running.
 */
fun MainActivity.loadGuardianReservations(forceRefresh: Boolean = false) {
    val list = findViewById<LinearLayout>(R.id.guardianReservationsList)
    val state = findViewById<TextView>(R.id.textGuardianReservationsState)
    /**
     * With no selected parking, nothing happens and the rows already shown stay.
     */
    val parkingId = selectedGuardianParkingId.element?.let(::normalizeParkingId) ?: return
    val running = list.tag as? ReservationsLoad
    /**
     * For example, a second refresh of the same parking while its job is active returns here,
     * while a forced refresh cancels it and starts over.
     */
    if (!forceRefresh && running?.parkingId == parkingId && running.job.isActive) return
    running?.job?.cancel()
    val token = currentApiToken()
    val revision = accountSessionState.revision
    state.text = localizedString(R.string.ui_reservations_refresh)
    /**
     * The tag is set synchronously when the job launches, so an immediate second call already sees
     * this load.
     */
    list.tag = ReservationsLoad(parkingId, lifecycleScope.launch {
        val reservations = try {
            withContext(Dispatchers.IO) { fetchGuardianReservations(token) }
        } catch (error: CancellationException) {
            // A cancelled load, replaced by a newer one, ends quietly here instead of showing a
            // failure.
            throw error
        } catch (error: Exception) {
            if (!isCurrentSession(token, revision)) return@launch
            if (isUnauthorized(error)) {
                showLoginAfterSessionInvalid(localizedString(R.string.arrival_session_expired))
            } else {
                // The rows are left as they were; only the status line reports the failure.
                state.text = localizedString(R.string.ui_guardian_reservations_failed)
            }
            return@launch
        }
        // The result is dropped if the session changed or the guardian picked another parking
        // while the request ran.
        if (!isCurrentSession(token, revision) || selectedGuardianParkingId.element?.let(::normalizeParkingId) != parkingId) return@launch
        // The parking id is taken from "parking_id" or "parkingId", else from the nested parking's
        // "id", and both sides pass through normalizeParkingId before comparing.
        val parkingReservations = reservations.filter { reservation ->
            (reservationValue(reservation, "parking_id", "parkingId") ?: reservation.reservationParkingValue("id"))
                ?.let(::normalizeParkingId) == parkingId
        }.sortedWith(ReservationComparator(this@loadGuardianReservations))
        // The rows are replaced only after a successful load, so earlier rows stay visible until
        // then.
        list.removeAllViews()
        parkingReservations.forEach { list.addView(reservationRow(it)) }
        state.text = if (parkingReservations.isEmpty()) {
            localizedString(R.string.guardian_reservations_empty)
        } else {
            localizedString(R.string.guardian_reservations_count, parkingReservations.size)
        }
        updateParkyReservations(parkingReservations)
    })
}

/**
 * Ticket and driver, booked time, then status and payment method.
 */
private fun MainActivity.reservationRow(reservation: Map<String, Any?>): TextView {
    // 8dp in pixels, used as the top and bottom padding of each row.
    val padding = (8 * resources.displayMetrics.density).toInt()
    return TextView(this).apply {
        setPadding(0, padding, 0, padding)
        setTextColor(getColor(R.color.parkiti_text))
        // Missing parts drop their line; for example, ticket "12" with no driver gives the first
        // line "12". The status and payment line is always present, even when both values are
        // empty.
        text = listOfNotNull(
            listOfNotNull(
                reservationValue(reservation, "ticket_number", "id"),
                reservationValue(reservation, "driver_name")
            ).joinToString(" · ").takeIf(String::isNotEmpty),
            reservationValue(reservation, "scheduled_at")?.let(::apiDateText),
            localizedReservationStatus(reservationValue(reservation, "status").orEmpty()) + " · " +
                localizedPaymentMethod(reservationValue(reservation, "payment_method").orEmpty())
        ).joinToString("\n")
    }
}
