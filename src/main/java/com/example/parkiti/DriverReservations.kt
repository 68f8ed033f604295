/*
 * Fetches the signed-in driver's reservations on the IO dispatcher with the current bearer token.
 * If the session is still the same, it passes them to Parky and draws one card per reservation in
 * ReservationComparator order.
 */
package com.example.parkiti

import android.widget.LinearLayout
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Lists the driver's reservations in reservationsList and feeds them to Parky.
 */
internal fun MainActivity.loadDriverReservations() {
    val state = findViewById<TextView>(R.id.textReservationsState)
    state.text = localizedString(R.string.ui_loading_reservations)
    val token = currentApiToken()
    // The revision is captured together with the token, so a response that arrives after a
    // sign-out or an account switch is ignored by the check below.
    val revision = accountSessionState.revision
    lifecycleScope.launch {
        val result = runCatching {
            withContext(Dispatchers.IO) { ParkitiApiClient.service.getMyReservations("Bearer $token").data }
        }
        if (!isCurrentSession(token, revision)) return@launch
        // An unauthorized failure sends the user to login. Any other failure keeps the cards
        // already shown and only changes the state text.
        val reservations = result.getOrElse {
            if (isUnauthorized(it)) return@launch showLoginAfterSessionInvalid(localizedString(R.string.arrival_session_expired))
            state.text = localizedString(R.string.ui_reservations_refresh_failed)
            return@launch
        }
        // Parky receives the list in server order, before sorting and before the cards are drawn.
        updateParkyReservations(reservations)
        state.text = if (reservations.isEmpty()) localizedString(R.string.ui_reservations_empty) else ""
        val list = findViewById<LinearLayout>(R.id.reservationsList)
        list.removeAllViews()
        reservations.sortedWith(ReservationComparator(this@loadDriverReservations)).forEach { reservation ->
            fun value(vararg keys: String) = reservationValue(reservation, *keys).orEmpty()
            driverCard(list, listOf(
                reservationValue(reservation, "parking_name") ?: reservation.reservationParkingValue("name")
                    ?: localizedString(R.string.ui_reservation_default_name),
                apiDateText(value("scheduled_at")),
                "${localizedHoursValue(value("duration_hours"))} · ${localizedAmountValue(value("amount"))}",
                "${localizedReservationStatus(value("status"))} · ${localizedPaymentMethod(value("payment_method"))}"
            ))
        }
    }
}
