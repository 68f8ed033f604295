/*
 * Drives the driver area. Per-activity data lives in a DriverState kept in a view tag of
 * panelDriver. setupDriverSpace wires the tabs, the search, the filters and the booking panels,
 * and must run before openDriverSpace, which shows the parkings tab, asks for location permission
 * and starts the loads. showDriverTab switches between the three tabs, with parkings and charging
 * sharing panelDriver. The two merge functions combine server, saved and public parking lists into
 * one list without duplicates.
 */
package com.example.parkiti

import android.Manifest
import android.graphics.Bitmap
import android.view.View
import android.widget.EditText
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.view.isVisible
import androidx.core.widget.doAfterTextChanged
import androidx.lifecycle.lifecycleScope
import com.example.parkiti.MainActivity.DriverTab
import com.example.parkiti.MainActivity.ParkingFilter
import com.example.parkiti.MainActivity.ParkingPlace
import com.google.android.material.button.MaterialButtonToggleGroup
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * What the driver space keeps between events. It lives in a tag of panelDriver, so it ends with
 * the activity.
 */
internal class DriverState(activity: MainActivity) {
    /**
     * Photo downloads share one coordinator running on the activity's lifecycle scope.
     */
    val photoLoader = SharedLoadCoordinator<String, Bitmap?>(activity.lifecycleScope, 4) {
        activity.downloadParkingPhoto(it)
    }
    /**
     * setupDriverSpace must assign this launcher before openDriverSpace launches it; reading a
     * lateinit property before assignment throws UninitializedPropertyAccessException.
     */
    lateinit var locationRequest: ActivityResultLauncher<Array<String>>
    var recommendedId: String? = null
    /**
     * This holds the pending debounced search; each text change cancels it before starting a new
     * one.
     */
    var searchJob: Job? = null
    /**
     * Null means the stations are not loaded yet; renderChargingStations loads them when it first
     * needs them.
     */
    var chargingStations: List<ChargingStationRecord>? = null
    var booking: ParkingPlace? = null
}

/**
 * The state is created on first access and stored in the panel's tag under the panel's own id, so
 * every later access returns the same instance.
 */
internal val MainActivity.driverState: DriverState
    get() {
        val panel = findViewById<View>(R.id.panelDriver)
        return panel.getTag(R.id.panelDriver) as? DriverState
            ?: DriverState(this).also { panel.setTag(R.id.panelDriver, it) }
    }

internal val filterChips = mapOf(
    R.id.filterNearest to ParkingFilter.NEAREST,
    R.id.filterCheapest to ParkingFilter.CHEAPEST,
    R.id.filterOpenNow to ParkingFilter.OPEN_NOW,
    R.id.filterPayment to ParkingFilter.PAYMENT,
    R.id.filterPublic to ParkingFilter.PUBLIC
)

internal val locationPermissions =
    arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)

fun MainActivity.setupDriverSpace() {
    val state = driverState
    // registerForActivityResult has to be called before the activity is started, so
    // setupDriverSpace must run early. Parkings are re-rendered when at least one of fine or
    // coarse location is granted; a full denial changes nothing.
    state.locationRequest = registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
        if (it.values.any { granted -> granted }) renderParkings()
    }
    mapOf(
        R.id.buttonDriverPlacesTab to DriverTab.PARKINGS,
        R.id.buttonDriverChargingTab to DriverTab.CHARGING,
        R.id.buttonDriverReservationsTab to DriverTab.RESERVATIONS
    ).forEach { (id, tab) -> findViewById<View>(id).setOnClickListener { showDriverTab(tab) } }
    // Each edit cancels the previous pending search, so in a burst of typing only the last edit's
    // debounceSearch can run to completion.
    findViewById<EditText>(R.id.editParkingSearch).doAfterTextChanged {
        state.searchJob?.cancel()
        state.searchJob = lifecycleScope.launch { debounceSearch() }
    }
    filterChips.forEach { (id, filter) ->
        findViewById<View>(id).setOnClickListener {
            // The chosen filter replaces the previous one rather than toggling it, so the last
            // chip tapped wins.
            activeFilter = filter
            renderParkings()
        }
    }
    // Duration edits and payment method changes both recompute the amount live.
    findViewById<EditText>(R.id.editBookingDuration).doAfterTextChanged { updateBookingSummary() }
    findViewById<MaterialButtonToggleGroup>(R.id.paymentMethodToggleGroup)
        .addOnButtonCheckedListener { _, _, _ -> updateBookingSummary() }
    findViewById<View>(R.id.buttonConfirmPayment).setOnClickListener { confirmBooking() }
    findViewById<View>(R.id.buttonClosePayment).setOnClickListener {
        findViewById<View>(R.id.paymentPanel).isVisible = false
    }
    findViewById<View>(R.id.buttonCloseTicket).setOnClickListener {
        findViewById<View>(R.id.ticketPanel).isVisible = false
    }
    findViewById<View>(R.id.buttonRefreshReservations).setOnClickListener { loadDriverReservations() }
}

