/*
 * Loads two bundled Morocco charging-station JSON catalogs, keeps only plausible public car
 * chargers from each, and merges them into one list that is cached for the process. load hands the
 * first asset's records to merge as the preferred list. parse checks each catalog's country,
 * source and license, filters the elements, and attaches reviewed match ids only to OpenChargeMap
 * records. merge keeps the first record per stableId and drops any OpenStreetMap record that a
 * kept OpenChargeMap record names and that lies nearby.
 */
package com.example.parkiti

import android.content.Context
import com.google.gson.Gson
import java.io.Reader
import java.util.Locale
import kotlin.math.abs

object ChargingStationCatalog {

    /**
     * Volatile so that a thread on the unlocked fast path sees the list written inside the
     * synchronized block.
     */
    @Volatile
    private var cachedRecords: List<ChargingStationRecord>? = null

    fun load(context: Context): List<ChargingStationRecord> {
        cachedRecords?.let { return it }
        return synchronized(this) {
            // Checked again under the lock so two threads that both missed the cache do not each
            // parse and merge the assets.
            cachedRecords ?: merge(
                context.assets.open("morocco-charging-stations-ocm.json")
                    .bufferedReader()
                    .use { parse(it) },
                context.assets.open("morocco-charging-stations.json")
                    .bufferedReader()
                    .use { parse(it) }
            )
                .also { cachedRecords = it }
        }
    }

    internal fun parse(reader: Reader): List<ChargingStationRecord> {
        val catalog = Gson().fromJson(reader, Catalog::class.java)
        require(catalog.country == "MA") { "Expected Morocco charging station catalog" }
        val source = when (catalog.source) {
            "OpenStreetMap" ->
                ChargingSource.OPEN_STREET_MAP
            "OpenChargeMap" -> {
                // Only OpenChargeMap catalogs carry a license requirement; OpenStreetMap catalogs
                // are accepted whatever their license field holds.
                require(catalog.license == "CC-BY-4.0") {
                    "Unsupported charging data license"
                }
                ChargingSource.OPEN_CHARGE_MAP
            }
            else -> throw IllegalArgumentException("Unsupported charging data source")
        }
        return catalog.elements
            .filter { element ->
                val validType = if (source == ChargingSource.OPEN_CHARGE_MAP) {
                    element.type == "poi" && element.tags.isPublishedOpenChargeMapStation()
                } else {
                    element.type in setOf("node", "way", "relation")
                }
                // Rejects non-positive ids, missing, non-finite or out-of-range coordinates, and
                // the exact point 0,0; lat 0.0 with lon 5.0 still passes.
                validType &&
                    element.id > 0 &&
                    element.lat?.isFinite() == true &&
                    element.lat in -90.0..90.0 &&
                    element.lon?.isFinite() == true &&
                    element.lon in -180.0..180.0 &&
                    !(element.lat == 0.0 && element.lon == 0.0) &&
                    isCarChargingStation(element.tags)
            }
            .map { element ->
                val station = ChargingStationRecord(element, source)
                // The id pattern needs a leading digit from 1 to 9, so "osm-way-0" or
                // "osm-node-012" is dropped while "osm-node-12" is kept.
                val reviewedMatches = if (source == ChargingSource.OPEN_CHARGE_MAP) {
                    catalog.matches[station.stableId].orEmpty()
                        .filter { id ->
                            Regex("osm-(node|way|relation)-[1-9][0-9]*").matches(id)
                        }
                } else {
                    emptyList()
                }
                station.copy(sameAs = reviewedMatches)
            }
            .distinctBy { it.stableId }
    }

    internal fun merge(
        preferred: List<ChargingStationRecord>,
        other: List<ChargingStationRecord>
    ): List<ChargingStationRecord> {
        val merged = LinkedHashMap<String, ChargingStationRecord>()
        val replacedStableIds = mutableSetOf<String>()
        // associateBy keeps the last record for a repeated key, so if both lists share a stableId
        // this lookup holds the one from other.
        val recordsByStableId = (preferred + other).associateBy { it.stableId }
        (preferred + other).forEach { station ->
            if (station.stableId in replacedStableIds || merged.containsKey(station.stableId)) return@forEach
            merged[station.stableId] = station
            // A record already placed in merged can still be named here later; the final filter
            // removes it then.
            station.sameAs.forEach { sameAsId ->
                recordsByStableId[sameAsId]
                    ?.takeIf { reviewedMatchStillNearby(station, it) }
                    ?.let { replacedStableIds += it.stableId }
            }
        }
        // For example, an OpenChargeMap record at lat 33.5900 naming an OpenStreetMap record at
        // 33.5915 differs by 0.0015, so the second is dropped; at 33.5930 the gap is 0.0030 and
        // both remain.
        return merged.values
            .filterNot { it.stableId in replacedStableIds }
    }

    private fun reviewedMatchStillNearby(
        first: ChargingStationRecord,
        second: ChargingStationRecord
    ): Boolean {
        // Only an OpenChargeMap record paired with an OpenStreetMap record lying
        // within 0.002 degrees on both axes counts as a match.
        val ocm = first.takeIf { it.source == ChargingSource.OPEN_CHARGE_MAP } ?: return false
        val osm = second.takeIf { it.source == ChargingSource.OPEN_STREET_MAP } ?: return false
        val ocmLat = ocm.location.lat ?: return false
        val ocmLon = ocm.location.lon ?: return false
        val osmLat = osm.location.lat ?: return false
        val osmLon = osm.location.lon ?: return false
        return abs(ocmLat - osmLat) <= 0.002 && abs(ocmLon - osmLon) <= 0.002
    }

    private fun Map<String, String>.isPublishedOpenChargeMapStation(): Boolean {
        // A missing tag yields null, which none of these sets contains, so all five tags must be
        // present.
        return this["ocm:provider"] == "1" &&
            this["ocm:country"] == "153" &&
            this["ocm:submission"] in setOf("100", "200") &&
            this["ocm:status"] in setOf("0", "10", "20", "50", "75") &&
            this["ocm:usage"] in setOf("0", "1", "3", "4", "5", "6", "7")
    }

    internal fun isCarChargingStation(tags: Map<String, String>): Boolean {
        if (tags["amenity"] != "charging_station") return false
        if (
            tags["disused"] == "yes" ||
            tags["abandoned"] == "yes" ||
            tags["opening_hours"] in setOf("closed", "off")
        ) return false
        // The first non-blank key wins: motorcar=" " with vehicle="no" gives "no" and is rejected,
        // but motorcar="yes" with vehicle="no" passes.
        val vehicleAccess = listOf("motorcar", "motor_vehicle", "vehicle")
            .firstNotNullOfOrNull { key ->
                tags[key]?.trim()?.lowercase(Locale.ROOT)?.takeIf { it.isNotBlank() }
            }
        if (vehicleAccess in setOf("no", "private")) return false
        // A missing access tag becomes the empty string, which the set below accepts.
        val generalAccess = tags["access"]?.trim()?.lowercase(Locale.ROOT).orEmpty()
        return generalAccess in setOf(
            "", "yes", "public", "permissive", "designated", "customers", "destination"
        )
    }

    private data class Catalog(
        val country: String = "",
        val source: String = "OpenStreetMap",
        val license: String = "",
        val matches: Map<String, List<String>> = emptyMap(),
        val elements: List<PublicParkingRecord> = emptyList()
    )
}
