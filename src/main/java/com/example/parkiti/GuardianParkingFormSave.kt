/*
 * Saves the guardian's parking form, holding its views together with its mutable state (editing
 * id, photo list, main photo index and their starting values) in Ref boxes. These boxes are shared
 * with setupGuardianParkingForm and the calls that receive them. saveGuardianParkingForm validates
 * the name and capacity, then builds a ParkingPlace from the parking being edited or a fresh local
 * one. It then takes one of two paths. An "api-<number>" id goes to saveGuardianParking in a
 * coroutine, with the save button disabled. Any other id is written to phone storage and
 * allParkings, the list is redrawn, the form is reset and hidden, and guardianParkingSync is
 * launched.
 */
package com.example.parkiti

import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.core.view.isVisible
import androidx.lifecycle.lifecycleScope
import com.example.parkiti.MainActivity.ParkingPlace
import com.google.android.material.button.MaterialButton
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.launch

/**
 * The parking form's views and the state setupGuardianParkingForm keeps for it.
 */
internal class GuardianParkingFormViews(
    val panel: View,
    val title: TextView,
    val name: EditText,
    val address: EditText,
    val capacity: EditText,
    val price: EditText,
    val hours: EditText,
    val phone: EditText,
    val description: EditText,
    val photosPreview: LinearLayout,
    val photosStatus: TextView,
    val coordinates: TextView,
    val saveButton: MaterialButton,
    val editingParkingId: Ref.ObjectRef<String?>,
    val photos: Ref.ObjectRef<MutableList<String>>,
    val mainPhotoIndex: Ref.IntRef,
    val originalPhotos: Ref.ObjectRef<List<String>>,
    val originalMainPhotoIndex: Ref.IntRef
) {
    /**
     * The arguments are positional, so their order has to follow resetGuardianParkingForm's
     * parameter list.
     */
    fun reset(activity: MainActivity) = activity.resetGuardianParkingForm(
        name, address, capacity, price, hours, phone, description, photos, mainPhotoIndex, originalPhotos,
        originalMainPhotoIndex, coordinates, editingParkingId, title, saveButton, photosPreview, photosStatus
    )
}

/**
 * Checks the form, then saves the parking: a server parking being edited goes to the server first
 * (saveGuardianParking); a new or local-only one is stored on the phone, then synced.
 */
internal fun MainActivity.saveGuardianParkingForm(form: GuardianParkingFormViews) {
    val name = form.name.text.toString().trim()
    // Non-numeric, zero or negative input becomes null: "abc" or "0" gives null, while " 12 "
    // gives 12.
    val capacity = form.capacity.text.toString().trim().toIntOrNull()?.takeIf { it > 0 }
    // The name is checked first, so an empty name stops the save before the capacity gets its
    // error.
    if (name.isEmpty()) {
        form.name.error = localizedString(R.string.ui_required)
        return
    }
    if (capacity == null) {
        val message = localizedString(R.string.ui_parking_capacity_invalid)
        form.capacity.error = message
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
        return
    }
    // A comma is accepted as the decimal mark, so "2,5" gives 2.5. A blank or unparsable price
    // does not block the save; it only leaves fee null.
    val price = form.price.text.toString().trim().replace(',', '.').toDoubleOrNull()
    // This is null for a new parking, so none of the lookups below match and a "local-<now>"
    // parking is created.
    val editingId = form.editingParkingId.element
    val now = System.currentTimeMillis()
    val saved = loadSavedGuardianParkings()
    // The stored copy is preferred, then the loaded one. copy overwrites only the listed fields,
    // so every other field keeps the found parking's value. A price of 0 becomes "no".
    val parking = (saved.firstOrNull { it.id == editingId } ?: allParkings.firstOrNull { it.id == editingId }
        ?: ParkingPlace("local-$now", name, "", 0.0, 0.0, false, availableSpaces = capacity)).copy(
        name = name,
        address = form.address.text.toString().trim(),
        latitude = parkingLatitude,
        longitude = parkingLongitude,
        coordinatesKnown = parkingLocationDefined,
        capacity = capacity.toString(),
        fee = price?.let { if (it == 0.0) "no" else apiScalarText(it) },
        hours = form.hours.text.toString().ifBlank { null },
        photos = form.photos.element.toList(),
        mainPhotoIndex = form.mainPhotoIndex.element,
        sourceUpdatedAtMs = now
    )
    // These are compared with the values held in originalPhotos and originalMainPhotoIndex, so
    // reordering or only changing the main photo still counts as a change.
    val photosChanged = parking.photos != form.originalPhotos.element ||
        parking.mainPhotoIndex != form.originalMainPhotoIndex.element
    val token = currentApiToken()
    // "api-42" gives 42, while "local-1700" or "api-x" give null and take the local path below.
    val remoteId = editingId?.takeIf { it.startsWith("api-") }?.removePrefix("api-")?.toIntOrNull()
    if (remoteId != null) {
        // The button is disabled before launching, so a second tap cannot start another server
        // save while this one runs.
        form.saveButton.isEnabled = false
        lifecycleScope.launch {
            saveGuardianParking(
                parking, sessionPreferences(), now, findViewById(R.id.guardianParkingList),
                findViewById(R.id.guardianDefaultParkingPanel), selectGuardianParking, form.panel, form.saveButton,
                remoteId, capacity, price, photosChanged, token, form.name, form.address, form.capacity, form.price,
                form.hours, form.phone, form.description, form.photos, form.mainPhotoIndex, form.originalPhotos,
                form.originalMainPhotoIndex, form.coordinates, form.editingParkingId, form.title, form.photosPreview,
                form.photosStatus
            )
        }
        // Returning here keeps the local-storage path below from also running for a server
        // parking.
        return
    }
    val parkingList = findViewById<LinearLayout>(R.id.guardianParkingList)
    // The saved parking goes first and any older entry with the same id is dropped, so the list
    // never holds two copies of it.
    val updated = listOf(parking) + saved.filterNot { it.id == parking.id }
    saveGuardianParkings(updated)
    // The same replace-and-prepend is applied to the in-memory list used elsewhere in the
    // activity.
    allParkings = listOf(parking) + allParkings.filterNot { it.id == parking.id }
    renderGuardianParkingList(parkingList, updated)
    // Resetting is safe before the sync starts, because the sync receives captured values
    // (parking, capacity, price) rather than reading the form.
    form.reset(this)
    form.panel.isVisible = false
    lifecycleScope.launch {
        // wasEditing is true for any edited parking, including local-only ones, not just server
        // ones.
        guardianParkingSync(
            parkingList, selectedGuardianParkingId, parking, selectGuardianParking, capacity, price,
            photosChanged, wasEditing = editingId != null, apiToken = token
        )
    }
}
