/*
 * Supplies saved parkings by delegating to the saved guardian parkings loader.
 */
package com.example.parkiti

import com.example.parkiti.MainActivity.ParkingPlace

internal fun MainActivity.loadSavedParkings(): List<ParkingPlace> = loadSavedGuardianParkings()
