package com.example.parkiti

import android.content.SharedPreferences
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import java.util.UUID
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Queues cash collected at a parking under a fresh transaction key, so a resend is recorded once,
 * then sends the queue; when it reaches the server the shown day's figures are reloaded.
 */
internal fun MainActivity.queueCollectedCash(parkingId: Int, amount: Double) {
    val guardianState = sessionPreferences()
    val item = JSONObject()
        .put("amount", amount)
        .put("transaction_key", UUID.randomUUID().toString())
        .put("parking_id", parkingId)
    MainActivity.savePendingManualRevenue(guardianState, MainActivity.loadPendingManualRevenue(this, guardianState) + item)
    val onSynced = if (selectedGuardianParkingId.element == "api-$parkingId") {
        { if (selectedGuardianParkingId.element == "api-$parkingId") refreshSelectedGuardianStats() }
    } else {
        NoOpSyncCallback
    }
    syncPendingManualRevenue(guardianState, manualRevenueRequestsInFlight, parkingId, showFailureFeedback = true, onSynced)
}

private fun MainActivity.refreshSelectedGuardianStats() {
    refreshGuardianStats(
        confirmedActivityRevision, findViewById<TextView>(R.id.textGuardRevenueToday),
        findViewById(R.id.textGuardEntriesToday), findViewById(R.id.textGuardExitsToday), sessionPreferences(),
        guardianStatsDisplayKey, entriesToday, exitsToday, guardianStatsRequests, guardianStatsJob,
        selectedGuardianParkingId, selectedGuardianParkingId.element, force = true
    )
}

/**
 * Sends every queued amount of the parking that is not already on its way; a failed send stays
 * queued for the next selection of the parking.
 */
fun MainActivity.syncPendingManualRevenue(
    guardianState: SharedPreferences,
    manualRevenueRequestsInFlight: MutableSet<String>,
    parkingId: Int,
    showFailureFeedback: Boolean = false,
    onSynced: () -> Unit
) {
    val token = currentApiToken()
    val revision = accountSessionState.revision
    MainActivity.loadPendingManualRevenue(this, guardianState)
        .filter { it.optInt("parking_id") == parkingId }
        .forEach { item ->
            val key = item.optString("transaction_key")
            if (!manualRevenueRequestsInFlight.add(key)) return@forEach
            lifecycleScope.launch {
                syncPendingManualRevenueEntry(
                    item, this@syncPendingManualRevenue, token, revision, showFailureFeedback, onSynced,
                    manualRevenueRequestsInFlight, key, parkingId, guardianState
                )
            }
        }
}
