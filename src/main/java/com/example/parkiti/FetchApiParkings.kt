/*
 * Fetches dashboard parkings on the IO dispatcher and converts each, dropping any that
 * toParkingPlace maps to null.
 */
package com.example.parkiti

import com.example.parkiti.MainActivity.ParkingPlace
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun MainActivity.fetchApiParkings(): List<ParkingPlace> {
    return withContext(Dispatchers.IO) {
        fetchParkingsFromDashboard().mapNotNull { toParkingPlace(it) }
    }
}
