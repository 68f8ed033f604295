/*
 * Shows the charging tab. The cached station list is filtered by the shared parking search text,
 * each station is paired with its distance from the last known location, and the sorted result is
 * drawn as one card per station. When nothing is cached yet, loadChargingStations loads the
 * records on the IO dispatcher, stores them in driverState.chargingStations and renders again. A
 * failed load leaves only an unavailable message and no cache, so the next render tries the load
 * again.
 */
package com.example.parkiti

import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import com.example.parkiti.MainActivity.ChargingCardState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

fun MainActivity.renderChargingStations() {
    val state = findViewById<TextView>(R.id.textChargingResultsState)
    // The records are loaded once; later renders only re-filter the cached list.
    val stations = driverState.chargingStations ?: return loadChargingStations(state)
    val here = lastKnownLocation()
    val query = findViewById<EditText>(R.id.editParkingSearch).text.toString().trim()
    // An empty query matches every station because contains("") is true, and matching ignores
    // case. The three comparators are nested: the stable-id comparator wraps the name comparator,
    // which wraps the distance comparator.
    val cards = stations
        .filter { it.searchTerms.contains(query, true) }
        .map { ChargingCardState(it, distanceFrom(here, it.location.lat, it.location.lon)) }
        .sortedWith(ChargingStableIdComparator(ChargingNameComparator(ChargingDistanceComparator(), this)))
    val container = findViewById<LinearLayout>(R.id.chargingListContainer)
    container.removeAllViews()
    // Destructuring takes only the station, since the distance was needed just for sorting. A
    // connector with an output reads "standard (output)"; one without an output shows the standard
    // alone.
    cards.forEach { (station) ->
        val connectors = station.connectors().joinToString { connector ->
            connector.output?.let { "${connector.standard} ($it)" } ?: connector.standard
        }
        // listOfNotNull drops the operator line when the station has no operator.
        driverCard(container, listOfNotNull(
            chargingStationName(station),
            station.operator?.let { localizedString(R.string.charging_operator, it) },
            localizedString(accessText.getValue(station.access)),
            if (connectors.isEmpty()) localizedString(R.string.charging_connectors_unknown)
            else localizedString(R.string.charging_connectors, connectors)
        ))
    }
    findViewById<TextView>(R.id.textChargingResultsTitle).text =
        localizedQuantityString(R.plurals.charging_results_count, cards.size, cards.size)
    // Once cards exist, the state line is emptied rather than left showing the loading text.
    state.text = if (cards.isEmpty()) localizedString(R.string.charging_search_empty) else ""
}

/**
 * The load runs on the activity's lifecycle scope, so it is cancelled when the activity is
 * destroyed.
 */
private fun MainActivity.loadChargingStations(state: TextView) {
    state.text = localizedString(R.string.charging_loading)
    lifecycleScope.launch {
        runCatching { withContext(Dispatchers.IO) { loadChargingStationRecords() } }
            .onSuccess {
                driverState.chargingStations = it
                renderChargingStations()
            }
            .onFailure { state.text = localizedString(R.string.charging_catalog_unavailable) }
    }
}

/**
 * The station's own name, else its operator, else a name from the place it stands near.
 */
fun MainActivity.chargingStationName(station: ChargingStationRecord): String {
    // The language of the app's chosen locale is passed to the location's name lookups.
    val language = localizedLocale().language
    return station.location.name(language)
        ?: station.operator
        ?: station.location.nearbyPlaceName(language)?.let { localizedString(R.string.charging_station_area_name, it) }
        ?: localizedString(R.string.charging_station_name)
}

/**
 * getValue throws for a missing key, so every ChargingAccess value that a station can carry needs
 * an entry here.
 */
private val accessText = mapOf(
    ChargingAccess.PUBLIC to R.string.charging_access_public,
    ChargingAccess.CUSTOMERS to R.string.charging_access_customers,
    ChargingAccess.CONDITIONAL to R.string.charging_access_conditional,
    ChargingAccess.MEMBERSHIP to R.string.charging_access_membership,
    ChargingAccess.NOTICE to R.string.charging_access_notice,
    ChargingAccess.UNKNOWN to R.string.charging_access_unknown
)
