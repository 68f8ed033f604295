/*
 * Fills the parking form with an existing place so the user can edit it, writing into shared Ref
 * holders and views that the caller owns. Each call sets the edit id and the edit labels, copies
 * the text fields, and loads the photo list with a clamped main index, keeping a snapshot of both.
 * It then redraws the photo strip through MainActivity.renderParkingPhotos, stores the coordinates
 * on the activity and shows the form last.
 */
package com.example.parkiti

import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.view.isVisible
import com.google.android.material.button.MaterialButton
import java.util.Locale
import kotlin.jvm.internal.Ref

/**
 * The caller shares these Ref holders, so anyone else holding the same Ref sees the assignments
 * made here.
 */
internal class ParkingPlaceFormFiller(
    private val editingParkingId: Ref.ObjectRef<String?>,
    private val parkingFormTitle: TextView,
    private val activity: MainActivity,
    private val saveParkingButton: MaterialButton,
    private val parkingNameInput: EditText,
    private val parkingAddressInput: EditText,
    private val parkingCapacityInput: EditText,
    private val parkingPriceInput: EditText,
    private val parkingHoursInput: EditText,
    private val parkingPhotos: Ref.ObjectRef<MutableList<String>>,
    private val mainParkingPhotoIndex: Ref.IntRef,
    private val originalParkingPhotos: Ref.ObjectRef<List<String>>,
    private val originalMainParkingPhotoIndex: Ref.IntRef,
    private val parkingCoordinates: TextView,
    private val parkingForm: View,
    private val parkingPhotosPreview: LinearLayout,
    private val parkingPhotosStatus: TextView
) : (MainActivity.ParkingPlace) -> Unit {
    override fun invoke(place: MainActivity.ParkingPlace) {
            editingParkingId.element = place.id
            parkingFormTitle.text = activity.localizedString(R.string.ui_parking_edit)
            saveParkingButton.text = activity.localizedString(R.string.ui_parking_save_changes)
            parkingNameInput.setText(place.name)
            parkingAddressInput.setText(place.address)
            parkingCapacityInput.setText(place.capacity ?: "")
            // A fee of "no" is shown as "0", and a null fee leaves the field empty.
            parkingPriceInput.setText(if (place.fee == "no") "0" else place.fee ?: "")
            parkingHoursInput.setText(place.hours ?: "")
            parkingPhotos.element = place.photos.toMutableList()
            // Keeps the main index inside the list. With 3 photos an index of 5 becomes 2. With no
            // photos the upper bound is coerced to 0, so the index is 0.
            mainParkingPhotoIndex.element = place.mainPhotoIndex.coerceIn(0, (parkingPhotos.element.size - 1).coerceAtLeast(0))
            // toList makes a copy, so the snapshot stays fixed when parkingPhotos is edited later.
            originalParkingPhotos.element = parkingPhotos.element.toList()
            originalMainParkingPhotoIndex.element = mainParkingPhotoIndex.element
            MainActivity.renderParkingPhotos(
                parkingPhotosPreview,
                parkingPhotos,
                parkingPhotosStatus,
                activity,
                mainParkingPhotoIndex
            )
            activity.parkingLatitude = place.latitude
            activity.parkingLongitude = place.longitude
            activity.parkingLocationDefined = place.coordinatesKnown
            // Locale.US keeps a dot as the decimal separator, so 48.8566 prints as 48.85660.
            parkingCoordinates.text = if (place.coordinatesKnown) {
                parkingCoordinates.setTextColor(activity.getColor(R.color.parkiti_success))
                "GPS : %.5f, %.5f".format(
                    Locale.US,
                    activity.parkingLatitude,
                    activity.parkingLongitude
                )
            } else {
                parkingCoordinates.setTextColor(activity.getColor(R.color.parkiti_danger))
                activity.localizedString(R.string.ui_gps_use_current)
            }
            parkingForm.isVisible = true
        }
}
