/*
 * Backs the guardian's parking form. Setup finds the form views, keeps the editing id, the photo
 * lists and the main photo indexes in Ref holders shared by every listener, and wires the add,
 * hours, photo, location and save actions. A ParkingPlaceFormFiller stored in the panel's tag lets
 * openParkingEditForm load an existing parking into the same state. Picked images are shrunk and
 * encoded as JPEG data URLs. Coordinates set for a parking are written to the saved list and the
 * in-memory list and, for server parkings, also sent to the API.
 */
package com.example.parkiti

import android.app.TimePickerDialog
import android.content.DialogInterface
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.util.Base64
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.view.isVisible
import androidx.lifecycle.lifecycleScope
import com.example.parkiti.MainActivity.ParkingPlace
import com.google.android.material.button.MaterialButton
import java.io.ByteArrayOutputStream
import java.util.Locale
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * This is the pixel limit for the longer side of an uploaded photo.
 */
private const val MAX_PHOTO_SIDE = 1280

/**
 * The picked image as a JPEG data URL no larger than MAX_PHOTO_SIDE on its longer side, or null when
 * it cannot be read or decoded.
 */
fun MainActivity.readParkingImageAsDataUrl(uri: Uri): String? = runCatching {
    // The first pass reads only the image size and decodes no pixels.
    val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
    contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, bounds) }
    val longest = maxOf(bounds.outWidth, bounds.outHeight)
    // A side of zero or less means the stream could not be read as an image.
    if (longest <= 0) return@runCatching null
    // Subsampling while decoding keeps a camera photo from being held in memory at full size.
    var sample = 1
    // Picks the largest power of two that still leaves the longer side at least MAX_PHOTO_SIDE.
    // For a 5000 px side the sample is 2 (2500 px), because 5000 / 4 = 1250 is already below 1280.
    while (longest / (sample * 2) >= MAX_PHOTO_SIDE) sample *= 2
    val options = BitmapFactory.Options().apply { inSampleSize = sample }
    val decoded = contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, options) }
        ?: return@runCatching null
    // This step scales exactly to the limit: a 2500 px decode is scaled by 1280 / 2500 down to
    // 1280. Images already at or under 1280 px are kept as decoded.
    val scale = MAX_PHOTO_SIDE.toFloat() / maxOf(decoded.width, decoded.height)
    val bitmap = if (scale >= 1f) decoded else Bitmap.createScaledBitmap(
        decoded, (decoded.width * scale).toInt().coerceAtLeast(1), (decoded.height * scale).toInt().coerceAtLeast(1), true
    )
    // The JPEG is written at quality 85, and NO_WRAP keeps the base64 on one line inside the data
    // URL.
    val jpeg = ByteArrayOutputStream().also { bitmap.compress(Bitmap.CompressFormat.JPEG, 85, it) }.toByteArray()
    "data:image/jpeg;base64," + Base64.encodeToString(jpeg, Base64.NO_WRAP)
}.getOrNull()

/**
 * Stores the point on the saved copy of the parking and, for a server parking, sends it right away.
 */
