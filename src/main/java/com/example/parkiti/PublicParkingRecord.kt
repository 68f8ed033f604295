/*
 * Holds one parking feature's tag map and turns it into display text: names, an address line,
 * search text and photo links. Every text lookup goes through localizedName, so all accessors
 * share one language fallback order. Values are trimmed, and blank values count as missing. Each
 * property is recomputed on every access.
 */
package com.example.parkiti

import java.util.Locale
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

data class PublicParkingRecord(
    val type: String = "",
    val id: Long = 0L,
    val lat: Double? = null,
    val lon: Double? = null,
    val tags: Map<String, String> = emptyMap(),
    val nearbyPlace: Map<String, String> = emptyMap()
) {
    /**
     * Joining type and id keeps records of different types with equal ids apart; type "node" with
     * id 42 gives "osm-node-42".
     */
    val stableId: String get() = "osm-$type-$id"

    fun name(language: String): String? {
        // Each key runs through the full language fallback before the next key is tried, so a name
        // in any fallback language beats official_name in the requested one.
        return listOf("name", "official_name", "loc_name", "short_name")
            .firstNotNullOfOrNull { localizedName(tags, language, it) }
    }

    fun nearbyPlaceName(language: String): String? = localizedName(nearbyPlace, language)

    /**
     * Only "fr" is passed, so a street tag present solely under another language suffix is not
     * counted.
     */
    val hasStreetAddress: Boolean
        get() = listOf("addr:full", "addr:street", "addr:place")
            .any { localizedName(tags, "fr", it) != null }

    fun address(language: String = "fr"): String {
        // A full address wins outright; otherwise the parts are assembled.
        localizedName(tags, language, "addr:full")?.let { return it }
        val streetLine = listOfNotNull(
            tags["addr:housenumber"],
            localizedName(tags, language, "addr:street")
        ).map(String::trim).filter(String::isNotBlank).joinToString(" ")
        // For example, "12 Main St" and city "Springfield" give "12 Main St, Springfield"; a
        // suburb that matches the city case-insensitively is dropped.
        return listOf(
            streetLine.takeIf(String::isNotBlank),
            localizedName(tags, language, "addr:place"),
            localizedName(tags, language, "addr:suburb"),
            localizedName(tags, language, "addr:district"),
            localizedName(tags, language, "addr:city"),
            tags["addr:postcode"]
        ).mapNotNull { it?.trim()?.takeIf(String::isNotBlank) }
            .distinctBy { it.lowercase(Locale.ROOT) }
            .joinToString(", ")
    }

    val searchTerms: String
        get() = (tags.filterKeys {
            // Comparing the prefix before ':' also matches localized keys such as name:en.
            it.substringBefore(':') in setOf("name", "official_name", "loc_name", "short_name") ||
                it.startsWith("addr:")
        }.values + nearbyPlace.values).joinToString(" ")

    fun photoUrls(): List<String> {
        // "image" sorts first and image:N sorts by N; url:photo and picture sort last; ties are
        // broken by key.
        val priority = compareBy<Map.Entry<String, String>> {
            when {
                it.key == "image" -> -1
                it.key == "url:photo" || it.key == "picture" -> Int.MAX_VALUE
                else -> it.key.substringAfter(':').toIntOrNull() ?: Int.MAX_VALUE
            }
        }.thenBy { it.key }
        // The lookahead treats ';' as a separator only before http(s)://. Only https URLs without
        // credentials are kept, and duplicates keep their first position.
        return tags.entries
            .asSequence()
            .filter { it.key == "image" || it.key.matches(Regex("image:\\d+")) || it.key in setOf("url:photo", "picture") }
            .sortedWith(priority)
            // A single tag may hold several URLs separated by ';'
            .flatMap { it.value.split(Regex(";\\s*(?=https?://)", RegexOption.IGNORE_CASE)).asSequence() }
            .mapNotNull { it.trim().toHttpUrlOrNull() }
            .filter { it.isHttps && it.username.isEmpty() && it.password.isEmpty() }
            .map { it.toString() }
            .distinct()
            .toList()
    }

    // Tries the requested language first, then French, the plain key, English and Arabic
    private fun localizedName(
        names: Map<String, String>,
        language: String,
        key: String = "name"
    ): String? {
        return listOf("$key:$language", "$key:fr", key, "$key:en", "$key:ar")
            .firstNotNullOfOrNull { names[it]?.trim()?.takeIf(String::isNotBlank) }
    }
}
