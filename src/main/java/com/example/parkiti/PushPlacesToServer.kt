/*
 * Sends the guardian's current place counts to the server and tells the user by toast whether they
 * were synced. The network call runs on the IO dispatcher through updatePlacesResponse, and the
 * toasts run afterwards in the caller's context.
 */
package com.example.parkiti

import android.content.SharedPreferences
import android.widget.TextView
import android.widget.Toast
import java.util.concurrent.CancellationException
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Pushes the place counts and shows a toast unless cancelled. Failures are only reported here, not
 * retried.
 */
suspend fun MainActivity.pushPlacesToServer(
    selectedGuardianParkingId: Ref.ObjectRef<String?>,
    guardianState: SharedPreferences,
    guardianParkingTitle: TextView,
    occupiedPlaces: Int,
    guardianCapacity: Ref.IntRef,
    updateTimestamp: Long?,
) {
    try {
        // The request runs on the IO dispatcher so the caller's thread is not blocked while
        // waiting for the server.
        val response = withContext(Dispatchers.IO) {
            updatePlacesResponse(
                selectedGuardianParkingId = selectedGuardianParkingId,
                guardianState = guardianState,
                guardianParkingTitle = guardianParkingTitle,
                occupiedPlaces = occupiedPlaces,
                guardianCapacity = guardianCapacity,
                updateTimestamp = updateTimestamp
            )
        }
        // A non-2xx status becomes an IllegalStateException, so the catch below shows the same
        // pending toast as a network failure.
        if (!response.isSuccessful) error("HTTP ${response.code()}")
        Toast.makeText(this, localizedString(R.string.ui_spaces_synced), Toast.LENGTH_SHORT).show()
    } catch (e: CancellationException) {
        // Cancellation is rethrown before the generic catch so that a cancelled coroutine stops
        // without showing the pending toast.
        throw e
    } catch (e: Exception) {
        // The longer toast tells the user the counts were not confirmed.
        Toast.makeText(this, localizedString(R.string.ui_spaces_sync_pending), Toast.LENGTH_LONG).show()
    }
}
