/*
 * Confirms a departure through ParkitiApiClient.service and builds a DepartureConfirmationResult
 * from the reply. Failures exit early through departureFailure with a message resource in three
 * cases, checked in order: a non-2xx status, an empty body, and a success flag that is not true.
 * On success, the payload returned by extractReservationPayload supplies the durations, timestamps
 * and overtime figures, while daily_stats is read straight from the body. Cancellation is
 * rethrown, and any other exception maps to departure_confirmation_failed.
 */
package com.example.parkiti

import android.util.Log
import java.util.concurrent.CancellationException
import org.json.JSONObject

internal suspend fun MainActivity.fetchDepartureConfirmation(
    parkingId: Int,
    parkingName: String,
    ticketId: String,
    qrContent: String,
    token: String
): MainActivity.DepartureConfirmationResult {
    return try {
        // The ticket id and the QR content are each sent under three key spellings, and the
        // parking is sent both by id and by name.
        val requestBody = mapOf(
            "parking_id" to parkingId,
            "parking" to parkingName,
            "reservation_id" to ticketId,
            "reservationId" to ticketId,
            "ticket" to ticketId,
            "qr_code" to qrContent,
            "qrCode" to qrContent,
            "qr_content" to qrContent
        )
        val response = ParkitiApiClient.service.confirmDeparture("Bearer $token", requestBody)
        if (!response.isSuccessful) {
            val errorBody = response.errorBody()?.string().orEmpty()
            // A non-JSON or empty error body gives null here, which matches no code and drops
            // through to the status mapping.
            val errorCode = runCatching { JSONObject(errorBody).optString("error") }.getOrNull()
            Log.w("Parkiti", "Departure confirmation rejected: HTTP ${response.code()}, $errorCode")
            // Codes are checked before the status, so a 409 carrying DRIVER_WALLET_UNAVAILABLE
            // shows departure_wallet_unavailable rather than departure_vehicle_not_active.
            return departureFailure(
                when (errorCode) {
                    "INSUFFICIENT_WALLET_BALANCE_FOR_OVERTIME" -> R.string.overtime_wallet_insufficient
                    "RESERVATION_NOT_ACTIVE" -> R.string.departure_vehicle_not_active
                    "RESERVATION_ALREADY_CHANGED" -> R.string.departure_vehicle_not_active
                    "RESOURCE_NOT_FOUND" -> R.string.departure_api_outdated
                    "DRIVER_WALLET_UNAVAILABLE" -> R.string.departure_wallet_unavailable
                    "PARKING_NOT_OWNED" -> R.string.arrival_parking_not_owned
                    "RESERVATION_NOT_FOUND" -> R.string.arrival_ticket_not_found
                    "UNAUTHENTICATED" -> R.string.arrival_session_expired
                    else -> when (response.code()) {
                        401 -> R.string.arrival_session_expired
                        403 -> R.string.arrival_parking_not_owned
                        404 -> R.string.departure_api_outdated
                        409 -> R.string.departure_vehicle_not_active
                        else -> R.string.departure_confirmation_failed
                    }
                }
            )
        }

        // A 2xx reply with no parsed body counts as a failure, not as a confirmation.
        val body = response.body() ?: run {
            Log.w("Parkiti", "Departure confirmation returned an empty HTTP ${response.code()} response")
            return departureFailure(R.string.departure_confirmation_failed)
        }
        val success = when (val value = body["success"]) {
            is Boolean -> value
            is Number -> value.toInt() != 0
            is String -> value.equals("true", ignoreCase = true) || value == "1"
            null -> false
            else -> false
        }
        if (!success) {
            // On a 2xx reply the status cannot distinguish failures, so this shorter mapping
            // relies only on the body's error value; a missing value becomes an empty string and
            // the generic message.
            val errorCode = body["error"]?.toString().orEmpty()
            Log.w("Parkiti", "Departure confirmation not accepted: HTTP ${response.code()}, $errorCode")
            return departureFailure(
                when (errorCode) {
                    "INSUFFICIENT_WALLET_BALANCE_FOR_OVERTIME" -> R.string.overtime_wallet_insufficient
                    "RESERVATION_NOT_ACTIVE" -> R.string.departure_vehicle_not_active
                    "RESERVATION_ALREADY_CHANGED" -> R.string.departure_vehicle_not_active
                    "RESOURCE_NOT_FOUND" -> R.string.departure_api_outdated
                    else -> R.string.departure_confirmation_failed
                }
            )
        }
        // Coerced the same way as success; true means the departure was recorded earlier, so
        // confirmed comes out false.
        val alreadyConfirmed = when (val value = body["already_confirmed"]) {
            is Boolean -> value
            is Number -> value.toInt() != 0
            is String -> value.equals("true", ignoreCase = true) || value == "1"
            else -> false
        }
        // When reservation is null, every duration and timestamp below is null and the overtime
        // figures fall back to zero.
        val reservation = extractReservationPayload(body)
        MainActivity.DepartureConfirmationResult(
            confirmed = !alreadyConfirmed,
            durationSeconds = reservation?.let {
                reservationValue(it, "parking_duration_seconds")?.toLongOrNull()
            },
            // Booked hours converted to seconds
            bookedDurationSeconds = reservation?.let {
                // Only finite positive hours are kept: 1.5 becomes 5400 seconds, while "0", "-2"
                // or "NaN" leave bookedDurationSeconds null.
                reservationValue(it, "duration_hours", "durationHours", "hours")
                    ?.toDoubleOrNull()
                    ?.takeIf { hours -> hours > 0.0 && hours.isFinite() }
            }?.let { hours -> (hours * 60.0 * 60.0).toLong() },
            arrivedAt = reservation?.let { reservationValue(it, "arrival_confirmed_at") },
            departedAt = reservation?.let { reservationValue(it, "departure_confirmed_at") },
            overtimeHours = reservation?.let { reservationValue(it, "overtime_hours")?.toIntOrNull() } ?: 0,
            overtimeFeeMinor = reservation?.let {
                // Absent or non-numeric overtime values default to 0 hours and 0 minor units
                // rather than null.
                reservationValue(it, "overtime_amount_minor")?.toLongOrNull()
            } ?: 0L,
            ownerDailyStats = body["daily_stats"] as? Map<String, Any?>
        )
    } catch (error: CancellationException) {
        // Rethrown so that cancelling the calling coroutine is not logged and shown as a failed
        // departure.
        throw error
    } catch (error: Exception) {
        Log.w("Parkiti", "Departure confirmation request failed", error)
        departureFailure(R.string.departure_confirmation_failed)
    }
}
