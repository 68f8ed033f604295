/*
 * Pushes a guardian's parking to the Parkiti API and then mirrors the result into local storage,
 * the shared allParkings list and the on-screen lists. saveGuardianParking always sends an update
 * with a given remote id. It flags the place as pending when the server reports PENDING approval,
 * moves it to the front of both lists and resets the edit form. guardianParkingSync either creates
 * or updates depending on wasEditing, and after a create it swaps the local id for "api-" plus the
 * server id. Both build the request on Dispatchers.IO and touch views only after withContext
 * returns; cancellation is rethrown and any other failure ends in a toast.
 */
package com.example.parkiti

import android.content.SharedPreferences
import android.util.Log
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import com.example.parkiti.MainActivity.ParkingFilter
import com.example.parkiti.MainActivity.ParkingPlace
import com.google.android.material.button.MaterialButton
import java.util.concurrent.CancellationException
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * The Ref holders let this function share mutable state with its caller (selection callback, photo
 * list, editing id), and they are handed on to resetGuardianParkingForm. The finally block
 * re-enables saveParkingButton on every exit path, cancellation included.
 */
internal suspend fun MainActivity.saveGuardianParking(
    newParking: ParkingPlace,
    guardianState: SharedPreferences,
    parkingUpdatedAt: Long,
    guardianParkingList: LinearLayout,
    currentParkingPanel: View,
    selectGuardianParking: Ref.ObjectRef<((ParkingPlace) -> Unit)?>,
    parkingForm: View,
    saveParkingButton: MaterialButton,
    parkingRemoteId: Int?,
    parkingCapacity: Int?,
    parsedParkingPrice: Double?,
    parkingPhotosChanged: Boolean,
    apiToken: String,
    parkingNameInput: EditText,
    parkingAddressInput: EditText,
    parkingCapacityInput: EditText,
    parkingPriceInput: EditText,
    parkingHoursInput: EditText,
    parkingPhoneInput: EditText,
    parkingDescriptionInput: EditText,
    parkingPhotos: Ref.ObjectRef<MutableList<String>>,
    mainParkingPhotoIndex: Ref.IntRef,
    originalParkingPhotos: Ref.ObjectRef<List<String>>,
    originalMainParkingPhotoIndex: Ref.IntRef,
    parkingCoordinates: TextView,
    editingParkingId: Ref.ObjectRef<String?>,
    parkingFormTitle: TextView,
    parkingPhotosPreview: LinearLayout,
    parkingPhotosStatus: TextView
) {
    try {
        val response = withContext(Dispatchers.IO) {
            // A null hours value is sent as an empty string, while name, zone and coordinates come
            // straight from newParking.
            val body = mutableMapOf<String, Any?>(
                "id" to parkingRemoteId,
                "name" to newParking.name,
                "zone" to newParking.address,
                "total" to parkingCapacity,
                "price" to parsedParkingPrice,
                "hours" to (newParking.hours ?: ""),
                "latitude" to newParking.latitude,
                "longitude" to newParking.longitude
            )
            // Photo keys are added only when the gallery changed. main_photo uses getOrNull, so an
            // index past the end (2 photos, index 2) sends "" instead of throwing.
            if (parkingPhotosChanged) {
                body["photos"] = newParking.photos
                body["main_photo_index"] = newParking.mainPhotoIndex
                body["main_photo"] = newParking.photos.getOrNull(newParking.mainPhotoIndex).orEmpty()
            }
            ParkitiApiClient.service.updateParkingDetails("Bearer $apiToken", body)
        }
        if (response.isSuccessful) {
            // A missing body or missing approval_status gives a null string, and
            // null.equals("PENDING") is false, so the save counts as synced rather than pending.
            val reviewStatus = response.body()?.get("approval_status")?.toString()
            val pendingReview = reviewStatus.equals("PENDING", ignoreCase = true)
            val savedParking = if (pendingReview) newParking.copy(isPending = true) else newParking
            // Drops any stored copy with the same id and puts the saved one first. For example,
            // stored [A, B, C] saving B becomes [B', A, C], with no duplicate.
            val updated = listOf(savedParking) + loadSavedGuardianParkings().filterNot { it.id == newParking.id }
            saveGuardianParkings(updated)
            // The timestamp is keyed per parking id, so each place keeps its own last update time.
            guardianState.edit().putLong("last_update_${newParking.id}", parkingUpdatedAt).apply()
            allParkings = listOf(savedParking) + allParkings.filterNot { it.id == newParking.id }
            renderGuardianParkingList(guardianParkingList, updated)
            currentParkingPanel.visibility = View.VISIBLE
            selectGuardianParking.element?.invoke(savedParking)
            parkingForm.visibility = View.GONE
            // The filter is reset before renderParkings so the main list is drawn with the NEAREST
            // filter.
            activeFilter = ParkingFilter.NEAREST
            renderParkings()
            resetGuardianParkingForm(
                parkingNameInput = parkingNameInput,
                parkingAddressInput = parkingAddressInput,
                parkingCapacityInput = parkingCapacityInput,
                parkingPriceInput = parkingPriceInput,
                parkingHoursInput = parkingHoursInput,
                parkingPhoneInput = parkingPhoneInput,
                parkingDescriptionInput = parkingDescriptionInput,
                parkingPhotos = parkingPhotos,
                mainParkingPhotoIndex = mainParkingPhotoIndex,
                originalParkingPhotos = originalParkingPhotos,
                originalMainParkingPhotoIndex = originalMainParkingPhotoIndex,
                parkingCoordinates = parkingCoordinates,
                editingParkingId = editingParkingId,
                parkingFormTitle = parkingFormTitle,
                saveParkingButton = saveParkingButton,
                parkingPhotosPreview = parkingPhotosPreview,
                parkingPhotosStatus = parkingPhotosStatus
            )
            Toast.makeText(
                this@saveGuardianParking,
                localizedString(
                    this@saveGuardianParking,
                    if (pendingReview) R.string.ui_parking_review_pending else R.string.ui_parking_details_synced
                ),
                Toast.LENGTH_LONG
            ).show()
        } else {
            // The error text prefers the JSON "error" field, then "message". A non-JSON body makes
            // JSONObject throw inside runCatching, and blank results fall back to e.g. "HTTP 422".
            val raw = response.errorBody()?.string().orEmpty()
            throw IllegalStateException(
                runCatching { JSONObject(raw).let { it.optString("error").ifBlank { it.optString("message") } } }.getOrNull()
                    .takeUnless { it.isNullOrBlank() } ?: "HTTP ${response.code()}"
            )
        }
    } catch (exception: CancellationException) {
        // CancellationException is itself an Exception, so it must be caught first and rethrown.
        // Otherwise a cancelled save would show a failure toast and stop cancellation.
        throw exception
    } catch (exception: Exception) {
        Log.w("Parkiti", "Parking synchronization failed", exception)
        // localizedApiError gets the thrown message; when it returns null, the generic sync-failed
        // string is shown.
        Toast.makeText(
            this@saveGuardianParking,
            localizedApiError(this@saveGuardianParking, exception.message)
                ?: localizedString(this@saveGuardianParking, R.string.ui_parking_sync_failed),
            Toast.LENGTH_LONG
        ).show()
    } finally {
        saveParkingButton.isEnabled = true
    }
}

