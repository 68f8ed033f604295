/*
 * Uploads one locally queued manual revenue entry and, on success, removes it from the pending
 * queue stored in SharedPreferences. Results that arrive after the session token or revision
 * changed are ignored. On failure the entry stays queued, and a toast appears only if
 * showFailureFeedback is set. syncedKey is removed from manualRevenueRequestsInFlight whatever the
 * outcome.
 */
package com.example.parkiti

import android.content.SharedPreferences
import android.util.Log
import android.widget.Toast
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

internal suspend fun syncPendingManualRevenueEntry(
    item: JSONObject,
    activity: MainActivity,
    apiToken: String,
    sessionRevision: Long,
    showFailureFeedback: Boolean,
    onSynced: () -> Unit,
    manualRevenueRequestsInFlight: MutableSet<String>,
    syncedKey: String,
    guardianParkingId: Int,
    guardianState: SharedPreferences,
) {
    try {
        // A missing or non-numeric amount becomes NaN and is still sent in the request.
        val amount = item.optDouble("amount", Double.NaN)
        val response = withContext(Dispatchers.IO) {
            RecordManualRevenueRequest(apiToken, guardianParkingId, amount, syncedKey)()
        }
        // If the user switched sessions while waiting, the result is dropped silently and the
        // queue is left as it is.
        if (!activity.isCurrentSession(apiToken, sessionRevision)) return
        if (!response.isSuccessful) {
            // A 401 sends the user back to login, and the entry stays queued for a later sync.
            if (response.code() == 401) {
                activity.showLoginAfterSessionInvalid(
                    activity.localizedString(R.string.arrival_session_expired)
                )
            }
            if (showFailureFeedback) {
                Toast.makeText(
                    activity,
                    activity.localizedString(R.string.ui_collected_amount_queued_for_synchronization),
                    Toast.LENGTH_LONG
                ).show()
            }
            return
        }
        // Drop the synced entry from the locally queued revenue
        val remainingPending = MainActivity.loadPendingManualRevenue(
            activity,
            guardianState
        ).filterNot { it.optString("transaction_key") == syncedKey }
        // The queue is reloaded after the request, and every entry whose transaction_key equals
        // syncedKey is dropped, duplicates included.
        MainActivity.savePendingManualRevenue(guardianState, remainingPending)
        // onSynced runs only after the shorter queue has been saved.
        onSynced()
    } catch (error: CancellationException) {
        throw error
    } catch (error: Exception) {
        // The same stale-session check applies to exceptions, so an old session shows no toast.
        if (!activity.isCurrentSession(apiToken, sessionRevision)) return
        if (showFailureFeedback) {
            Toast.makeText(
                activity,
                activity.localizedString(R.string.ui_collected_amount_queued_for_synchronization),
                Toast.LENGTH_LONG
            ).show()
        }
        Log.w("Parkiti", "Unable to sync collected manual revenue", error)
    } finally {
        // Clearing the in-flight key in finally lets this entry be sent again after a success,
        // failure or cancellation.
        manualRevenueRequestsInFlight.remove(syncedKey)
    }
}
