/*
 * Pushes GPS coordinates held only in saved parkings to remote guardian parkings that lack them.
 * Each remote parking without coordinates is paired with a saved one, by numeric id or else by a
 * unique name and address match. The saved details are then sent as an update, and a failed
 * request is logged while the loop goes on.
 */
package com.example.parkiti

import android.util.Log
import kotlin.math.abs

internal suspend fun MainActivity.syncGuardianParkings(
    remoteParkings: List<MainActivity.ParkingPlace>,
    savedParkings: List<MainActivity.ParkingPlace>,
    apiToken: String
) {
    remoteParkings
        .filterNot(MainActivity.ParkingPlace::coordinatesKnown)
        .forEach { remote ->
            val remoteId = remote.id.removePrefix("api-").toIntOrNull() ?: return@forEach
            // The fallback keeps a saved parking only if exactly one remote shares its name and
            // address, with no coordinates or coordinates within 0.00005 degrees; two alike
            // coordinate-less remotes count 2, so nothing matches.
            val local = savedParkings.firstOrNull { it.id.removePrefix("api-").toIntOrNull() == remoteId }
                ?: savedParkings
                    .filter { candidate ->
                        candidate.coordinatesKnown &&
                            candidate.name.trim().equals(remote.name.trim(), ignoreCase = true) &&
                            candidate.address.trim().equals(remote.address.trim(), ignoreCase = true)
                    }
                    .filter { candidate ->
                        remoteParkings.count { other ->
                            other.name.trim().equals(candidate.name.trim(), ignoreCase = true) &&
                                other.address.trim().equals(candidate.address.trim(), ignoreCase = true) &&
                                (!other.coordinatesKnown ||
                                    abs(other.latitude - candidate.latitude) < 0.00005 &&
                                    abs(other.longitude - candidate.longitude) < 0.00005)
                        } == 1
                    }
                    .singleOrNull()
                ?: return@forEach
            // A match found by id may itself lack coordinates, and then there is nothing to send.
            if (!local.coordinatesKnown) return@forEach
            runCatching {
                // A missing or non-numeric capacity sends total 1, and a fee of "no" or a
                // non-numeric fee sends price 0.0.
                val response = ParkitiApiClient.service.updateParkingDetails(
                    authorization = "Bearer $apiToken",
                    body = mapOf(
                        "id" to remoteId,
                        "name" to local.name,
                        "zone" to local.address,
                        "total" to (local.capacity?.toIntOrNull() ?: 1),
                        "price" to if (local.fee == "no") 0.0 else (local.fee?.toDoubleOrNull() ?: 0.0),
                        "latitude" to local.latitude,
                        "longitude" to local.longitude
                    )
                )
                check(response.isSuccessful) { "HTTP ${response.code()}" }
                Log.i("Parkiti", "Coordonnées GPS du parking $remoteId synchronisées")
            }.onFailure { error ->
                Log.w("Parkiti", "Impossible de synchroniser les coordonnées du parking $remoteId", error)
            }
        }
}
