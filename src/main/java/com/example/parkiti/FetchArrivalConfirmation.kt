/*
 * Sends an arrival confirmation through ParkitiApiClient.service and turns the reply into an
 * ArrivalConfirmationResult. A non-2xx reply is parsed for a JSON error code, and that code picks
 * the message resource before the HTTP status does. A 2xx reply is read for loosely typed success
 * and already_confirmed flags. confirmed is null on any failure, true on a fresh confirmation and
 * false when the server reports an earlier one. Coroutine cancellation is rethrown, while any
 * other exception becomes a null result.
 */
package com.example.parkiti

import android.util.Log
import java.util.concurrent.CancellationException
import org.json.JSONObject

suspend fun fetchArrivalConfirmation(
    parkingId: Int,
    ticketId: String,
    qrContent: String,
    paymentCollected: Boolean,
    token: String
): MainActivity.ArrivalConfirmationResult {
    return try {
        val response = ParkitiApiClient.service.confirmArrival(
            "Bearer $token",
            mapOf(
                "parking_id" to parkingId,
                "reservation_id" to ticketId,
                "qr_code" to qrContent,
                "payment_collected" to paymentCollected
            )
        )
        if (!response.isSuccessful) {
            val rawError = response.errorBody()?.string().orEmpty()
            // An empty or non-JSON body makes JSONObject throw, so errorCode falls back to an
            // empty string and only the HTTP status chooses the message.
            val errorCode = runCatching { JSONObject(rawError).optString("error") }.getOrDefault("")
            Log.w("Parkiti", "Arrival confirmation rejected: HTTP ${response.code()}, $errorCode")
            // A recognised code wins over the status: a 404 carrying TOO_EARLY shows
            // arrival_too_early, not arrival_ticket_not_found.
            val messageResId = when (errorCode) {
                "PARKING_NOT_OWNED" -> R.string.arrival_parking_not_owned
                "RESERVATION_NOT_FOUND" -> R.string.arrival_ticket_not_found
                "RESERVATION_EXPIRED", "RESERVATION_ALREADY_CHANGED" -> R.string.arrival_ticket_expired
                "TOO_EARLY" -> R.string.arrival_too_early
                "PARKING_UNAVAILABLE" -> R.string.arrival_parking_unavailable
                "UNAUTHENTICATED" -> R.string.arrival_session_expired
                else -> when (response.code()) {
                    401 -> R.string.arrival_session_expired
                    403 -> R.string.arrival_parking_not_owned
                    404 -> R.string.arrival_ticket_not_found
                    else -> R.string.arrival_confirmation_failed
                }
            }
            MainActivity.ArrivalConfirmationResult(
                confirmed = null,
                errorResId = messageResId
            )
        } else {
            val body = response.body()
            // The flag is coerced from several JSON shapes: true, 1, "TRUE" or "1" count as
            // success, while 0, 0.5 (toInt gives 0), "yes", a missing key or a null body count as
            // failure.
            val success = when (val value = body?.get("success")) {
                is Boolean -> value
                is Number -> value.toInt() != 0
                is String -> value.equals("true", ignoreCase = true) || value == "1"
                else -> false
            }
            if (!success) {
                Log.w("Parkiti", "Arrival confirmation was not accepted by the server")
            }
            if (!success) {
                MainActivity.ArrivalConfirmationResult(
                    confirmed = null
                )
            } else {
                val alreadyConfirmed = when (val value = body?.get("already_confirmed")) {
                    is Boolean -> value
                    is Number -> value.toInt() != 0
                    is String -> value.equals("true", ignoreCase = true) || value == "1"
                    else -> false
                }
                // An already_confirmed value of true yields confirmed = false, which separates a
                // repeat confirmation from a new arrival; no errorResId is set on this path.
                MainActivity.ArrivalConfirmationResult(
                    confirmed = !alreadyConfirmed
                )
            }
        }
    } catch (error: CancellationException) {
        // Rethrown so coroutine cancellation still propagates instead of being reported as a
        // failed request.
        throw error
    } catch (error: Exception) {
        Log.w("Parkiti", "Arrival confirmation request failed", error)
        MainActivity.ArrivalConfirmationResult(
            confirmed = null
        )
    }
}
