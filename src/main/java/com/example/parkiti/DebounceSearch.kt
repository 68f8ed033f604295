/*
 * Waits 250 ms, then sets the searching mood and redraws both lists.
 */
package com.example.parkiti

import kotlinx.coroutines.delay

internal suspend fun MainActivity.debounceSearch() {
    delay(250)
    updateParkyMood(ParkyMessage.SEARCHING)
    renderParkings()
    renderChargingStations()
}
