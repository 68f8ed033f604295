/*
 * Drives the driver screens of MainActivity under Robolectric against a scripted HTTP server. It
 * checks what the parking list, charging list, booking flow, ticket panel and reservations tab
 * show. Each test calls startDriver, which passes a routing lambda to TestApi.serve, signs a
 * driver in, and reads the screen back as lists of card texts through the cards, names and texts
 * helpers. A test's own route is asked first and answers only the resources that test cares about;
 * returning null lets startDriver's default table answer the rest. Request bodies and request
 * counts are checked afterwards through TestApi.requestsTo.
 */
package com.example.parkiti

import android.Manifest
import android.graphics.drawable.BitmapDrawable
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.util.Base64
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.core.view.children
import com.google.android.material.textfield.TextInputLayout
import java.time.Duration
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class DriverTest {
    /**
     * Parking with id 1 as the parkings endpoint sends it. The booking tests rely on its price of
     * 10.0: 2 hours give the 20 DH they assert.
     */
    private val maarif = """{"id":1,"name":"Parking Maârif Centre","zone":"Rue Ibnou Mounir","total":40,"available":12,
        "price":10.0,"latitude":33.5870,"longitude":-7.6340,"photos":[],"is_open":true}"""
    /**
     * Second API parking, id 2. The recommendation test names it as recommended, and it lies
     * farther from the simulated position than parking 1.
     */
    private val anfa = """{"id":2,"name":"Parking Anfa","zone":"Boulevard d'Anfa","total":20,"available":3,
        "price":8.0,"latitude":33.5950,"longitude":-7.6600,"photos":[],"is_open":true}"""
    /**
     * Reservation for parking 1, paid in cash and still pending; withWallet turns it into a paid
     * wallet one. Other tests derive variants by replacing the id, the scheduled time and the
     * quoted payment values as plain text, so those exact substrings must stay as written.
     */
    private val reservation = """{"id":7,"ticket_number":"PK-000007","parking_id":1,"parking_name":"Parking Maârif Centre",
        "scheduled_at":"2026-12-16 10:00:00","duration_hours":2.0,"amount":20.0,"payment_method":"cash",
        "payment_status":"pending","status":"confirmed"}"""

    @Test
    fun driverFindsParkingsAndNarrowsThem() {
        val activity = startDriver()

        // Both the driver panel and its tab bar must be on screen, not merely set visible.
        assertTrue(activity.shown(R.id.panelDriver) && activity.shown(R.id.driverTabs))
        val names = activity.names(R.id.parkingListContainer)
        assertTrue(names.containsAll(listOf("Parking Maârif Centre", "Parking Anfa", "Parking Bab Rouah")))
        // The expected title is the plural resource filled with the card count, so it stays right
        // whatever number of cards the list holds.
        assertEquals(activity.resources.getQuantityString(R.plurals.parking_results_found, names.size, names.size),
            activity.text(R.id.textParkingResultsTitle))
        assertEquals(activity.getString(R.string.parky_mood_results_ready), activity.text(R.id.textAuthParkyMessage))

        activity.findViewById<EditText>(R.id.editParkingSearch).setText("anfa")
        // The search result is checked only after the main looper is advanced by 300 ms, which
        // allows filtering that typing triggers to run on a delay.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
        assertEquals(listOf("Parking Anfa"), activity.names(R.id.parkingListContainer))

        // Clearing the search first makes the count of three depend on the public filter alone.
        activity.findViewById<EditText>(R.id.editParkingSearch).setText("")
        activity.findViewById<View>(R.id.filterPublic).performClick()
        val publicNames = activity.names(R.id.parkingListContainer)
        assertEquals(3, publicNames.size)
        // Neither name is in the API answer, so the public filter brings in entries the app
        // supplies itself.
        assertTrue(publicNames.containsAll(listOf("Parking Agdal Ibn Sina", "Parking Bab Rouah")))
    }

    @Test
    fun publicParkingDuplicatingAnApiOneIsDropped() {
        val names = startDriver().names(R.id.parkingListContainer)

        // The server never sends 'Parking Maârif'. Its absence beside the API's 'Parking Maârif
        // Centre' is the duplicate being dropped, while 'Parking Bab Rouah', which has no API
        // counterpart, stays.
        assertTrue("Parking Maârif Centre" in names)
        assertFalse("Parking Maârif" in names)
        assertTrue("Parking Bab Rouah" in names)
    }

    @Test
    fun recommendedParkingComesFirstAndUnknownDistanceLast() {
        val app = RuntimeEnvironment.getApplication()
        // Fine location is granted and a GPS fix is placed a few metres from parking 1. That makes
        // parking 1 the nearest, so Anfa coming first can only come from the recommendation for id
        // 2.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        shadowOf(app.getSystemService(LocationManager::class.java)).setLastKnownLocation(
            LocationManager.GPS_PROVIDER,
            Location(LocationManager.GPS_PROVIDER).apply { latitude = 33.5869; longitude = -7.6341 }
        )
        // This parking has no latitude or longitude, so its distance is unknown and it must sort
        // after both located parkings.
        val unlocated = """{"id":3,"name":"Parking Sans GPS","zone":"Casablanca","available":5,"price":5.0,"is_open":true}"""
        val names = startDriver("[$maarif,$anfa,$unlocated]", recommended = 2).names(R.id.parkingListContainer)

        assertEquals(listOf("Parking Anfa", "Parking Maârif Centre"), names.take(2))
        assertEquals("Parking Sans GPS", names.last())
        // The single recommendation request must carry the device position as a latitude query
        // parameter.
        assertTrue(TestApi.requestsTo("parking-recommendations").single().requestUrl!!.queryParameter("latitude") != null)
    }

    @Test
    fun chargingTabListsStationsWithOperatorAccessAndConnectors() {
        val activity = startCharging()

        assertTrue(activity.shown(R.id.panelChargingStations))
        // Opening the charging tab shows its panel and hides the parking list.
        assertFalse(activity.shown(R.id.parkingListContainer))
        val agdal = activity.cards(R.id.chargingListContainer).single { it.first() == "Bornes Centre Commercial Agdal" }
        // drop(1) removes the station name. What remains is the operator, the access rule and the
        // connectors, in card order.
        assertEquals(listOf("Opérateur : Centre Commercial Agdal", "Réservé aux clients", "Prises : Type 2 (11 kW)"), agdal.drop(1))
        // The title counts the stations shown, here 4.
        assertEquals("4 bornes", activity.text(R.id.textChargingResultsTitle))
    }

    @Test
    fun openChargeMapRecordReplacesItsReviewedOpenStreetMapTwin() {
        // Cards are matched by name, so both records would appear here if the merge kept them.
        // Asserting the whole list of access lines proves exactly one is left.
        val twins = startCharging().cards(R.id.chargingListContainer).filter { it.first() == "Recharge Corniche Aïn Diab" }

        // Only the OpenChargeMap record, whose access the catalog leaves unknown, is left.
        assertEquals(listOf("Accès non précisé"), twins.map { it[2] })
    }

    @Test
    fun parkingCardShowsItsPhotoFromUrl() {
        val photo = TestApi.url("/photos/anfa.png")
        // The photo URL points at the mock server. The route answers any /photos/ path with the
        // bytes of the PNG constant and returns null for everything else, so the default table
        // still serves the list.
        val withPhoto = anfa.replace("\"photos\":[]", "\"photos\":[\"$photo\"]")
        val activity = startDriver("[$withPhoto]") { request ->
            request.path?.takeIf { it.startsWith("/photos/") }?.let { MockResponse().setBody(Buffer().write(Base64.decode(PNG, 0))) }
        }
        // The card's ImageView is found by its tag being the photo URL, and exactly one must
        // match.
        val image = activity.findViewById<ViewGroup>(R.id.parkingListContainer).allViews().filterIsInstance<ImageView>().single { it.tag == photo }

        // The check passes only once the loader has set a BitmapDrawable that holds a bitmap.
        waitUntil { (image.drawable as? BitmapDrawable)?.bitmap != null }
    }

    @Test
    fun bookingAParkingShowsItsTicket() {
        // The 201 answer embeds the reservation after withWallet, so the ticket should read as
        // wallet-paid and confirmed.
        val activity = startDriver(route = reservationRoute(201, """{"success":true,"reservation":${reservation.withWallet()}}"""))
        openBookingFor(activity, "Parking Maârif Centre")
        activity.findViewById<EditText>(R.id.editBookingDuration).setText("2")
        activity.findViewById<View>(R.id.buttonWalletPayment).performClick()

        assertTrue(activity.shown(R.id.walletPaymentContent))
        // 2 hours times parking 1's price of 10.0 gives 20, shown without decimals. The balance
        // comes from balance_dh in the default wallet answer.
        assertEquals("Montant : 20 DH", activity.text(R.id.textWalletPaymentAmount))
        assertEquals("Solde disponible : 150.00 DH", activity.text(R.id.textWalletPaymentBalance))
        activity.findViewById<View>(R.id.buttonConfirmPayment).performClick()
        waitUntil { activity.shown(R.id.ticketPanel) }

        val body = TestApi.requestsTo("reservations").single().jsonBody()
        // All three fields sit in one list, so a mismatch prints them together.
        assertEquals(listOf(1, 2.0, "wallet"), listOf(body.getInt("parking_id"), body.getDouble("duration_hours"), body.getString("payment_method")))
        assertEquals("Ticket PK-000007", activity.text(R.id.textTicketNumber))
        assertEquals("Parking Maârif Centre", activity.text(R.id.textTicketParkingName))
        assertEquals("Montant : 20 DH", activity.text(R.id.textTicketAmount))
        // The wallet payment method shows as Portefeuille and the confirmed status as Confirmée.
        assertEquals("Portefeuille · Confirmée", activity.text(R.id.textTicketPaymentStatus))
        assertEquals(activity.getString(R.string.parky_mood_booked), activity.text(R.id.textAuthParkyMessage))
        activity.findViewById<View>(R.id.buttonCloseTicket).performClick()
        // Closing the ticket must hide its panel again.
        assertFalse(activity.shown(R.id.ticketPanel))
    }

    @Test
    fun bookingAnsweredWithoutTheReservationGetsItFromMyReservations() {
        // The booking answer carries no reservation object, so the ticket can only come from the
        // my-reservations list, which holds the unchanged cash reservation.
        val activity = startDriver(route = reservationRoute(201, """{"success":true}""", myReservations = "[$reservation]"))
        openBookingFor(activity, "Parking Maârif Centre")
        // This confirms with whatever duration the form starts with; no value is typed.
        activity.findViewById<View>(R.id.buttonConfirmPayment).performClick()
        waitUntil { activity.shown(R.id.ticketPanel) }

        assertEquals("Ticket PK-000007", activity.text(R.id.textTicketNumber))
        // Cash with a pending payment reads as Espèces · En attente.
        assertEquals("Espèces · En attente", activity.text(R.id.textTicketPaymentStatus))
    }

    @Test
    fun refusedBookingShowsItsMessageAndABadDurationSendsNothing() {
        // Every reservation request is refused with 402 and an error code, which must reach the
        // user as the localized message checked below.
        val activity = startDriver(route = reservationRoute(402, """{"error":"INSUFFICIENT_WALLET_BALANCE"}"""))
        openBookingFor(activity, "Parking Anfa")
        // A duration of 0 fails the app's own check, so the error lands on the input layout and no
        // reservation request reaches the server.
        activity.findViewById<EditText>(R.id.editBookingDuration).setText("0")
        activity.findViewById<View>(R.id.buttonConfirmPayment).performClick()

        assertEquals(activity.getString(R.string.ui_duration_invalid),
            activity.findViewById<TextInputLayout>(R.id.bookingDurationInputLayout).error.toString())
        assertTrue(TestApi.requestsTo("reservations").isEmpty())

        activity.findViewById<EditText>(R.id.editBookingDuration).setText("3")
        activity.findViewById<View>(R.id.buttonConfirmPayment).performClick()
        // Duration 3 passes the check, so the request is sent and the 402 answer surfaces as a
        // toast.
        waitUntil { ShadowToast.getTextOfLatestToast() != null }

        assertEquals(activity.getString(R.string.ui_insufficient_balance_to_make_this_reservation), ShadowToast.getTextOfLatestToast())
        // After the refusal the payment panel stays open and no ticket appears.
        assertTrue(activity.shown(R.id.paymentPanel) && !activity.shown(R.id.ticketPanel))
    }

    @Test
    fun walletBalanceShowsInTheDriverHeader() {
        val activity = startDriver()

        waitUntil { activity.text(R.id.textWalletBalance).isNotEmpty() }
        // The header shows balance_dh from the default wallet answer with a DH suffix.
        assertEquals("150.00 DH", activity.text(R.id.textWalletBalance))
    }

    @Test
    fun reservationsTabListsLocalizedReservationsOldestFirst() {
        // The same reservation is moved a day later under id 8 and paid by wallet. The server
        // lists it first, so only sorting by scheduled time can put it second.
        val later = reservation.replace("2026-12-16 10:00", "2026-12-17 09:30").replace("\"id\":7", "\"id\":8").withWallet()
        val activity = startDriver(route = reservationRoute(201, "{}", myReservations = "[$later,$reservation]"))
        activity.findViewById<View>(R.id.buttonDriverReservationsTab).performClick()
        waitUntil { activity.cards(R.id.reservationsList).size == 2 }

        assertTrue(activity.shown(R.id.driverReservationsPanel) && !activity.shown(R.id.panelDriver))
        // Each card reads name, then date and time, then duration with amount, then status with
        // payment method.
        assertEquals(
            listOf(
                listOf("Parking Maârif Centre", "16/12/2026 à 10:00", "2 h · 20 DH", "Confirmée · Espèces"),
                listOf("Parking Maârif Centre", "17/12/2026 à 09:30", "2 h · 20 DH", "Confirmée · Portefeuille")
            ),
            activity.cards(R.id.reservationsList)
        )
        activity.findViewById<View>(R.id.buttonRefreshReservations).performClick()
        // The tab's own load and the refresh together must make two my-reservations requests.
        waitUntil { TestApi.requestsTo("my-reservations").size == 2 }
    }

    @Test
    fun emptyReservationListSaysSo() {
        val activity = startDriver()
        activity.findViewById<View>(R.id.buttonDriverReservationsTab).performClick()

        // The default route answers my-reservations with an empty data array, which must produce
        // the empty-state text and no cards.
        waitUntil { activity.text(R.id.textReservationsState) == activity.getString(R.string.ui_reservations_empty) }
        assertTrue(activity.cards(R.id.reservationsList).isEmpty())
    }

    /**
     * Serves the API and returns the activity signed in as a driver. route is tried first for each
     * request. The default table answers parkings, recommendations, the wallet and an empty
     * reservation list, and gives 404 for anything else. With recommended = 2 the recommendations
     * data becomes [{"parking_id":2,"score":0.9}]; with null it is an empty array.
     */
    private fun startDriver(
        parkings: String = "[$maarif,$anfa]",
        recommended: Int? = null,
        route: (RecordedRequest) -> MockResponse? = { null }
    ): MainActivity {
        TestApi.serve { request ->
            route(request) ?: when (request.resource) {
                "parkings" -> json(200, """{"success":true,"data":$parkings}""")
                "parking-recommendations" ->
                    json(200, """{"success":true,"data":[${recommended?.let { """{"parking_id":$it,"score":0.9}""" }.orEmpty()}]}""")
                "wallet" -> json(200, """{"success":true,"balance_minor":15000,"balance_dh":"150.00","currency":"MAD"}""")
                "my-reservations" -> json(200, """{"success":true,"data":[]}""")
                else -> json(404, """{"error":"RESOURCE_NOT_FOUND"}""")
            }
        }
        // Waiting for the first card keeps every test from reading the list before the parkings
        // answer has been rendered.
        return startSignedIn("driver").get().also { activity ->
            waitUntil { activity.cards(R.id.parkingListContainer).isNotEmpty() }
        }
    }

    /**
     * Same start as startDriver, then opens the charging tab and returns once at least one station
     * card shows.
     */
    private fun startCharging(): MainActivity = startDriver().also { activity ->
        activity.findViewById<View>(R.id.buttonDriverChargingTab).performClick()
        waitUntil { activity.cards(R.id.chargingListContainer).isNotEmpty() }
    }

    /**
     * Answers only reservations, with the given code and body, and my-reservations, with the given
     * array. It returns null for every other resource, so startDriver's defaults still serve the
     * parking list and the wallet.
     */
    private fun reservationRoute(code: Int, answer: String, myReservations: String = "[]") = { request: RecordedRequest ->
        when (request.resource) {
            "reservations" -> json(code, answer)
            "my-reservations" -> json(200, """{"success":true,"data":$myReservations}""")
            else -> null
        }
    }

    private fun openBookingFor(activity: MainActivity, name: String) {
        // Clicks the card whose first text, its name, equals name, and fails if no card matches;
        // the payment panel must then be showing.
        activity.findViewById<ViewGroup>(R.id.parkingListContainer).children.first { texts(it).first() == name }.performClick()
        assertTrue(activity.shown(R.id.paymentPanel))
    }

    /**
     * Turns a cash, pending reservation into a paid wallet one. It relies on those quoted values
     * appearing nowhere else in the JSON.
     */
    private fun String.withWallet() = replace("\"cash\"", "\"wallet\"").replace("\"pending\"", "\"paid\"")

    /**
     * View.isShown is true only when the view and all its ancestors are visible.
     */
    private fun MainActivity.shown(id: Int) = findViewById<View>(id).isShown

    private fun MainActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    /**
     * Each child of the container becomes the list of its texts.
     */
    private fun MainActivity.cards(id: Int) = findViewById<ViewGroup>(id).children.map(::texts).toList()

    private fun MainActivity.names(id: Int) = cards(id).map { it.first() }

    /**
     * Depth-first, each view before its children, so a card's texts come in layout order. The
     * first TextView in that order is what names takes as the card's name.
     */
    private fun View.allViews(): List<View> = listOf(this) + ((this as? ViewGroup)?.children?.flatMap { it.allViews() }.orEmpty())

    private fun texts(view: View) = view.allViews().filterIsInstance<TextView>().map { it.text.toString() }

    private companion object {
        /**
         * Base64 image bytes that the photo route serves.
         */
        const val PNG = "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8BQDwAEhQGAhKmMIQAAAABJRU5ErkJggg=="
    }
}
