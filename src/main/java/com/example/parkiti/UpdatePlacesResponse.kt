/*
 * Builds the occupancy payload for the selected parking and sends it to the authenticated or the
 * public update endpoint. The parking id comes from the selected id with its "api-" prefix
 * removed, and the token comes from guardianState.
 */
package com.example.parkiti

import android.content.SharedPreferences
import android.widget.TextView
import java.util.Date
import kotlin.jvm.internal.Ref
import retrofit2.Response

internal suspend fun MainActivity.updatePlacesResponse(
    selectedGuardianParkingId: Ref.ObjectRef<String?>,
    guardianState: SharedPreferences,
    guardianParkingTitle: TextView,
    occupiedPlaces: Int,
    guardianCapacity: Ref.IntRef,
    updateTimestamp: Long?,
): Response<Map<String, Any>> {
    // Server-side parkings carry an "api-" prefix in front of their numeric id
    val parkingId = selectedGuardianParkingId.element?.removePrefix("api-")?.toIntOrNull()
    // A missing token yields an empty string, which forces the public endpoint below.
    val apiToken = guardianState.getString("api_token", "").orEmpty()
    // updated_at uses updateTimestamp when it is given, otherwise the current time, formatted
    // through gmtDateFormat.
    val payload = mutableMapOf<String, Any>(
        "name" to guardianParkingTitle.text.toString(),
        "occupied" to occupiedPlaces,
        "available" to availablePlaces,
        "total" to guardianCapacity.element,
        "updated_at" to gmtDateFormat("yyyy-MM-dd HH:mm:ss").format(Date(updateTimestamp ?: System.currentTimeMillis()))
    )
    // The id is sent only when it parses, so "api-12" adds id 12, and a null or non-numeric id
    // leaves it out.
    if (parkingId != null) payload["id"] = parkingId
    // The Bearer endpoint needs both a parsed id and a non-blank token, so "api-12" with no saved
    // token still goes to the public endpoint.
    return if (parkingId != null && apiToken.isNotBlank()) {
        ParkitiApiClient.service.updateParking("Bearer $apiToken", payload)
    } else {
        ParkitiApiClient.service.updateParkingPublic(payload)
    }
}
