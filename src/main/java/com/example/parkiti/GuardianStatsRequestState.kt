/*
 * Issues rising request ids so that only the latest stats request counts. `begin` refuses a
 * parking already in flight unless forced, and `clear` invalidates every outstanding id.
 */
package com.example.parkiti

class GuardianStatsRequestState {
    private var revision = 0L
    private var inFlightParkingId: String? = null

    fun begin(parkingId: String, force: Boolean = false): Long? {
        if (!force && inFlightParkingId == parkingId) return null
        inFlightParkingId = parkingId
        revision += 1
        return revision
    }

    fun isCurrent(requestId: Long): Boolean = requestId == revision

    fun finish(requestId: Long) {
        if (isCurrent(requestId)) inFlightParkingId = null
    }

    fun clear() {
        revision += 1
        inFlightParkingId = null
    }
}
