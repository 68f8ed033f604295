/*
 * Returns the charging station records that ChargingStationCatalog loads with the application
 * context.
 */
package com.example.parkiti

internal suspend fun MainActivity.loadChargingStationRecords(): List<ChargingStationRecord> {
    return ChargingStationCatalog.load(applicationContext)
}
