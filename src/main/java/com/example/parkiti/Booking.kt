/*
 * Runs the driver's booking flow. openBooking stores the chosen parking in driverState.booking and
 * opens the payment panel. updateBookingSummary recomputes the shown amount whenever the duration
 * or payment method changes. confirmBooking posts the reservation and then shows the ticket, the
 * login screen or an error toast. Every step reads the parking from driverState.booking, so
 * openBooking must run first; the other steps return at once while it is null. confirmBooking
 * captures the token and session revision before its IO call and drops the result if the session
 * changed in the meantime.
 */
package com.example.parkiti

import android.view.View
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.core.view.isVisible
import androidx.lifecycle.lifecycleScope
import com.example.parkiti.MainActivity.ParkingPlace
import com.google.android.material.button.MaterialButtonToggleGroup
import com.google.android.material.textfield.TextInputLayout
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject
import retrofit2.HttpException

/**
 * The parking is stored before the fields are reset because setText fires the duration listener
 * wired in setupDriverSpace, and that listener calls updateBookingSummary, which returns early
 * without a booking. Each opening starts again at 1 hour and cash.
 */
internal fun MainActivity.openBooking(parking: ParkingPlace) {
    driverState.booking = parking
    findViewById<View>(R.id.ticketPanel).isVisible = false
    findViewById<View>(R.id.paymentPanel).isVisible = true
    findViewById<TextInputLayout>(R.id.bookingDurationInputLayout).error = null
    findViewById<MaterialButtonToggleGroup>(R.id.paymentMethodToggleGroup).check(R.id.buttonCashPayment)
    findViewById<EditText>(R.id.editBookingDuration).setText("1")
    updateBookingSummary()
}

/**
 * Reads the duration field and accepts a comma as the decimal point, so " 1,5 " gives 1.5. Empty,
 * non-numeric, zero or negative input gives null, and callers treat null as an invalid duration.
 */
private fun MainActivity.bookingHours(): Double? =
    findViewById<EditText>(R.id.editBookingDuration).text.toString().trim().replace(',', '.')
        .toDoubleOrNull()?.takeIf { it > 0 }

/**
 * The wallet counts as chosen only while its button is checked; any other state, including no
 * checked button, counts as cash.
 */
private fun MainActivity.walletChosen(): Boolean =
    findViewById<MaterialButtonToggleGroup>(R.id.paymentMethodToggleGroup).checkedButtonId == R.id.buttonWalletPayment

/**
 * Shows the chosen method's part with the parking and its amount, price × hours.
 */
internal fun MainActivity.updateBookingSummary() {
    val parking = driverState.booking ?: return
    val wallet = walletChosen()
    findViewById<View>(R.id.cashPaymentContent).isVisible = !wallet
    findViewById<View>(R.id.walletPaymentContent).isVisible = wallet
    // The amount is null when the parking has no hourly price or the duration is invalid, and a
    // null amount blanks both amount texts. For example, price 2.5 and duration "1,5" give 3.75.
    // The cash and wallet panes get the same texts; only their visibility differs.
    val amount = parking.pricePerHour?.let { price -> bookingHours()?.let { price * it } }
    listOf(R.id.textCashPaymentParkingName, R.id.textWalletPaymentParkingName)
        .forEach { findViewById<TextView>(it).text = parking.name }
    listOf(R.id.textCashPaymentAmount, R.id.textWalletPaymentAmount).forEach {
        findViewById<TextView>(it).text =
            amount?.let { value -> localizedString(R.string.ui_amount, localizedAmountValue(apiScalarText(value).orEmpty())) }
    }
}

/**
 * The parking id must normalize to an integer; otherwise the method returns without any feedback.
 * An invalid duration shows an error on the field and stops before any request is made.
 */