fun MainActivity.openDriverSpace(accountName: String) {
    // Both booking panels are closed on entry, so neither one stays open from before.
    listOf(R.id.paymentPanel, R.id.ticketPanel).forEach { findViewById<View>(it).isVisible = false }
    findViewById<View>(R.id.driverTabs).isVisible = true
    showDriverTab(DriverTab.PARKINGS)
    // Permission is requested only when it is missing; the grant callback registered in setup
    // re-renders the parkings.
    if (!hasLocationPermission()) driverState.locationRequest.launch(locationPermissions)
    loadDriverParkings()
    refreshWallet()
}

/**
 * The charging tab shares panelDriver (title, search) with the parkings and hides their own views.
 */
internal fun MainActivity.showDriverTab(tab: DriverTab) {
    activeDriverTab = tab
    MainActivity.updateDriverTabStyle(
        findViewById(R.id.buttonDriverPlacesTab), findViewById(R.id.buttonDriverChargingTab),
        findViewById(R.id.buttonDriverReservationsTab), findViewById(R.id.textDriverSearchTitle), this
    )
    // Reservations get their own panel, while the parkings and charging tabs both keep panelDriver
    // visible.
    findViewById<View>(R.id.panelDriver).isVisible = tab != DriverTab.RESERVATIONS
    findViewById<View>(R.id.driverReservationsPanel).isVisible = tab == DriverTab.RESERVATIONS
    val charging = tab == DriverTab.CHARGING
    findViewById<View>(R.id.panelChargingStations).isVisible = charging
    // The chips' grandparent container and the parking results views are hidden on the charging
    // tab. This leaves only the station list under the shared title and search.
    listOf(
        findViewById<View>(R.id.filterNearest).parent.parent as View,
        findViewById(R.id.textParkingResultsTitle),
        findViewById(R.id.textParkingResultsMessage),
        findViewById(R.id.parkingListContainer)
    ).forEach { it.isVisible = !charging }
    // The charging tab renders, loading once if needed, and the reservations tab reloads from the
    // server on every visit. The parkings tab needs nothing here.
    when (tab) {
        DriverTab.CHARGING -> renderChargingStations()
        DriverTab.RESERVATIONS -> loadDriverReservations()
        DriverTab.PARKINGS -> Unit
    }
}

/**
 * The token is read when the call is made, and the call must run inside a coroutine.
 */
suspend fun MainActivity.fetchParkingsFromDashboard(): List<ApiParking> =
    ParkitiApiClient.service.getParkingsAuthenticated("Bearer ${currentApiToken()}").data

/**
 * The server's copy of a parking replaces the saved one; parkings only saved stay.
 */
fun MainActivity.mergeParkings(saved: List<ParkingPlace>, api: List<ParkingPlace>): List<ParkingPlace> {
    // Server entries come first, followed by the saved-only ones. For example, api [A, B] and
    // saved [B', C] give [A, B, C].
    val apiIds = api.map { it.id }.toSet()
    return api + saved.filterNot { it.id in apiIds }
}

/**
 * A public parking within 60 m of a located base parking is the same place, already listed.
 */
fun MainActivity.mergePublicParkings(base: List<ParkingPlace>, publicParkings: List<ParkingPlace>): List<ParkingPlace> =
    base + publicParkings.filterNot { place ->
        base.any {
            // Only pairs in which both parkings have known coordinates are compared, so a public
            // parking with unknown coordinates is always kept.
            it.coordinatesKnown && place.coordinatesKnown &&
                metersBetween(it.latitude, it.longitude, place.latitude, place.longitude) <= 60.0
        }
    }
