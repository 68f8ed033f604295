/*
 * Fetches authenticated parkings, keeps those whose trimmed guardian equals ownerName ignoring
 * case, and converts them, dropping failed conversions.
 */
package com.example.parkiti

internal suspend fun MainActivity.loadRemoteGuardianParkings(
    ownerName: String,
    authToken: String,
    cacheOwner: String
): List<MainActivity.ParkingPlace> {
    return ParkitiApiClient.service
        .getParkingsAuthenticated("Bearer $authToken")
        .data
        .filter { it.guardian?.trim()?.equals(ownerName, ignoreCase = true) == true }
        .mapNotNull { toParkingPlace(it, cacheOwner) }
}
