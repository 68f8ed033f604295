/*
 * Drives the guardian space of MainActivity under Robolectric against the shared mock API in
 * TestApi. start sends parkings, guardian-stats and every other resource to canned JSON, restores
 * a stored guardian session, and waits for the parking cards. openDashboard then opens the first
 * card and waits for the default stats. Each test reads the screen through the view helpers and
 * checks what was sent, using TestApi.requestsTo. The tests cover the card list and coordinate
 * backfill, failed loads and expired sessions, the dashboard fields, the day picker, the
 * free-places buttons and stale stats answers.
 */
package com.example.parkiti

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.google.gson.Gson
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.CountDownLatch
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class GuardianTest {
    /**
     * Builds one parking as JSON. When gps is false, latitude and longitude are written as JSON
     * null. The defaults of 40 places with 12 available are what the assertions expect: "12/40
     * places libres" on the card and 40 - 12 = 28 places occupied.
     */
    private fun parking(id: Int, name: String, guardian: String = "Amina", total: Int = 40, available: Int = 12, gps: Boolean = true) =
        """{"id":$id,"name":"$name","zone":"Rue $id","total":$total,"available":$available,"price":10.0,
           "latitude":${if (gps) "33.59" else "null"},"longitude":${if (gps) "-7.61" else "null"},"guardian":"$guardian",
           "is_open":true,"updated_at":"2025-01-01 10:00:00"}"""

    /**
     * Echoes the request's date query parameter back as period_date, so each answer belongs to the
     * day the activity asked for. The stale-answer test shows that a payload dated another day
     * changes nothing.
     */
    private fun stats(request: RecordedRequest, entries: Int, exits: Int, revenue: Double) = json(
        200,
        """{"success":true,"data":{"period_date":"${request.requestUrl!!.queryParameter("date")}",
           "entries":$entries,"exits":$exits,"revenue":$revenue}}"""
    )

    /**
     * Installs the route before the activity is built. TestApi.serve also clears the recorded
     * requests, so requestsTo only sees this test's calls. The default stats are 3 entries, 1 exit
     * and 45.0 DH. The function returns once at least one card exists.
     */
    private fun start(vararg parkings: String, stats: (RecordedRequest) -> MockResponse = { stats(it, 3, 1, 45.0) }): MainActivity {
        TestApi.serve { request ->
            when (request.resource) {
                "parkings" -> json(200, """{"success":true,"data":[${parkings.joinToString(",")}]}""")
                "guardian-stats" -> stats(request)
                else -> json(200, """{"success":true}""")
            }
        }
        // The stored owner key becomes guardian:Amina, which is the suffix of the preference key
        // the tests use for the saved list of parkings.
        return startSignedIn("guardian", "Amina").get().also { activity ->
            waitUntil { activity.cards().childCount > 0 }
        }
    }

    private fun openDashboard(vararg parkings: String, stats: (RecordedRequest) -> MockResponse = { stats(it, 3, 1, 45.0) }) =
        start(*parkings, stats = stats).also { activity ->
            activity.cards().getChildAt(0).performClick()
            // Entries reading "3" means the first stats answer has been applied. A custom stats
            // route must therefore answer 3 entries for the first request, or this wait fails
            // after the 10 s timeout.
            waitUntil { activity.text(R.id.textGuardEntriesToday) == "3" }
        }

    private fun MainActivity.cards() = findViewById<ViewGroup>(R.id.guardianParkingList)
    private fun MainActivity.text(id: Int) = findViewById<TextView>(id).text.toString()
    private fun MainActivity.click(id: Int) = findViewById<View>(id).performClick()
    /**
     * Collects the text of every TextView in the subtree, depth first and in child order. Hidden
     * views are included, and non-text leaves add nothing.
     */
    private fun texts(view: View): List<String> =
        if (view is ViewGroup) (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else listOfNotNull((view as? TextView)?.text?.toString())

    /**
     * Returns the date in GMT as yyyy-MM-dd, shifted by offset whole days of 86,400,000 ms each.
     * So day(0) is today and day(-1) is yesterday.
     */
    private fun day(offset: Int) = SimpleDateFormat("yyyy-MM-dd", Locale.US)
        .apply { timeZone = TimeZone.getTimeZone("GMT") }
        .format(Date(System.currentTimeMillis() + offset * 86_400_000L))

    @Test
    fun listsTheGuardiansParkingsAndBackfillsTheCoordinatesTheServerLacks() {
        // The saved entry has coordinates, while server parking 1 has none. The assertions expect
        // these saved coordinates to be pushed back for id 1.
        val saved = MainActivity.ParkingPlace("api-1", "Centre", "Rue 1", 33.5, -7.6, true, capacity = "40")
        // commit() writes the preferences synchronously, so the saved list is already stored when
        // the activity starts.
        RuntimeEnvironment.getApplication().getSharedPreferences("parkiti_data", 0).edit()
            .putString("guardian_parkings_guardian:Amina", Gson().toJson(listOf(saved))).commit()
        // Gare belongs to Omar, so it must not appear among Amina's cards.
        val activity = start(parking(1, "Centre", gps = false), parking(2, "Gare", guardian = "Omar"))

        // Waits for the card text itself, since start returns as soon as any card view exists.
        waitUntil { "12/40 places libres" in texts(activity.cards()) }
        assertEquals("Bonjour Amina", activity.text(R.id.textGuardianGreeting))
        assertTrue("Centre" in texts(activity.cards()))
        assertFalse("Gare" in texts(activity.cards()))
        // single() fails unless exactly one parking-update was sent. Gare already has coordinates
        // and is not Amina's, so it must trigger none.
        val backfill = TestApi.requestsTo("parking-update").single().jsonBody()
        assertEquals(1, backfill.getInt("id"))
        assertEquals(33.5, backfill.getDouble("latitude"), 0.0)
        // After the backfill, the stored list marks the place's coordinates as known.
        assertTrue(activity.loadSavedGuardianParkings().single().coordinatesKnown)
    }

    @Test
    fun aFailedLoadKeepsTheSavedListAndAnExpiredSessionSignsOut() {
        val saved = MainActivity.ParkingPlace("local-1", "Centre", "Rue 1", 33.5, -7.6, true, capacity = "40")
        RuntimeEnvironment.getApplication().getSharedPreferences("parkiti_data", 0).edit()
            .putString("guardian_parkings_guardian:Amina", Gson().toJson(listOf(saved))).commit()
        // Every resource answers 500. The expected result is a toast, with the saved Centre card
        // still shown.
        TestApi.serve { json(500, """{"error":"SERVER_ERROR"}""") }
        val activity = startSignedIn("guardian", "Amina").get()
        waitUntil { ShadowToast.getTextOfLatestToast() == "Serveur injoignable. Réessayez plus tard." }
        assertTrue("Centre" in texts(activity.cards()))

        // A 401 answer on a fresh activity must sign out: the login panel is shown and the
        // guardian panel is hidden.
        TestApi.serve { json(401, """{"error":"UNAUTHENTICATED"}""") }
        val expired = startSignedIn("guardian", "Amina").get()
        waitUntil { expired.findViewById<View>(R.id.loginPanel).visibility == View.VISIBLE }
        assertEquals(View.GONE, expired.findViewById<View>(R.id.panelGuardian).visibility)
    }

    @Test
    fun selectingACardShowsItsDashboard() {
        val activity = openDashboard(parking(1, "Centre"))

        assertEquals("Centre", activity.text(R.id.textGuardianParkingLabel))
        // The price 10.0 is shown without its decimals, and 12 free places out of 40 give 28
        // occupied.
        assertEquals("10 DH/h", activity.text(R.id.textGuardianPrice))
        assertEquals("12", activity.text(R.id.textAvailablePlaces))
        assertEquals("28/40 places occupées", activity.text(R.id.textOccupancy))
        // The server timestamp 2025-01-01 10:00:00 is reformatted as day/month/year with a GMT
        // label.
        assertEquals("Dernière mise à jour : 01/01/2025 10:00 GMT", activity.text(R.id.textGuardianLastUpdate))
        assertTrue(activity.text(R.id.textGuardianAiInsights).startsWith("Analyse intelligente\nPlaces disponibles : 12/40"))
    }

    @Test
    fun showsTheFiguresOfTheChosenDay() {
        // Today answers 3/1/45.0 and any other day answers 5/2/60.5. So the shown figures reveal
        // which date was requested.
        val activity = openDashboard(parking(1, "Centre")) { request ->
            if (request.requestUrl!!.queryParameter("date") == day(0)) stats(request, 3, 1, 45.0) else stats(request, 5, 2, 60.5)
        }
        assertEquals("1", activity.text(R.id.textGuardExitsToday))
        // 45.0 is shown as "45 DH", while 60.5 keeps its decimal.
        assertEquals("45 DH", activity.text(R.id.textGuardRevenueToday))

        activity.click(R.id.buttonGuardianCalendarPrevious)
        waitUntil { activity.text(R.id.textGuardEntriesToday) == "5" }
        assertEquals(day(-1), TestApi.requestsTo("guardian-stats").last().requestUrl!!.queryParameter("date"))
        assertEquals("2", activity.text(R.id.textGuardExitsToday))
        assertEquals("60.5 DH", activity.text(R.id.textGuardRevenueToday))

        activity.click(R.id.buttonGuardianCalendarNext)
        waitUntil { activity.text(R.id.textGuardEntriesToday) == "3" }
        assertEquals(day(0), TestApi.requestsTo("guardian-stats").last().requestUrl!!.queryParameter("date"))
    }

    @Test
    fun plusAndMinusChangeTheFreePlacesOnTheServer() {
        val activity = openDashboard(parking(1, "Centre"))

        // The count changes on screen at once, before the request is sent: 12 + 1 = 13 free
        // places, so 27 of 40 are occupied. Only afterwards does the parking-status push carry 13.
        activity.click(R.id.buttonIncreasePlaces)
        assertEquals("13", activity.text(R.id.textAvailablePlaces))
        assertEquals("27/40 places occupées", activity.text(R.id.textOccupancy))
        waitUntil { ShadowToast.getTextOfLatestToast() == "Places mises à jour." }
        assertEquals(13, TestApi.requestsTo("parking-status").single().jsonBody().getInt("available"))

        // Going back down to 12 restores 28 occupied places, and a second push must report 12.
        activity.click(R.id.buttonDecreasePlaces)
        assertEquals("28/40 places occupées", activity.text(R.id.textOccupancy))
        waitUntil { TestApi.requestsTo("parking-status").size == 2 }
        assertEquals(12, TestApi.requestsTo("parking-status").last().jsonBody().getInt("available"))
    }

    @Test
    fun aStaleStatsAnswerChangesNothing() {
        // Holds the server's answer for parking 1 until the second card's figures are on screen.
        // This makes the first answer arrive last.
        val firstAnswer = CountDownLatch(1)
        val activity = start(parking(1, "Centre"), parking(2, "Gare")) { request ->
            if (request.requestUrl!!.queryParameter("parking_id") == "1") {
                firstAnswer.await()
                stats(request, 9, 9, 99.0)
            } else {
                stats(request, 7, 4, 30.0)
            }
        }
        activity.cards().getChildAt(0).performClick()
        waitUntil { TestApi.requestsTo("guardian-stats").isNotEmpty() }
        // Keeps the first card's stats job so the test can wait for it to finish once the answer
        // is released.
        val firstRequest = activity.guardianStatsJob.element!!
        activity.cards().getChildAt(1).performClick()
        waitUntil { activity.text(R.id.textGuardEntriesToday) == "7" }
        firstAnswer.countDown()
        // The late answer of 9/9/99 must not replace the second card's 7/4/30.
        waitUntil { firstRequest.isCompleted }

        // Numbers are Doubles, as in a map parsed by Gson. The date differs from the selected date
        // key, so applying this payload directly must leave the views and entriesToday unchanged.
        val otherDay = mapOf("period_date" to "2000-01-01", "entries" to 9.0, "exits" to 9.0, "revenue" to 99.0)
        activity.applyGuardianStatsPayload(
            activity.entriesToday, activity.findViewById(R.id.textGuardEntriesToday), activity.exitsToday,
            activity.findViewById(R.id.textGuardExitsToday), activity.findViewById(R.id.textGuardRevenueToday),
            otherDay, activity.guardianSelectedDateKey
        )
        assertEquals(listOf("7", "4", "30 DH"), listOf(R.id.textGuardEntriesToday, R.id.textGuardExitsToday, R.id.textGuardRevenueToday).map { activity.text(it) })
        assertEquals(7, activity.entriesToday.element)
    }

    @Test
    fun freePlacesStayBetweenZeroAndTheCapacity() {
        // All 2 places are free, so + is already at the upper bound.
        val activity = openDashboard(parking(1, "Centre", total = 2, available = 2))

        // The capped increase changes nothing on screen and sends no push. The final list of
        // pushes holds only the two decreases.
        activity.click(R.id.buttonIncreasePlaces)
        assertEquals("2", activity.text(R.id.textAvailablePlaces))
        activity.click(R.id.buttonDecreasePlaces)
        // The push reads the shown count when it runs, so each step is let through before the next.
        waitUntil { TestApi.requestsTo("parking-status").size == 1 }
        // The first click goes from 1 to 0 and pushes 0. The second click is clamped at 0 and
        // sends nothing, so exactly two pushes exist: 1 then 0.
        repeat(2) { activity.click(R.id.buttonDecreasePlaces) }
        assertEquals("0", activity.text(R.id.textAvailablePlaces))
        assertEquals("2/2 places occupées", activity.text(R.id.textOccupancy))
        waitUntil { TestApi.requestsTo("parking-status").size == 2 }
        assertEquals(listOf(1, 0), TestApi.requestsTo("parking-status").map { it.jsonBody().getInt("available") })
    }
}
