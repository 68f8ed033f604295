/*
 * Wires the guardian dashboard: picking one of the guardian's parkings, stepping its free places
 * up or down, moving the stats date by whole days, and opening the space after sign-in.
 * setupGuardianControls runs once and hands the activity's shared Ref holders to
 * ShowGuardianParking and RefreshGuardianStatsForDate, so later clicks read and write the same
 * state. updatePlaces clamps a new free count, records a real change in preferences, the saved
 * list and allParkings, redraws, and may push the occupied count to the server. openGuardianSpace
 * clears any previous selection before loading the guardian's parkings from the API.
 */
package com.example.parkiti

import android.content.SharedPreferences
import android.view.View
import android.widget.TextView
import androidx.core.view.isVisible
import androidx.lifecycle.lifecycleScope
import com.example.parkiti.MainActivity.ParkingPlace
import java.util.Date
import kotlin.jvm.internal.Ref
import kotlin.math.roundToInt
import kotlinx.coroutines.launch

/**
 * One day in milliseconds, 86,400,000. Adding it to a GMT midnight always lands on the next GMT
 * midnight, because GMT has no daylight-saving shifts.
 */
private const val DAY_MS = 24 * 60 * 60 * 1000L
/**
 * Used by estimatedPricePerHour when the fee is neither "no" nor a number.
 */
private const val DEFAULT_PRICE_PER_HOUR = 10

/**
 * Must run once before a parking is selected, because it installs selectGuardianParking and the
 * click handlers that later selections and date changes rely on.
 */
fun MainActivity.setupGuardianControls() {
    val prefs = sessionPreferences()
    val title = findViewById<TextView>(R.id.textGuardianParkingLabel)
    val lastUpdate = findViewById<TextView>(R.id.textGuardianLastUpdate)
    val insights = findViewById<TextView>(R.id.textGuardianAiInsights)
    val places = findViewById<TextView>(R.id.textAvailablePlaces)
    val occupancy = findViewById<TextView>(R.id.textOccupancy)
    val revenue = findViewById<TextView>(R.id.textGuardRevenueToday)
    val entries = findViewById<TextView>(R.id.textGuardEntriesToday)
    val exits = findViewById<TextView>(R.id.textGuardExitsToday)
    // Built once and captures the Ref holders themselves, not their current values, so each call
    // sees the selection and counters as they are at that moment.
    val showParking = ShowGuardianParking(
        guardianCapacity, guardianPrice, this, selectedGuardianParkingId, selectedGuardianParking, prefs,
        title, findViewById(R.id.textGuardianPrice), lastUpdate, insights, findViewById(R.id.guardianParkingList),
        places, occupancy, confirmedActivityRevision, revenue, entries, exits, guardianStatsDisplayKey,
        entriesToday, exitsToday, guardianStatsRequests, guardianStatsJob, manualRevenueRequestsInFlight
    )
    val parkingPanel = findViewById<View>(R.id.guardianDefaultParkingPanel)
    // Stored in a Ref so the parking list and other handlers can select a parking through the same
    // path: show the panel, fill in the parking, then load its reservations.
    selectGuardianParking.element = { parking ->
        parkingPanel.isVisible = true
        showParking(parking)
        loadGuardianReservations()
    }
    // Each button asks for the activity's availablePlaces plus or minus one. updatePlaces clamps
    // the result, so with capacity 20 and 20 free, a tap on plus still shows 20.
    listOf(R.id.buttonIncreasePlaces to 1, R.id.buttonDecreasePlaces to -1).forEach { (id, delta) ->
        findViewById<View>(id).setOnClickListener {
            // syncRemote is true here, so a real change made by a button also goes to the server.
            updatePlaces(
                guardianCapacity, selectedGuardianParking, places, occupancy, selectedGuardianParkingId, prefs,
                title, lastUpdate, insights, availablePlaces + delta, syncRemote = true
            )
        }
    }
    // Invoked with a date key each time the day changes, so the stats follow the calendar for the
    // selected parking.
    val statsForDate = RefreshGuardianStatsForDate(
        selectedGuardianParkingId, this, confirmedActivityRevision, revenue, entries, exits, prefs,
        guardianStatsDisplayKey, entriesToday, exitsToday, guardianStatsRequests, guardianStatsJob
    )
    val dateText = findViewById<TextView>(R.id.textGuardianCalendarSelectedDate)
    // Both the stored key and the day arithmetic use this GMT yyyy-MM-dd format, so a key parses
    // back to exactly the midnight it was made from.
    val dayFormat = gmtDateFormat("yyyy-MM-dd")
    // Reformats the stored yyyy-MM-dd key for display as dd/MM/yyyy.
    val showDate = { dateText.text = gmtDateFormat("dd/MM/yyyy").format(dayFormat.parse(guardianSelectedDateKey)!!) }
    showDate()
    listOf(R.id.buttonGuardianCalendarPrevious to -1, R.id.buttonGuardianCalendarNext to 1).forEach { (id, days) ->
        findViewById<View>(id).setOnClickListener {
            // Parses the current key to GMT midnight, shifts it by one day in either direction and
            // formats it back. For example, the last day of a month plus one day gives the first
            // day of the next month.
            guardianSelectedDateKey = dayFormat.format(Date(dayFormat.parse(guardianSelectedDateKey)!!.time + days * DAY_MS))
            showDate()
            // The key is updated before this call, so the stats request uses the newly shown day.
            statsForDate(guardianSelectedDateKey)
        }
    }
    // The API has no endpoint to open or close a parking: the switch only shows openNow.
    findViewById<View>(R.id.switchParkingOpen).isClickable = false
}

