/*
 * Exercises the guardian's ticket scanning in MainActivity against Server, a stateful fake that
 * changes ticket status, daily counters and free places as arrivals, departures and cash are
 * posted. Each test signs a guardian in through guardian() and selects the first listed parking.
 * It simulates a scan by answering the scanner intent with a QR text, and for arrivals fills the
 * cash dialog through collect. Assertions read the scan status line, the daily counters, the
 * requests TestApi recorded, and the queue of unsent cash kept in session preferences. Some tests
 * hold back or fail server answers to check logout, activity recreation and retried sends.
 */
package com.example.parkiti

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import com.google.android.material.textfield.TextInputLayout
import java.util.concurrent.CountDownLatch
import kotlinx.coroutines.job
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class GuardianScanTest {
    /** The guardian's parking 1 and its tickets 7 (cash, booked) and 8 (wallet, parked since 10:00). */
    private class Server {
        /**
         * Free places reported by the parkings answer: an arrival takes one and a departure gives
         * one back.
         */
        var available = 12
        /**
         * Volatile because the server thread increments it while selectParking reads it from the
         * test thread.
         */
        @Volatile var entries = 0
        var exits = 0
        var revenue = 0.0
        /**
         * Ticket id to status: only confirmed tickets can arrive and only active ones can leave.
         */
        val status = mutableMapOf("7" to "confirmed", "8" to "active")
        /**
         * Set by the test and read while serving requests, hence volatile; when true,
         * manual-revenue answers 503.
         */
        @Volatile var revenueFails = false
        /**
         * When set, confirm-arrival blocks on it before answering, so a test can act while an
         * arrival is still in flight.
         */
        var arrivalGate: CountDownLatch? = null

        fun route(request: RecordedRequest): MockResponse {
            // Only POST requests have their body parsed, so ticket is null for any other request.
            val body = if (request.method == "POST") request.jsonBody() else null
            val ticket = body?.optString("reservation_id")
            return when (request.resource) {
                "parkings" -> json(200, """{"success":true,"data":[{"id":1,"name":"Parking Centre","zone":"Bd Zerktouni",
                    "total":40,"available":$available,"price":10.0,"latitude":33.59,"longitude":-7.61,"guardian":"Gardien",
                    "is_open":true,"updated_at":"2026-01-01 10:00:00","approval_status":"APPROVED"}]}""")
                "guardian-stats" -> json(200, """{"success":true,"data":${stats()}}""")
                "confirm-arrival" -> {
                    arrivalGate?.await()
                    when (status[ticket]) {
                        // Ids with no status entry, such as 99, get 404.
                        null -> json(404, """{"error":"RESERVATION_NOT_FOUND"}""")
                        "confirmed" -> {
                            // A first arrival turns 12 free places into 11 and counts one entry.
                            status[ticket!!] = "active"; entries++; available--
                            json(200, """{"success":true,"already_confirmed":false}""")
                        }
                        else -> json(200, """{"success":true,"already_confirmed":true}""")
                    }
                }
                "confirm-departure" -> if (status[ticket] == "active") {
                    // Each departure adds a fixed 10.0 to the day's revenue.
                    status[ticket!!] = "closed"; exits++; available++; revenue += 10.0
                    // 5400 s is 1 h 30 min against 1 h reserved, and 1000 minor units are the
                    // 10,00 DH supplement the summary shows.
                    json(200, """{"success":true,"already_confirmed":false,"daily_stats":${stats()},"reservation":{"id":8,
                        "arrival_confirmed_at":"2026-12-16 10:00:00","departure_confirmed_at":"2026-12-16 11:30:00",
                        "parking_duration_seconds":5400,"duration_hours":1.0,"overtime_hours":1,"overtime_amount_minor":1000}}""")
                } else {
                    json(200, """{"success":true,"already_confirmed":true,"daily_stats":${stats()},"reservation":{"id":8}}""")
                }
                "manual-revenue" -> if (revenueFails) json(503, """{"error":"SERVICE_UNAVAILABLE"}""") else {
                    revenue += body!!.getDouble("amount"); json(201, """{"success":true}""")
                }
                "reservations" -> json(200, """{"success":true,"data":[
                    {"id":9,"ticket_number":"PK-000009","parking_id":2,"driver_name":"Autre","scheduled_at":"2026-12-16 08:00:00","status":"confirmed","payment_method":"cash"},
                    {"id":8,"ticket_number":"PK-000008","parking":{"id":1},"driver_name":"Salma","scheduled_at":"2026-12-16 10:00:00","status":"${status["8"]}","payment_method":"wallet"},
                    {"id":7,"ticket_number":"PK-000007","parking_id":1,"driver_name":"Youssef","scheduled_at":"2026-12-16 09:00:00","status":"${status["7"]}","payment_method":"cash"}]}""")
                else -> json(404, """{"error":"RESOURCE_NOT_FOUND"}""")
            }
        }

        /**
         * period_date is always the current GMT date, so the counters are reported as today's.
         */
        private fun stats() = """{"period_date":"${today()}","entries":$entries,"exits":$exits,"revenue":$revenue}"""
    }

    /**
     * JUnit builds a new test instance per method, so each test starts from the initial counters
     * and statuses.
     */
    private val server = Server()

    @Test
    fun scanningAnArrivalRegistersTheEntry() {
        // Granted so the arrival can post the notification checked below.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val activity = guardian()

        scan(activity, R.id.buttonScanTicket, "PARKITI-RES-7")
        // An empty amount means no cash was taken, hence payment_collected false.
        collect("")

        waitUntil { status(activity) == "Entrée enregistrée" }
        val arrival = TestApi.requestsTo("confirm-arrival").single().jsonBody()
        assertEquals("7", arrival.getString("reservation_id"))
        assertEquals("PARKITI-RES-7", arrival.getString("qr_code"))
        assertFalse(arrival.getBoolean("payment_collected"))
        waitUntil { text(activity, R.id.textGuardEntriesToday) == "1" }
        // 12 free places minus this arrival.
        assertEquals("11", text(activity, R.id.textAvailablePlaces))
        assertEquals(activity.getString(R.string.parky_mood_entry_confirmed), text(activity, R.id.textAuthParkyMessage))
        val notification = shadowOf(activity.getSystemService(NotificationManager::class.java)).allNotifications.single()
        assertEquals("Ticket d'entrée validé à Parking Centre", notification.extras.getString("android.text"))
        // The scan button is usable again once the arrival is handled.
        assertTrue(activity.findViewById<View>(R.id.buttonScanTicket).isEnabled)
    }

    @Test
    fun scanningADepartureRegistersTheExitAndShowsItsSummary() {
        val activity = guardian()

        scan(activity, R.id.buttonScanExitTicket, "PARKITI-RES-8")

        waitUntil { status(activity) == "Sortie enregistrée" }
        assertEquals("8", TestApi.requestsTo("confirm-departure").single().jsonBody().getString("reservation_id"))
        waitUntil { text(activity, R.id.textGuardExitsToday) == "1" }
        // Ticket 8 starts active, so the exit closes it and 12 free places become 13.
        assertEquals("13", text(activity, R.id.textAvailablePlaces))
        assertEquals(activity.getString(R.string.parky_mood_exit_confirmed), text(activity, R.id.textAuthParkyMessage))
        assertEquals(
            "Résumé de la sortie\nArrivée : 16/12/2026 à 10:00\nSortie : 16/12/2026 à 11:30\n" +
                "Durée : 1 h 30 min (réservé : 1 h)\nDépassement : 1 h\nSupplément facturé : 10,00 DH",
            text(activity, R.id.textGuardianDepartureSummary)
        )
        activity.findViewById<View>(R.id.buttonCloseDepartureSummary).performClick()
        // Closing hides the departure summary.
        assertEquals(View.GONE, activity.findViewById<View>(R.id.guardianDepartureSummaryPanel).visibility)
    }

    @Test
    fun cashCollectedAtArrivalIsRecordedAsTheDaysRevenue() {
        val activity = guardian()

        scan(activity, R.id.buttonScanTicket, "PARKITI-RES-7")
        collect("abc")
        // abc leaves an error on the dialog field and the dialog stays open.
        assertEquals("Montant invalide.", (dialogField().error ?: "").toString())
        // The decimal comma is accepted and sent as 25.5.
        collect("25,5")

        // The cash post and an empty queue together show that a successful send removes the queued
        // entry.
        waitUntil { TestApi.requestsTo("manual-revenue").isNotEmpty() && pending(activity).isEmpty() }
        assertTrue(TestApi.requestsTo("confirm-arrival").single().jsonBody().getBoolean("payment_collected"))
        val revenue = TestApi.requestsTo("manual-revenue").single().jsonBody()
        assertEquals(25.5, revenue.getDouble("amount"), 0.0)
        assertEquals(1, revenue.getInt("parking_id"))
        // The key must be non-blank for the queue to identify the payment.
        assertTrue(revenue.getString("transaction_key").isNotBlank())
        waitUntil { text(activity, R.id.textGuardRevenueToday).contains("25") }
    }

    @Test
    fun reservationsListTheSelectedParkingsTicketsInDateOrder() {
        val activity = guardian()

        activity.findViewById<View>(R.id.buttonRefreshGuardianReservations).performClick()

        // Only tickets 7 and 8 belong to parking 1, hence two. Ticket 7 comes first because it is
        // scheduled an hour earlier, though the server lists it second.
        waitUntil { text(activity, R.id.textGuardianReservationsState) == "2 réservation(s)" }
        val rows = activity.findViewById<LinearLayout>(R.id.guardianReservationsList)
        assertEquals(
            listOf(
                "PK-000007 · Youssef\n16/12/2026 à 09:00\nConfirmée · Espèces",
                "PK-000008 · Salma\n16/12/2026 à 10:00\nEn cours · Portefeuille"
            ),
            List(rows.childCount) { (rows.getChildAt(it) as TextView).text.toString() }
        )
    }

    @Test
    fun rescannedTicketsAreAlreadyRegisteredAndUnknownOnesRefused() {
        val activity = guardian()
        scan(activity, R.id.buttonScanTicket, "PARKITI-RES-7")
        collect("")
        waitUntil { status(activity) == "Entrée enregistrée" }

        // Ticket 7 is now active, so a second arrival scan is answered as already confirmed.
        scan(activity, R.id.buttonScanTicket, "PARKITI-RES-7")
        collect("")
        waitUntil { status(activity) == "Entrée déjà enregistrée pour ce ticket." }
        // The first exit closes ticket 7 and the second is refused as already done, so each
        // counter ends at 1.
        scan(activity, R.id.buttonScanExitTicket, "PARKITI-RES-7")
        waitUntil { status(activity) == "Sortie enregistrée" }
        scan(activity, R.id.buttonScanExitTicket, "PARKITI-RES-7")
        waitUntil { status(activity) == "Sortie déjà enregistrée pour ce ticket." }
        waitUntil { text(activity, R.id.textGuardEntriesToday) == "1" }
        waitUntil { text(activity, R.id.textGuardExitsToday) == "1" }

        scan(activity, R.id.buttonScanTicket, "PARKITI-RES-99")
        collect("")
        waitUntil { status(activity) == "Ticket introuvable." }
        // This QR text carries no ticket number, so the message appears right after the scan
        // without a request, and the mood switches to the failure one.
        scan(activity, R.id.buttonScanTicket, "PARKITI")
        assertEquals("Numéro de ticket introuvable dans ce QR code.", status(activity))
        assertEquals(activity.getString(R.string.parky_mood_action_failed), text(activity, R.id.textAuthParkyMessage))
        scan(activity, R.id.buttonScanExitTicket, null)
        // A null result is delivered as RESULT_CANCELED.
        assertEquals("Scan annulé.", status(activity))
    }

    @Test
    fun aPendingScanSurvivesARecreatedActivity() {
        TestApi.serve(server::route)
        val controller = startSignedIn("guardian", "Gardien")
        selectParking(controller.get())
        controller.get().findViewById<View>(R.id.buttonScanExitTicket).performClick()
        // The scan is started on the first instance, and its intent, with the request code, is
        // captured before recreation.
        val started = shadowOf(controller.get()).nextStartedActivityForResult

        // The new instance must keep the scan pending: its exit button stays disabled until the
        // result arrives through the old request code.
        val activity = controller.recreate().get()
        assertFalse(activity.findViewById<View>(R.id.buttonScanExitTicket).isEnabled)
        shadowOf(activity).callOnActivityResult(started.requestCode, Activity.RESULT_OK, Intent().putExtra("SCAN_RESULT", "PARKITI-RES-8"))

        waitUntil { status(activity) == "Sortie enregistrée" }
        assertEquals("8", TestApi.requestsTo("confirm-departure").single().jsonBody().getString("reservation_id"))
        assertTrue(activity.findViewById<View>(R.id.buttonScanExitTicket).isEnabled)
    }

    @Test
    fun anArrivalAnsweredAfterLogoutChangesNothing() {
        // The gate holds the arrival answer until the test releases it after logout.
        server.arrivalGate = CountDownLatch(1)
        val activity = guardian()
        scan(activity, R.id.buttonScanTicket, "PARKITI-RES-7")
        collect("20")
        waitUntil { TestApi.requestsTo("confirm-arrival").isNotEmpty() }

        activity.findViewById<View>(R.id.buttonGuardianLogout).performClick()
        val statusBefore = status(activity)
        server.arrivalGate!!.countDown()
        // Waits until lifecycleScope has no child jobs, so any coroutine that handles the late
        // answer has finished.
        waitUntil { activity.lifecycleScope.coroutineContext.job.children.none() }

        // The server counted the entry, yet the screen keeps 0 and the old status, and the 20
        // collected stays queued unsent.
        assertEquals(statusBefore, status(activity))
        assertEquals("0", text(activity, R.id.textGuardEntriesToday))
        assertTrue(activity.findViewById<View>(R.id.buttonScanTicket).isEnabled)
        assertEquals(20.0, pending(activity).single().getDouble("amount"), 0.0)
    }

    @Test
    fun cashThatFailedToSendStaysQueuedAndGoesOnTheNextSelection() {
        // With 503 answers the cash stays queued under its transaction_key.
        server.revenueFails = true
        val activity = guardian()
        scan(activity, R.id.buttonScanTicket, "PARKITI-RES-7")
        collect("30")
        // The test waits for the failed post and for no send to be in flight before reading the
        // queued key.
        waitUntil { TestApi.requestsTo("manual-revenue").size == 1 && activity.manualRevenueRequestsInFlight.isEmpty() }
        val key = pending(activity).single().getString("transaction_key")

        server.revenueFails = false
        // The next parking selection must resend the queued cash with the same key and empty the
        // queue.
        selectParking(activity)

        waitUntil { pending(activity).isEmpty() }
        assertEquals(key, TestApi.requestsTo("manual-revenue").last().jsonBody().getString("transaction_key"))
        waitUntil { text(activity, R.id.textGuardRevenueToday).contains("30") }
    }

    private fun guardian(): MainActivity {
        TestApi.serve(server::route)
        // Serves the shared Server and returns the signed-in activity with its first parking
        // selected.
        return startSignedIn("guardian", "Gardien").get().also(::selectParking)
    }

    private fun selectParking(activity: MainActivity) {
        val cards = activity.findViewById<ViewGroup>(R.id.guardianParkingList)
        waitUntil { cards.childCount > 0 }
        cards.getChildAt(0).performClick()
        // The entries counter matching the server's shows that the selected parking's stats have
        // loaded; it expects the first card to be parking 1.
        waitUntil { text(activity, R.id.textGuardEntriesToday) == server.entries.toString() }
    }

    /** Taps a scan button and hands back what the scanner app read (null: the guardian cancelled). */
    private fun scan(activity: MainActivity, button: Int, qr: String?) {
        activity.findViewById<View>(button).performClick()
        val started = shadowOf(activity).nextStartedActivityForResult
        // The scan must use the scanner intent action asserted here.
        assertEquals("com.google.zxing.client.android.SCAN", started.intent.action)
        shadowOf(activity).receiveResult(
            started.intent, if (qr == null) Activity.RESULT_CANCELED else Activity.RESULT_OK,
            Intent().putExtra("SCAN_RESULT", qr)
        )
        // Idling runs what the result handler posted, so the cash dialog or the status line is
        // ready for the next step.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * The cash dialog's custom view holds the TextInputLayout as its first child.
     */
    private fun dialogField() =
        (shadowOf(ShadowAlertDialog.getLatestAlertDialog()).view as ViewGroup).getChildAt(0) as TextInputLayout

    /** Types the cash collected into the arrival's dialog and confirms. */
    private fun collect(amount: String) {
        dialogField().editText!!.setText(amount)
        (ShadowAlertDialog.getLatestAlertDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
    }

    /**
     * Reads queued cash entries straight from session preferences; each is a JSON object with
     * amount and transaction_key.
     */
    private fun pending(activity: MainActivity) = MainActivity.loadPendingManualRevenue(activity, activity.sessionPreferences())

    private fun status(activity: MainActivity) = text(activity, R.id.textGuardianScanStatus)

    private fun text(activity: MainActivity, id: Int) = activity.findViewById<TextView>(id).text.toString()
}

/**
 * The current date in GMT as yyyy-MM-dd, used as period_date in every stats answer.
 */
private fun today() = java.text.SimpleDateFormat("yyyy-MM-dd").apply { timeZone = java.util.TimeZone.getTimeZone("GMT") }
    .format(java.util.Date())
