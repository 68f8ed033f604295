/*
 * Returns the cached localized public parkings, or loads the catalog, converts each record and
 * caches the list, including an empty one, for later calls.
 */
package com.example.parkiti

import com.example.parkiti.MainActivity.ParkingPlace

internal fun MainActivity.loadLocalizedParkings(): List<ParkingPlace> {
    return localizedPublicParkings ?: PublicParkingCatalog.load(applicationContext).map { record ->
        record.toPublicParkingPlace()
    }.also { places ->
        localizedPublicParkings = places
    }
}
