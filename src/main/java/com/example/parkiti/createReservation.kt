/*
 * Posts a reservation body through the shared API service, passing the token prefixed with "Bearer
 * ".
 */
package com.example.parkiti

import retrofit2.Response

internal suspend fun createReservation(
    token: String,
    requestBody: Map<String, @JvmSuppressWildcards Any?>
): Response<Map<String, Any>> = ParkitiApiClient.service.createReservation(
    "Bearer $token",
    requestBody
)
