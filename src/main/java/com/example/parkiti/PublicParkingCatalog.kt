package com.example.parkiti

import android.content.Context
import com.google.gson.Gson
import java.io.Reader

/**
 * Public parkings of Morocco shipped in the assets as an OpenStreetMap catalog. The file is read
 * once and the kept records are cached.
 */
object PublicParkingCatalog {

    @Volatile
    private var cachedRecords: List<PublicParkingRecord>? = null

    fun load(context: Context): List<PublicParkingRecord> {
        cachedRecords?.let { return it }
        return synchronized(this) {
            cachedRecords ?: context.assets.open("morocco-public-parkings.json")
                .bufferedReader()
                .use { parse(it) }
                .also { cachedRecords = it }
        }
    }

    internal fun parse(reader: Reader): List<PublicParkingRecord> {
        val catalog = Gson().fromJson(reader, Catalog::class.java)
        require(catalog.country == "MA") { "Expected Morocco public parking catalog" }
        return catalog.elements
            .filter { element ->
                // A null lat or lon fails isFinite() == true.
                element.type in setOf("node", "way", "relation") &&
                    element.id > 0 &&
                    element.lat?.isFinite() == true &&
                    element.lat in -90.0..90.0 &&
                    element.lon?.isFinite() == true &&
                    element.lon in -180.0..180.0
            }
            .distinctBy { it.stableId }
    }

    /**
     * Every property has a default, so a field missing from the file keeps these values.
     */
    private data class Catalog(
        val country: String = "",
        val source: String = "OpenStreetMap",
        val elements: List<PublicParkingRecord> = emptyList()
    )
}
