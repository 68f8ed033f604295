/*
 * Stores the guardian's parkings on the phone and refreshes them from the server.
 * loadGuardianParkingsFromApi shows the stored list at once, then fetches and syncs on the IO
 * dispatcher. It merges the result with the stored list, writes it back, updates allParkings,
 * redraws the list and insights, and reselects the parking remembered for the account. The token
 * and session revision are captured before the request, so a reply arriving after sign-out or an
 * account switch is dropped.
 */
package com.example.parkiti

import android.util.Log
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import com.example.parkiti.MainActivity.ParkingPlace
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// The guardian's parkings are kept per account as a Gson JSON array of ParkingPlace.
private fun MainActivity.guardianParkingsKey() = "guardian_parkings_${currentAccountOwnerKey()}"

/**
 * The whole list is overwritten each time; apply writes in the background without blocking the UI.
 */
fun MainActivity.saveGuardianParkings(parkings: List<ParkingPlace>) {
    sessionPreferences().edit().putString(guardianParkingsKey(), Gson().toJson(parkings)).apply()
}

/**
 * A missing key makes Gson return null and malformed JSON throws. Both end as an empty list.
 */
fun MainActivity.loadSavedGuardianParkings(): List<ParkingPlace> =
    runCatching {
        Gson().fromJson<List<ParkingPlace>>(
            sessionPreferences().getString(guardianParkingsKey(), null),
            object : TypeToken<List<ParkingPlace>>() {}.type
        )
    }.getOrNull().orEmpty()

/**
 * The server's copy wins, except for coordinates it lacks and the saved copy has; parkings saved
 * only here (no "api-" id) stay after the server's.
 */
private fun mergeGuardianParkings(remote: List<ParkingPlace>, saved: List<ParkingPlace>): List<ParkingPlace> {
    // If ids repeat in the saved list, the last entry with that id is used.
    val savedById = saved.associateBy(ParkingPlace::id)
    // For example, a server parking without coordinates whose saved copy has them keeps the saved
    // latitude and longitude.
    return remote.map { parking ->
        savedById[parking.id]?.takeIf { !parking.coordinatesKnown && it.coordinatesKnown }
            ?.let { parking.copy(latitude = it.latitude, longitude = it.longitude, coordinatesKnown = true) }
            ?: parking
    } + saved.filterNot { it.id.startsWith("api-") }
}

fun MainActivity.loadGuardianParkingsFromApi() {
    val list = findViewById<LinearLayout>(R.id.guardianParkingList)
    val token = currentApiToken()
    val revision = accountSessionState.revision
    val ownerKey = currentAccountOwnerKey()
    val ownerName = sessionPreferences().getString("account_name", "").orEmpty()
    val saved = loadSavedGuardianParkings()
    // The stored list is drawn before the network call, so the guardian sees something while it
    // runs.
    renderGuardianParkingList(list, saved)
    lifecycleScope.launch {
        val remote = try {
            withContext(Dispatchers.IO) {
                // The sync runs in the same IO block with the stored list read before launch. An
                // exception from either the load or the sync lands in the handler below and
                // nothing is merged.
                loadRemoteGuardianParkings(ownerName, token, ownerKey).also { syncGuardianParkings(it, saved, token) }
            }
        } catch (error: CancellationException) {
            // Cancellation is rethrown so a closing screen is not reported as a connection error.
            throw error
        } catch (error: Exception) {
            // A failure from a session that has since ended is ignored without any message.
            if (!isCurrentSession(token, revision)) return@launch
            Log.w("Parkiti", "Unable to load the guardian's parkings", error)
            if (isUnauthorized(error)) {
                showLoginAfterSessionInvalid(localizedString(R.string.arrival_session_expired))
            } else {
                Toast.makeText(this@loadGuardianParkingsFromApi, localizedString(R.string.ui_connection_unavailable), Toast.LENGTH_LONG).show()
            }
            return@launch
        }
        // A successful reply is checked again, since the session may have changed during the
        // request.
        if (!isCurrentSession(token, revision)) return@launch
        val parkings = mergeGuardianParkings(remote, saved)
        saveGuardianParkings(parkings)
        val ids = parkings.map(ParkingPlace::id).toSet()
        // The merged parkings go first; entries of allParkings with other ids are kept behind
        // them.
        allParkings = parkings + allParkings.filterNot { it.id in ids }
        renderGuardianParkingList(list, parkings)
        refreshParkingIntelligence(parkings)
        ShowGuardianAiInsights(selectedGuardianParking, findViewById<TextView>(R.id.textGuardianAiInsights), this@loadGuardianParkingsFromApi)()
        // The remembered selection is per account; if it is missing or no longer in the list,
        // nothing is selected.
        val selectedId = sessionPreferences().getString("selected_guardian_parking_id_$ownerKey", null)
        parkings.firstOrNull { it.id == selectedId }?.let(SelectGuardianParking(selectGuardianParking))
    }
}
