package com.example.parkiti

import android.net.Uri
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import com.google.android.material.button.MaterialButton
import kotlin.jvm.internal.Ref

fun MainActivity.readParkingImageAsDataUrl(uri: Uri): String? = TODO()

fun MainActivity.syncParkingCoordinatesToDashboard(parkingId: String, latitude: Double, longitude: Double) {}

fun MainActivity.resetGuardianParkingFormAfterSave(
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
    saveParkingButton: MaterialButton,
    parkingPhotosPreview: LinearLayout,
    parkingPhotosStatus: TextView
) {}

fun openTimeDialog(activity: MainActivity, title: String, confirmLabel: String, initialHour: Int, onTimeSelected: (Int, Int) -> Unit) {}

class GuardianHoursConfirm(
    private val parkingHoursInput: EditText,
    private val openingHour: Int,
    private val openingMinute: Int
) : (Int, Int) -> Unit {
    override fun invoke(closingHour: Int, closingMinute: Int) {}
}

fun extractApiId(body: Map<String, Any>?): Long? = TODO()

fun MainActivity.setupGuardianParkingForm() {}

fun MainActivity.openParkingEditForm(parking: MainActivity.ParkingPlace) {}
