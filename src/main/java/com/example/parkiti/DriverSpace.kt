package com.example.parkiti

import com.example.parkiti.MainActivity.ParkingPlace

fun MainActivity.setupDriverSpace() {}

fun MainActivity.openDriverSpace(accountName: String) {}

fun MainActivity.renderParkings() {}

fun MainActivity.renderChargingStations() {}

fun MainActivity.chargingStationName(station: ChargingStationRecord): String = TODO()

suspend fun MainActivity.fetchParkingsFromDashboard(): List<ApiParking> = TODO()

fun MainActivity.mergeParkings(saved: List<ParkingPlace>, api: List<ParkingPlace>): List<ParkingPlace> = TODO()

fun MainActivity.mergePublicParkings(base: List<ParkingPlace>, publicParkings: List<ParkingPlace>): List<ParkingPlace> = TODO()