fun MainActivity.syncParkingCoordinatesToDashboard(parkingId: String, latitude: Double, longitude: Double) {
    // Only the parking with a matching id is replaced, with coordinatesKnown set so that merging
    // and distance code will use the point.
    val located = { parking: ParkingPlace ->
        if (parking.id == parkingId) parking.copy(latitude = latitude, longitude = longitude, coordinatesKnown = true) else parking
    }
    // Both local copies are updated before the network call, so the point is kept even when the
    // send fails.
    saveGuardianParkings(loadSavedGuardianParkings().map(located))
    allParkings = allParkings.map(located)
    // Ids without the "api-" prefix, or with a non-integer rest, are local-only and stop here;
    // "api-17" sends id 17.
    val remoteId = parkingId.takeIf { it.startsWith("api-") }?.removePrefix("api-")?.toIntOrNull() ?: return
    val token = currentApiToken()
    val revision = accountSessionState.revision
    lifecycleScope.launch {
        val response = runCatching {
            withContext(Dispatchers.IO) {
                ParkitiApiClient.service.updateParkingDetails(
                    "Bearer $token", mapOf("id" to remoteId, "latitude" to latitude, "longitude" to longitude)
                )
            }
        }.getOrNull()
        if (!isCurrentSession(token, revision)) return@launch
        // Only a 401 ends the session; every other failure shows the pending toast.
        if (response?.code() == 401) {
            showLoginAfterSessionInvalid(localizedString(R.string.arrival_session_expired))
            return@launch
        }
        val message = if (response?.isSuccessful == true) R.string.ui_gps_synced else R.string.ui_gps_sync_pending
        Toast.makeText(this@syncParkingCoordinatesToDashboard, localizedString(message), Toast.LENGTH_SHORT).show()
    }
}

/**
 * Empties the form and brings it back to adding a new parking.
 */
fun MainActivity.resetGuardianParkingForm(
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
) {
    // Clears both the text and any validation error on each field.
    listOf(
        parkingNameInput, parkingAddressInput, parkingCapacityInput, parkingPriceInput,
        parkingHoursInput, parkingPhoneInput, parkingDescriptionInput
    ).forEach {
        it.setText("")
        it.error = null
    }
    parkingPhotos.element = mutableListOf()
    mainParkingPhotoIndex.element = 0
    originalParkingPhotos.element = emptyList()
    originalMainParkingPhotoIndex.element = 0
    editingParkingId.element = null
    // These coordinates are activity properties, and clearing them keeps a new parking from taking
    // the previous parking's point.
    parkingLatitude = 0.0
    parkingLongitude = 0.0
    parkingLocationDefined = false
    parkingCoordinates.text = ""
    parkingFormTitle.text = localizedString(R.string.ui_add_a_new_parking)
    saveParkingButton.text = localizedString(R.string.ui_save)
    MainActivity.renderParkingPhotos(parkingPhotosPreview, parkingPhotos, parkingPhotosStatus, this, mainParkingPhotoIndex)
}

/**
 * The picker opens at initialHour:00 in a 24-hour view.
 */
fun openTimeDialog(activity: MainActivity, title: String, confirmLabel: String, initialHour: Int, onTimeSelected: (Int, Int) -> Unit) {
    TimePickerDialog(
        activity, R.style.Theme_Parkiti_TimePickerDialog, { _, hour, minute -> onTimeSelected(hour, minute) },
        initialHour, 0, true
    ).apply {
        setTitle(title)
        // The dialog is its own click listener: its positive button reports the time set.
        setButton(DialogInterface.BUTTON_POSITIVE, confirmLabel, this)
    }.show()
}

/**
 * Writes the opening and closing times as "HH:mm - HH:mm"; for example, 8:00 and 18:30 give "08:00
 * - 18:30". Locale.US keeps ASCII digits whatever the device locale is.
 */
class GuardianHoursConfirm(
    private val parkingHoursInput: EditText,
    private val openingHour: Int,
    private val openingMinute: Int
) : (Int, Int) -> Unit {
    override fun invoke(closingHour: Int, closingMinute: Int) {
        parkingHoursInput.setText(
            "%02d:%02d - %02d:%02d".format(Locale.US, openingHour, openingMinute, closingHour, closingMinute)
        )
    }
}

/**
 * The new parking's id in a create response: its "id", or that of its "data" (Gson numbers come as
 * Doubles, 12.0 gives 12).
 */
fun extractApiId(body: Map<String, Any>?): Long? =
    (body?.get("id") ?: (body?.get("data") as? Map<*, *>)?.get("id"))?.let { apiScalarText(it)?.toLongOrNull() }

