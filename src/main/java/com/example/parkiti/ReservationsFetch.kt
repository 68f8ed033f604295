/*
 * Returns the reservation list, sending the token as a bearer authorization header.
 */
package com.example.parkiti

internal suspend fun fetchGuardianReservations(apiToken: String): List<Map<String, Any?>> {
    return ParkitiApiClient.service
        .getReservations("Bearer $apiToken")
        .data
}
