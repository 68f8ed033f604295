package com.example.parkiti

import android.widget.LinearLayout
import android.widget.Toast
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Pushes one guardian parking to the server, then saves and shows the synced copy. Any failure
 * leaves local data unchanged and only shows the pending notice.
 */
suspend fun MainActivity.guardianParkingSync(
    guardianParkingList: LinearLayout,
    selectedGuardianParkingId: Ref.ObjectRef<String?>,
    newParking: MainActivity.ParkingPlace,
    selectGuardianParking: Ref.ObjectRef<((MainActivity.ParkingPlace) -> Unit)?>,
    capacity: Int?,
    price: Double?,
    parkingPhotosChanged: Boolean,
    wasEditing: Boolean,
    apiToken: String
) {
        try {
            val (syncedParking, updatedParkings) = withContext(Dispatchers.IO) {
                val payload = mutableMapOf<String, Any?>(
                    "name" to newParking.name,
                    "zone" to newParking.address,
                    "total" to capacity,
                    "price" to price,
                    "hours" to (newParking.hours ?: ""),
                    "latitude" to newParking.latitude,
                    "longitude" to newParking.longitude
                )
                if (parkingPhotosChanged) {
                    // Send the whole gallery state along with the main photo.
                    payload["photos"] = newParking.photos
                    payload["main_photo_index"] = newParking.mainPhotoIndex
                    // An out-of-range index sends an empty main photo instead of failing.
                    payload["main_photo"] = newParking.photos.getOrNull(newParking.mainPhotoIndex).orEmpty()
                }
                val response = if (wasEditing) {
                    // Only ids of the form "api-<number>" can be updated. A local-only id throws
                    // and ends in the pending notice.
                    val remoteId = newParking.id.removePrefix("api-").toIntOrNull()
                        ?: throw IllegalStateException("Ce parking local n'a pas encore d'identifiant serveur")
                    payload["id"] = remoteId
                    ParkitiApiClient.service.updateParkingDetails("Bearer $apiToken", payload)
                } else {
                    ParkitiApiClient.service.createParking("Bearer $apiToken", payload)
                }
                if (!response.isSuccessful) {
                    throw IllegalStateException("HTTP ${response.code()}")
                }

                val syncedId = if (wasEditing) {
                    newParking.id
                } else {
                    val remoteId = extractApiId(response.body())
                        ?: throw IllegalStateException("Réponse serveur sans identifiant de parking")
                    "api-$remoteId"
                }
                // A new parking moves from its local id to "api-<server id>". Lookups below still
                // match the old id so the same entry is replaced.
                val synced = newParking.copy(id = syncedId)
                val updated = loadSavedGuardianParkings().map {
                    if (it.id == newParking.id) synced else it
                }
                // Saved only after a successful response, so a failed sync never rewrites storage.
                saveGuardianParkings(updated)
                synced to updated
            }

            allParkings = allParkings.map { if (it.id == newParking.id) syncedParking else it }
            renderGuardianParkingList(guardianParkingList, updatedParkings)
            // Reselect with the new object only if the user still has this parking open.
            if (selectedGuardianParkingId.element == newParking.id) {
                selectGuardianParking.element?.invoke(syncedParking)
            }
            Toast.makeText(this, localizedString(R.string.ui_parking_synced), Toast.LENGTH_SHORT).show()
        } catch (exception: Exception) {
            Toast.makeText(
                this,
                localizedString(R.string.ui_parking_sync_pending),
                Toast.LENGTH_LONG
            ).show()
        }
}
