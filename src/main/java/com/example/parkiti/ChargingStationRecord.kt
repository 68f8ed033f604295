/*
 * Wraps a parking record and derives charging-specific views from it, all recomputed from
 * `location` on every access. The id and source link depend on the provider. The operator and
 * search text come from the operator, brand and network tags. The access class is picked from tags
 * in a fixed priority, and connectors are read from `socket:*` tags.
 */
package com.example.parkiti

/**
 * Charging station listing built on a public parking record, with its source provider
 * and the ids of matching listings from other sources.
 */
data class ChargingStationRecord(
    val location: PublicParkingRecord,
    val source: ChargingSource = ChargingSource.OPEN_STREET_MAP,
    val sameAs: List<String> = emptyList()
) {
    /**
     * Records from the Open Charge Map source get an "ocm-" prefix on the raw id; every other
     * source reuses the parking record's own `stableId`.
     */
    val stableId: String
        get() = if (source == ChargingSource.OPEN_CHARGE_MAP) {
            "ocm-${location.id}"
        } else {
            location.stableId
        }

    val sourceUrl: String
        get() = if (source == ChargingSource.OPEN_CHARGE_MAP) {
            "https://openchargemap.org/poi/details/${location.id}"
        } else {
            "https://www.openstreetmap.org/${location.type}/${location.id}"
        }

    /**
     * Takes the first of operator, brand and network whose trimmed value is non-blank, so operator
     * "  " with brand "X" gives "X"; if all are missing or blank, the result is null.
     */
    val operator: String?
        get() = listOf("operator", "brand", "network")
            .firstNotNullOfOrNull { location.tags[it]?.trim()?.takeIf(String::isNotBlank) }

    /**
     * Appends all present operator, brand and network values untrimmed. `joinTo` always writes its
     * prefix, so base "a" with operator "X" and brand "Y" gives "a X Y", while no such tags gives
     * "a ".
     */
    val searchTerms: String
        get() = buildString {
            append(location.searchTerms)
            listOf("operator", "brand", "network")
                .mapNotNull { location.tags[it] }
                .joinTo(this, separator = " ", prefix = " ")
        }

    /**
     * Branches are tried top to bottom and the first match wins. Any non-blank conditional tag
     * gives CONDITIONAL even when access is "yes". Next the `ocm:usage` values are checked, then
     * the trimmed, lowercased access tag, so " Public " gives PUBLIC and "private" gives UNKNOWN.
     */
    val access: ChargingAccess
        get() = when {
            listOf(
                "access:conditional",
                "motorcar:conditional",
                "motor_vehicle:conditional",
                "vehicle:conditional"
            ).any { !location.tags[it].isNullOrBlank() } -> ChargingAccess.CONDITIONAL

            location.tags["ocm:usage"] == "4" -> ChargingAccess.MEMBERSHIP
            location.tags["ocm:usage"] in setOf("3", "7") -> ChargingAccess.NOTICE
            location.tags["access"]?.trim()?.lowercase() in setOf("yes", "public", "permissive", "designated") ->
                ChargingAccess.PUBLIC

            location.tags["access"]?.trim()?.lowercase() in setOf("customers", "destination") ->
                ChargingAccess.CUSTOMERS

            else -> ChargingAccess.UNKNOWN
        }

    // A socket type counts when any of its ';'-separated values is "yes" or a positive number.
    fun connectors(): List<ChargingConnector> = CONNECTOR_NAMES
        .mapNotNull { (tagSuffix, standard) ->
            val count = location.tags["socket:$tagSuffix"]
                ?.lowercase()
                ?.split(';')
                ?.maxOfOrNull { it.trim().toIntOrNull() ?: if (it.trim() == "yes") 1 else 0 }
                ?: 0
            // Takes the largest value after lowercasing, so "2;yes" counts 2, "YES" counts 1, and
            // "no" or "0" drops the socket type.
            if (count <= 0) return@mapNotNull null
            ChargingConnector(
                standard = standard,
                output = location.tags["socket:$tagSuffix:output"]?.trim()?.takeIf(String::isNotBlank)
            )
        }
        .distinct()

    companion object {
        // `linkedMapOf` keeps insertion order, so connectors come out in this order; several tag
        // suffixes share one display name.
        private val CONNECTOR_NAMES = linkedMapOf(
            "type2" to "Type 2",
            "type2_cable" to "Type 2",
            "type2_combo" to "CCS2",
            "chademo" to "CHAdeMO",
            "type1" to "Type 1",
            "type1_combo" to "CCS1",
            "tesla_supercharger" to "Tesla",
            "tesla_destination" to "Tesla",
            "nacs" to "NACS",
            "schuko" to "Schuko",
            "gb_ac" to "GB/T AC",
            "gb_dc" to "GB/T DC"
        )
    }
}