fun MainActivity.setupGuardianParkingForm() {
    val parkingForm = findViewById<View>(R.id.parkingFormPanel)
    val parkingFormTitle = findViewById<TextView>(R.id.parkingFormTitle)
    val nameInput = findViewById<EditText>(R.id.editParkingName)
    val addressInput = findViewById<EditText>(R.id.editParkingAddress)
    val capacityInput = findViewById<EditText>(R.id.editParkingCapacity)
    val priceInput = findViewById<EditText>(R.id.editParkingPrice)
    val hoursInput = findViewById<EditText>(R.id.editParkingHours)
    val phoneInput = findViewById<EditText>(R.id.editParkingPhone)
    val descriptionInput = findViewById<EditText>(R.id.editParkingDescription)
    val photosPreview = findViewById<LinearLayout>(R.id.parkingPhotosPreview)
    val photosStatus = findViewById<TextView>(R.id.textParkingPhotosStatus)
    val coordinates = findViewById<TextView>(R.id.textParkingCoordinates)
    val saveButton = findViewById<MaterialButton>(R.id.buttonSaveParking)
    // These Ref holders are shared by reference between the form views, the filler, the photo
    // picker and the coordinates callback, so a change made by one is seen by all.
    val editingParkingId = Ref.ObjectRef<String?>()
    val parkingPhotos = Ref.ObjectRef<MutableList<String>>().apply { element = mutableListOf() }
    val mainParkingPhotoIndex = Ref.IntRef()
    val originalParkingPhotos = Ref.ObjectRef<List<String>>().apply { element = emptyList() }
    val originalMainParkingPhotoIndex = Ref.IntRef()
    val form = GuardianParkingFormViews(
        parkingForm, parkingFormTitle, nameInput, addressInput, capacityInput, priceInput, hoursInput, phoneInput,
        descriptionInput, photosPreview, photosStatus, coordinates, saveButton, editingParkingId, parkingPhotos,
        mainParkingPhotoIndex, originalParkingPhotos, originalMainParkingPhotoIndex
    )
    // The cards' edit action reaches the form's state through the panel.
    parkingForm.tag = ParkingPlaceFormFiller(
        editingParkingId, parkingFormTitle, this, saveButton, nameInput, addressInput, capacityInput, priceInput,
        hoursInput, parkingPhotos, mainParkingPhotoIndex, originalParkingPhotos, originalMainParkingPhotoIndex,
        coordinates, parkingForm, photosPreview, photosStatus
    )
    // The form is reset once at setup and again on every add tap, so it opens empty and out of
    // edit mode.
    form.reset(this)
    findViewById<View>(R.id.buttonAddParking).setOnClickListener {
        form.reset(this)
        parkingForm.isVisible = true
    }
    // Tapping the hours field opens the opening-time picker at 8:00; GuardianHoursPicker takes the
    // chosen time from there.
    hoursInput.setOnClickListener {
        openTimeDialog(
            this, localizedString(R.string.ui_opening_time), localizedString(R.string.ui_next), 8,
            GuardianHoursPicker(this, hoursInput)
        )
    }
    // Because registerForActivityResult has to be called before the activity is started, this
    // setup must run early.
    val pickPhotos = registerForActivityResult(
        ActivityResultContracts.GetMultipleContents(),
        GuardianPhotoPicker(parkingPhotos, this, mainParkingPhotoIndex, photosPreview, photosStatus)::invoke
    )
    findViewById<View>(R.id.buttonPickParkingPhotos).setOnClickListener { pickPhotos.launch("image/*") }
    // The callback receives the editing id holder, so a located point can be tied to the parking
    // being edited.
    setupParkingLocationButton(coordinates, GuardianCoordinatesCallback(editingParkingId, this))
    saveButton.setOnClickListener { saveGuardianParkingForm(form) }
}

/**
 * The cast throws ClassCastException until setupGuardianParkingForm has stored the filler in the
 * panel's tag.
 */
fun MainActivity.openParkingEditForm(parking: ParkingPlace) {
    (findViewById<View>(R.id.parkingFormPanel).tag as ParkingPlaceFormFiller)(parking)
}