/**
 * Unlike saveGuardianParking, this keeps list order (map instead of prepend), neither resets the
 * form nor touches any button, and only replaces entries already stored under newParking.id.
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
                    payload["main_photo"] = newParking.photos.getOrNull(newParking.mainPhotoIndex).orEmpty()
                }
                val response = if (wasEditing) {
                    // The server id comes from the local id: "api-42" gives 42. An id without a
                    // numeric part after the prefix yields null and throws, which ends in the
                    // pending toast.
                    val remoteId = newParking.id.removePrefix("api-").toIntOrNull()
                        ?: throw IllegalStateException("Ce parking local n'a pas encore d'identifiant serveur")
                    payload["id"] = remoteId
                    ParkitiApiClient.service.updateParkingDetails("Bearer $apiToken", payload)
                } else {
                    ParkitiApiClient.service.createParking("Bearer $apiToken", payload)
                }
                if (!response.isSuccessful) {
                    // Only the status code is reported here; the error body is not read.
                    throw IllegalStateException("HTTP ${response.code()}")
                }

                // An edit keeps the existing id. A create uses the id extracted from the response
                // body, e.g. 57 becomes "api-57".
                val syncedId = if (wasEditing) {
                    newParking.id
                } else {
                    val remoteId = extractApiId(response.body())
                        ?: throw IllegalStateException("Réponse serveur sans identifiant de parking")
                    "api-$remoteId"
                }
                val synced = newParking.copy(id = syncedId)
                // Matching uses the old id, so a created place's local entry is replaced in place
                // by its "api-" version.
                val updated = loadSavedGuardianParkings().map {
                    if (it.id == newParking.id) synced else it
                }
                saveGuardianParkings(updated)
                synced to updated
            }

            // allParkings is also matched on the pre-sync id, because after a create the stored
            // and displayed entries still carry the local id.
            allParkings = allParkings.map { if (it.id == newParking.id) syncedParking else it }
            renderGuardianParkingList(guardianParkingList, updatedParkings)
            // The detail panel is refreshed only if this parking is still the selected one, so a
            // selection made during the request is not overridden.
            if (selectedGuardianParkingId.element == newParking.id) {
                selectGuardianParking.element?.invoke(syncedParking)
            }
            Toast.makeText(this, localizedString(R.string.ui_parking_synced), Toast.LENGTH_SHORT).show()
        } catch (exception: CancellationException) {
            throw exception
        } catch (exception: Exception) {
            // Every non-cancellation failure is shown as "sync pending" without logging, including
            // missing-id and HTTP errors.
            Toast.makeText(
                this,
                localizedString(R.string.ui_parking_sync_pending),
                Toast.LENGTH_LONG
            ).show()
        }
}