internal fun MainActivity.confirmBooking() {
    val parking = driverState.booking ?: return
    val parkingId = normalizeParkingId(parking.id).toIntOrNull() ?: return
    val durationLayout = findViewById<TextInputLayout>(R.id.bookingDurationInputLayout)
    val hours = bookingHours()
    durationLayout.error = if (hours == null) localizedString(R.string.ui_duration_invalid) else null
    if (hours == null) return
    val method = if (walletChosen()) "wallet" else "cash"
    val token = currentApiToken()
    val revision = accountSessionState.revision
    val confirm = findViewById<View>(R.id.buttonConfirmPayment)
    // The button stays disabled while the request runs, so a second tap cannot post the
    // reservation twice.
    confirm.isEnabled = false
    updateParkyMood(ParkyMessage.BOOKING_PENDING)
    lifecycleScope.launch {
        val outcome = runCatching {
            withContext(Dispatchers.IO) {
                val response = createReservation(
                    token, mapOf("parking_id" to parkingId, "duration_hours" to hours, "payment_method" to method)
                )
                // A non-2xx response is turned into an HttpException so the else branch below can
                // read its error body.
                if (!response.isSuccessful) throw HttpException(response)
                // When a successful body carries no reservation map, findServerReservation is
                // asked for it. If that also yields null, the flow ends in the failure toast.
                @Suppress("UNCHECKED_CAST")
                response.body()?.get("reservation") as? Map<String, Any?> ?: findServerReservation(token, parkingId)
            }
        }
        // The token and revision were captured before launch. If the account session changed in
        // between, nothing below runs.
        if (!isCurrentSession(token, revision)) return@launch
        confirm.isEnabled = true
        val reservation = outcome.getOrNull()
        val error = outcome.exceptionOrNull()
        when {
            reservation != null -> {
                showTicket(parking, reservation)
                updateParkyMood(ParkyMessage.BOOKED)
                refreshWallet()
            }
            // Failures that isUnauthorized accepts close the payment panel and return the user to
            // login instead of showing a toast.
            error != null && isUnauthorized(error) -> {
                findViewById<View>(R.id.paymentPanel).isVisible = false
                showLoginAfterSessionInvalid(localizedString(R.string.arrival_session_expired))
            }
            else -> {
                // The error body is parsed as JSON for its "error" field. Non-HTTP errors and
                // unparsable bodies leave code null, and the generic failure text is used whenever
                // localizedApiError gives null.
                val code = (error as? HttpException)?.response()?.errorBody()?.string()
                    ?.let { runCatching { JSONObject(it).optString("error") }.getOrNull() }
                updateParkyMood(ParkyMessage.ACTION_FAILED)
                Toast.makeText(
                    this@confirmBooking,
                    localizedApiError(code) ?: localizedString(R.string.ui_reservation_failed),
                    Toast.LENGTH_LONG
                ).show()
            }
        }
    }
}

/**
 * Fills the ticket from the reservation map, trying keys in order: ticket_number then id, and
 * payment_status then status; value() turns missing keys into empty strings. The parking name
 * falls back from parking_name to the nested parking's name and then to the parking chosen
 * locally.
 */
private fun MainActivity.showTicket(parking: ParkingPlace, reservation: Map<String, Any?>) {
    findViewById<View>(R.id.paymentPanel).isVisible = false
    findViewById<View>(R.id.ticketPanel).isVisible = true
    fun value(vararg keys: String) = reservationValue(reservation, *keys).orEmpty()
    findViewById<TextView>(R.id.textTicketNumber).text =
        localizedString(R.string.ui_ticket, value("ticket_number", "id"))
    findViewById<TextView>(R.id.textTicketParkingName).text =
        reservationValue(reservation, "parking_name") ?: reservation.reservationParkingValue("name") ?: parking.name
    findViewById<TextView>(R.id.textTicketAmount).text =
        localizedString(R.string.ui_amount, localizedAmountValue(value("amount")))
    findViewById<TextView>(R.id.textTicketPaymentStatus).text =
        "${localizedPaymentMethod(value("payment_method"))} · ${localizedReservationStatus(value("payment_status", "status"))}"
    findViewById<TextView>(R.id.textTicketDuration).text =
        localizedString(R.string.ui_duration, localizedHoursValue(value("duration_hours")))
}
