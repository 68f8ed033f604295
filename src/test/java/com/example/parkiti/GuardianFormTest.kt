/*
 * Checks the guardian's parking form in MainActivity: adding a parking with hours, a photo and a
 * GPS position, editing a listed one, and the checks that stop or undo a save. start serves one
 * listed parking and signs a guardian in. Each test then fills the form through type and click,
 * sets hours through the time-picker dialogs and adds photos through a faked activity result, then
 * saves. Finally it checks the JSON the app posted, the toasts and form state, and what
 * loadSavedGuardianParkings returns.
 */
package com.example.parkiti

import android.Manifest
import android.app.Activity
import android.app.TimePickerDialog
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.util.Base64
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class GuardianFormTest {
    /**
     * With photos = 2 the array holds "data:image/jpeg;base64,0" and "data:image/jpeg;base64,1".
     * The form thus starts with that many photos without any real image data.
     */
    private fun gare(photos: Int) = """{"id":5,"name":"Gare","zone":"Centre","total":20,"available":4,"price":5.0,
        "hours":"08:00 - 20:00","latitude":33.5,"longitude":-7.6,"guardian":"Amal","is_open":true,
        "photos":[${List(photos) { "\"data:image/jpeg;base64,$it\"" }.joinToString(",")}]}"""

    /** Signs Amal in with her parking "Gare" (id 5) listed; route answers the form's requests. */
    private fun start(photos: Int = 0, route: (RecordedRequest) -> MockResponse? = { null }): MainActivity {
        TestApi.serve {
            // Requests the route leaves unanswered get the single parking for parkings and a bare
            // success for anything else. A test's route therefore only covers the resource whose
            // answer it checks.
            route(it) ?: if (it.resource == "parkings") json(200, """{"success":true,"data":[${gare(photos)}]}""")
            else json(200, """{"success":true}""")
        }
        // Returns once the guardian list shows exactly the one card.
        return startSignedIn("guardian", "Amal").get().also { activity -> waitUntil { activity.cards().childCount == 1 } }
    }

    private fun MainActivity.cards() = findViewById<ViewGroup>(R.id.guardianParkingList)

    /**
     * findViewsWithText fills the list with views whose text matches the edit label. single()
     * fails if the list has no such button or more than one.
     */
    private fun MainActivity.editListedParking() = arrayListOf<View>().also {
        cards().findViewsWithText(it, getString(R.string.ui_edit), View.FIND_VIEWS_WITH_TEXT)
    }.single().performClick()

    private fun MainActivity.type(id: Int, text: String) = findViewById<EditText>(id).setText(text)

    private fun MainActivity.click(id: Int) = findViewById<View>(id).performClick()

    private fun MainActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    private fun MainActivity.photoCount() = findViewById<LinearLayout>(R.id.parkingPhotosPreview).childCount

    /**
     * Each call answers the most recent dialog. After one tap on the hours field, the test calls
     * this twice, so the second dialog must be open once the first is confirmed.
     */
    private fun pickTime(hour: Int, minute: Int) = (ShadowDialog.getLatestDialog() as TimePickerDialog).run {
        updateTime(hour, minute)
        getButton(DialogInterface.BUTTON_POSITIVE).performClick()
    }

    /**
     * Answers the intent the pick button started with RESULT_OK and the photo URI as data, so no
     * real picker runs.
     */
    private fun MainActivity.pickPhoto(uri: Uri) {
        click(R.id.buttonPickParkingPhotos)
        val shadow = shadowOf(this)
        shadow.receiveResult(shadow.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(uri))
    }

    @Test
    fun addsAParkingWithItsHoursPhotoAndPosition() {
        val activity = start {
            // Only the create call is routed; its answer gives the new parking id 12.
            if (it.resource == "parking") json(201, """{"success":true,"id":12,"data":{"id":12}}""") else null
        }
        activity.click(R.id.buttonAddParking)
        assertEquals(activity.getString(R.string.ui_add_a_new_parking), activity.text(R.id.parkingFormTitle))
        activity.type(R.id.editParkingName, "Maarif")
        activity.type(R.id.editParkingAddress, "Bd Zerktouni")
        activity.type(R.id.editParkingCapacity, "40")
        activity.type(R.id.editParkingPrice, "10")
        activity.click(R.id.editParkingHours)
        pickTime(8, 30)
        pickTime(22, 0)
        // The two picked times join as opening and closing hours, each zero-padded.
        assertEquals("08:30 - 22:00", activity.text(R.id.editParkingHours))

        val photo = Uri.parse("content://photos/1")
        // A 2000 by 1000 PNG, served through the content resolver for the photo URI.
        val png = ByteArrayOutputStream().also {
            Bitmap.createBitmap(2000, 1000, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it)
        }.toByteArray()
        shadowOf(activity.contentResolver).registerInputStreamSupplier(photo) { ByteArrayInputStream(png) }
        activity.pickPhoto(photo)
        waitUntil { activity.photoCount() == 1 }

        shadowOf(activity.application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val locations = shadowOf(activity.getSystemService(LocationManager::class.java))
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        activity.click(R.id.buttonUseCurrentLocation)
        // The position is simulated only after the button is tapped, so the app must wait for this
        // fix. The field then shows both coordinates with five decimals.
        locations.simulateLocation(Location(LocationManager.GPS_PROVIDER).apply { latitude = 33.5731; longitude = -7.5898 })
        waitUntil { activity.text(R.id.textParkingCoordinates) == "GPS : 33.57310, -7.58980" }

        activity.click(R.id.buttonSaveParking)
        // The server's id 12 appears locally as api-12 at the head of allParkings.
        waitUntil { activity.allParkings.firstOrNull()?.id == "api-12" }
        val body = TestApi.requestsTo("parking").single().jsonBody()
        assertEquals("Maarif", body.getString("name"))
        assertEquals("Bd Zerktouni", body.getString("zone"))
        assertEquals(40, body.getInt("total"))
        assertEquals(10.0, body.getDouble("price"), 0.0)
        assertEquals("08:30 - 22:00", body.getString("hours"))
        assertEquals(33.5731, body.getDouble("latitude"), 1e-9)
        assertEquals(-7.5898, body.getDouble("longitude"), 1e-9)
        // Splitting at the comma separates the data URI header from its base64 payload.
        val (kind, data) = body.getJSONArray("photos").getString(0).split(",")
        assertEquals("data:image/jpeg;base64", kind)
        val jpeg = Base64.decode(data, Base64.DEFAULT)
        // The app sent the photo as JPEG at width 1280, down from the picked 2000.
        assertEquals(1280, BitmapFactory.decodeByteArray(jpeg, 0, jpeg.size).width)
        // The new parking is stored before the existing api-5, and the list then shows both cards.
        assertEquals(listOf("api-12", "api-5"), activity.loadSavedGuardianParkings().map { it.id })
        assertEquals(2, activity.cards().childCount)
        // A successful save closes the form.
        assertEquals(View.GONE, activity.findViewById<View>(R.id.parkingFormPanel).visibility)
    }

    @Test
    fun editsAListedParkingAndReportsThePendingReview() {
        val activity = start {
            // The update answer carries approval_status PENDING.
            if (it.resource == "parking-update") json(200, """{"success":true,"approval_status":"PENDING","data":{"id":5}}""") else null
        }
        activity.editListedParking()
        assertEquals("Gare", activity.text(R.id.editParkingName))
        activity.type(R.id.editParkingName, "Gare Voyageurs")
        activity.click(R.id.buttonSaveParking)
        // The PENDING status must reach the guardian as the review-pending toast.
        waitUntil { ShadowToast.getTextOfLatestToast() == activity.getString(R.string.ui_parking_review_pending) }
        val body = TestApi.requestsTo("parking-update").single().jsonBody()
        assertEquals(5, body.getInt("id"))
        assertEquals("Gare Voyageurs", body.getString("name"))
        // The saved copy takes the new name and is marked pending, and the form falls back to its
        // add title.
        assertEquals("Gare Voyageurs", activity.loadSavedGuardianParkings().single().name)
        assertTrue(activity.loadSavedGuardianParkings().single().isPending)
        assertEquals(activity.getString(R.string.ui_add_a_new_parking), activity.text(R.id.parkingFormTitle))
    }

    @Test
    fun refusesASeventhPhoto() {
        // Six photos already, the maximum the form allows.
        val activity = start(photos = 6)
        activity.editListedParking()
        activity.pickPhoto(Uri.parse("content://photos/7"))
        // The toast names the limit of 6 and the preview keeps exactly 6 children.
        assertEquals(activity.getString(R.string.ui_photos_maximum, 6), ShadowToast.getTextOfLatestToast())
        assertEquals(6, activity.photoCount())
    }

    @Test
    fun sendsNothingForAnInvalidCapacity() {
        val activity = start()
        val stored = activity.loadSavedGuardianParkings()
        activity.click(R.id.buttonAddParking)
        activity.type(R.id.editParkingName, "Maarif")
        // A capacity of 0 is rejected on the field and in a toast. No create request is sent and
        // the stored list equals the copy read before.
        activity.type(R.id.editParkingCapacity, "0")
        activity.click(R.id.buttonSaveParking)
        val invalid = activity.getString(R.string.ui_parking_capacity_invalid)
        assertEquals(invalid, activity.findViewById<EditText>(R.id.editParkingCapacity).error.toString())
        assertEquals(invalid, ShadowToast.getTextOfLatestToast())
        assertTrue(TestApi.requestsTo("parking").isEmpty())
        assertEquals(stored, activity.loadSavedGuardianParkings())
    }

    @Test
    fun aRefusedEditLeavesTheStoredParkingsUnchanged() {
        // Every update is refused with 409.
        val activity = start { if (it.resource == "parking-update") json(409, """{"error":"PARKING_HAS_BOOKINGS"}""") else null }
        val stored = activity.loadSavedGuardianParkings()
        activity.editListedParking()
        activity.type(R.id.editParkingCapacity, "2")
        activity.click(R.id.buttonSaveParking)
        // Waits until the save button is enabled again before comparing. The stored list must
        // equal the copy taken before editing, and the form stays open so the guardian can retry.
        waitUntil { activity.findViewById<View>(R.id.buttonSaveParking).isEnabled }
        assertEquals(stored, activity.loadSavedGuardianParkings())
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.parkingFormPanel).visibility)
    }
}