/**
 * Reached from enterAuthenticatedSession for the guardian role.
 */
fun MainActivity.openGuardianSpace(accountName: String) {
    findViewById<View>(R.id.panelGuardian).isVisible = true
    findViewById<TextView>(R.id.textGuardianGreeting).text = localizedString(R.string.ui_hello_attendant, accountName)
    // The parking panel stays hidden until a parking is selected, because the selection callback
    // makes it visible again.
    findViewById<View>(R.id.guardianDefaultParkingPanel).isVisible = false
    // The selection and daily counters are reset before parkings load, so figures from an earlier
    // account or visit are not shown.
    ClearGuardianSelection(
        selectedGuardianParkingId, selectedGuardianParking, entriesToday, exitsToday, guardianStatsDisplayKey,
        findViewById(R.id.textGuardEntriesToday), findViewById(R.id.textGuardExitsToday),
        guardianStatsRequests, guardianStatsJob
    )()
    loadGuardianParkingsFromApi()
}

/**
 * Shows targetAvailablePlaces (clamped to 0..capacity) for the selected parking. A real change is
 * stored with its time, kept in the saved list and, with syncRemote, pushed to the server.
 */
fun MainActivity.updatePlaces(
    guardianCapacity: Ref.IntRef,
    selectedGuardianParking: Ref.ObjectRef<ParkingPlace?>,
    placesText: TextView,
    occupancyText: TextView,
    selectedGuardianParkingId: Ref.ObjectRef<String?>,
    guardianPrefs: SharedPreferences,
    guardianParkingTitle: TextView,
    guardianLastUpdateText: TextView,
    guardianAiInsightsText: TextView,
    targetAvailablePlaces: Int,
    syncRemote: Boolean
) {
    // Nothing happens, not even the text update, while no parking is selected.
    val parking = selectedGuardianParking.element ?: return
    val capacity = guardianCapacity.element
    // Example: with capacity 20, a target of 21 becomes 20 and a target of -1 becomes 0.
    val places = targetAvailablePlaces.coerceIn(0, capacity)
    // The activity field is set even when nothing changed, so the next plus or minus tap starts
    // from the value shown.
    availablePlaces = places
    // The comparison uses currentAvailableSpaces, which is capped at the capacity. When the
    // parking has no known free count (null), any value counts as a change and is stored.
    if (places != currentAvailableSpaces(parking)) {
        val now = System.currentTimeMillis()
        // Free places and the change time are kept per parking id, so each parking keeps its own
        // last values.
        guardianPrefs.edit()
            .putInt("available_places_${parking.id}", places)
            .putLong("last_update_${parking.id}", now)
            .apply()
        // The parking's own time is set to the same now that is stored and displayed, so all three
        // agree.
        val updated = parking.copy(availableSpaces = places, sourceUpdatedAtMs = now)
        selectedGuardianParking.element = updated
        // Replaces the entry with the same id. A parking missing from the saved list leaves that
        // list unchanged.
        val saved = loadSavedGuardianParkings().map { if (it.id == parking.id) updated else it }
        saveGuardianParkings(saved)
        // The map data is updated too, so the same parking shows the new count outside the
        // guardian list.
        allParkings = allParkings.map { if (it.id == parking.id) updated else it }
        renderGuardianParkingList(findViewById(R.id.guardianParkingList), saved)
        refreshParkingIntelligence(listOf(updated))
        guardianLastUpdateText.text = localizedString(
            R.string.ui_last_update, gmtDateFormat("dd/MM/yyyy HH:mm 'GMT'").format(Date(now))
        )
        if (syncRemote) {
            lifecycleScope.launch {
                // The server receives the occupied count. With capacity 20 and 5 free it gets 15.
                // The clamped capacity read above is used.
                pushPlacesToServer(selectedGuardianParkingId, guardianPrefs, guardianParkingTitle, capacity - places, guardianCapacity, now)
            }
        }
    }
    placesText.text = places.toString()
    // Example: capacity 20 and 5 free show 15 of 20 occupied.
    occupancyText.text = localizedString(R.string.ui_spaces_occupied, capacity - places, capacity)
    ShowGuardianAiInsights(selectedGuardianParking, guardianAiInsightsText, this)()
}

fun MainActivity.currentAvailableSpaces(parking: ParkingPlace): Int? {
    // When capacity is missing or not a whole number, such as "n/a", the raw free count is
    // returned unchanged.
    val capacity = parking.capacity?.toIntOrNull() ?: return parking.availableSpaces
    // A free count above capacity is capped. Capacity "40" with 55 free gives 40. A null free
    // count stays null.
    return parking.availableSpaces?.coerceAtMost(capacity)
}

/**
 * "no" means free, giving 0. "12.6" rounds to 13. A non-numeric fee such as "yes", or no fee,
 * gives DEFAULT_PRICE_PER_HOUR.
 */
fun MainActivity.estimatedPricePerHour(parking: ParkingPlace): Int =
    if (parking.fee == "no") 0 else parking.fee?.toDoubleOrNull()?.roundToInt() ?: DEFAULT_PRICE_PER_HOUR
