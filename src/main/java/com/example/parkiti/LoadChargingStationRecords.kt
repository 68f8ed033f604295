package com.example.parkiti

/**
 * Loading is given the application context, not this activity.
 */
private suspend fun MainActivity.loadChargingStationRecords(): List<ChargingStationRecord> {
    return ChargingStationCatalog.load(applicationContext)
}
