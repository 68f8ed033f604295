/*
 * Finishes a scanned ticket departure for the guardian screen. It waits up to 30 seconds for
 * DepartureResultAction to confirm the exit, then updates counters, places, notifications and
 * reservations. Every step after the wait is skipped when isCurrentSession reports that the
 * session changed, so a late result is dropped. A confirmed value of true means a new departure,
 * false means it was already recorded, and null means failure. The selected guardian parking
 * decides whether local stats and places are updated directly or the parking list is reloaded, and
 * the finally block clears the scan state and the in-progress flag.
 */
package com.example.parkiti

import android.content.SharedPreferences
import android.util.Log
import android.widget.TextView
import android.widget.Toast
import java.util.concurrent.CancellationException
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Job
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withTimeout

/**
 * The Ref holders are shared with the caller, so counters, the selected parking and the stats job
 * written here are the same objects the caller reads.
 */
internal class ScannedDepartureSubmission(
    private val activity: MainActivity,
    private val token: String,
    private val sessionRevision: Long,
    private val selectedGuardianParkingId: Ref.ObjectRef<String?>,
    private val selectedParkingId: Int,
    private val confirmedActivityRevision: Ref.LongRef,
    private val selectedParkingName: String,
    private val ticketId: String,
    private val ticketValue: String,
    private val entriesToday: Ref.IntRef,
    private val entriesTodayText: TextView,
    private val exitsToday: Ref.IntRef,
    private val exitsTodayText: TextView,
    private val revenueText: TextView,
    private val guardianCapacity: Ref.IntRef,
    private val selectedGuardianParking: Ref.ObjectRef<MainActivity.ParkingPlace?>,
    private val placesText: TextView,
    private val occupancyText: TextView,
    private val guardianState: SharedPreferences,
    private val guardianParkingTitle: TextView,
    private val guardianLastUpdateText: TextView,
    private val guardianAiInsightsText: TextView,
    private val guardianStatsDisplayKey: Ref.ObjectRef<String?>,
    private val guardianStatsRequests: GuardianStatsRequestState,
    private val guardianStatsJob: Ref.ObjectRef<Job?>
) {
    suspend operator fun invoke() {
        try {
            // A TimeoutCancellationException from this block is caught below and shown as a
            // timeout, not rethrown like other cancellations.
            val confirmation = withTimeout(30_000L) {
                DepartureResultAction(
                    activity, ticketId, selectedParkingId, ticketValue, selectedParkingName
                )()
            }
            // The session may have changed while this was suspended; a stale result is dropped,
            // and the finally block then leaves the scan state untouched.
            if (!activity.isCurrentSession(token, sessionRevision)) return
            // A null confirmation and a null confirmed flag both count as failure; the action's
            // own error message is used when it supplies one.
            if (confirmation?.confirmed == null) {
                activity.hapticFeedback(success = false)
                activity.showGuardianScanStatus(
                    confirmation?.errorResId ?: R.string.departure_confirmation_failed,
                    error = true
                )
                Toast.makeText(
                    activity,
                    confirmation?.errorResId ?: R.string.departure_confirmation_failed,
                    Toast.LENGTH_LONG
                ).show()
                return
            }
            // Guardian parking ids are stored as "api-<numeric id>".
            val visibleParkingId = selectedGuardianParkingId.element
                ?.removePrefix("api-")
                ?.toIntOrNull()
            // For example, "api-42" gives 42, which matches parking 42; a missing or non-numeric
            // id gives null, which never matches, so the parking list is reloaded instead.
            val affectsVisibleParking = visibleParkingId == selectedParkingId
            // Bumped for each non-null result, including already-registered ones, before any stats
            // are applied; the same holder is passed to refreshGuardianStats below.
            confirmedActivityRevision.element += 1L
            if (affectsVisibleParking) {
                // Owner stats from the response are shown at once, before the forced refresh, and
                // only for the parking on screen.
                confirmation.ownerDailyStats?.let { stats ->
                    activity.applyGuardianStatsPayload(
                        entriesToday, entriesTodayText, exitsToday,
                        exitsTodayText, revenueText, stats, activity.guardianSelectedDateKey
                    )
                }
            }
            if (confirmation.confirmed == true) {
                if (affectsVisibleParking) {
                    // A new departure frees one place, so 7 available becomes 8; an
                    // already-registered exit skips this, so a repeat scan does not add a place
                    // twice.
                    activity.updatePlaces(
                        guardianCapacity, selectedGuardianParking,
                        placesText, occupancyText,
                        selectedGuardianParkingId,
                        guardianPrefs = guardianState,
                        guardianParkingTitle = guardianParkingTitle,
                        guardianLastUpdateText = guardianLastUpdateText,
                        guardianAiInsightsText = guardianAiInsightsText,
                        targetAvailablePlaces = activity.availablePlaces + 1,
                        syncRemote = false
                    )
                }
                // The notification is added whichever parking is shown, but only for a new
                // departure.
                activity.addAppNotification(
                    R.string.departure_registered,
                    R.string.ticket_closed_at_parking,
                    selectedParkingName
                )
            }
            // The displayed parking gets a forced stats refresh; for any other parking, the list
            // is reloaded from the API.
            if (affectsVisibleParking) {
                activity.refreshGuardianStats(
                    confirmedActivityRevision = confirmedActivityRevision,
                    revenueText = revenueText,
                    entriesTodayText = entriesTodayText,
                    exitsTodayText = exitsTodayText,
                    guardianState = guardianState,
                    guardianStatsDisplayKey = guardianStatsDisplayKey,
                    entriesToday = entriesToday,
                    exitsToday = exitsToday,
                    guardianStatsRequests = guardianStatsRequests,
                    guardianStatsJob = guardianStatsJob,
                    selectedGuardianParkingId = selectedGuardianParkingId,
                    parkingId = selectedGuardianParkingId.element,
                    force = true
                )
            } else {
                activity.loadGuardianParkingsFromApi()
            }
            // Reservations are force-reloaded on both the new and the already-registered path.
            activity.loadGuardianReservations(forceRefresh = true)
            activity.hapticFeedback(success = true)
            // The status line and the toast show the same message: registered for true, already
            // registered for false.
            activity.showGuardianScanStatus(
                if (confirmation.confirmed == true) R.string.departure_registered
                else R.string.departure_already_registered
            )
            Toast.makeText(
                activity,
                if (confirmation.confirmed == true) R.string.departure_registered
                else R.string.departure_already_registered,
                Toast.LENGTH_SHORT
            ).show()
            activity.showDepartureSummary(confirmation)
        } catch (error: TimeoutCancellationException) {
            // A timeout shows its own message only while the session is current, and it is not
            // logged.
            if (activity.isCurrentSession(token, sessionRevision)) {
                activity.showGuardianScanStatus(R.string.qr_confirmation_timeout, error = true)
            }
        } catch (error: CancellationException) {
            // Other cancellations must propagate so the coroutine stops; this catch has to stay
            // after the timeout catch, because TimeoutCancellationException is a subclass.
            throw error
        } catch (error: Exception) {
            // Any other failure shows the generic message while the session is current, and it is
            // logged in every case.
            if (activity.isCurrentSession(token, sessionRevision)) {
                activity.showGuardianScanStatus(
                    R.string.departure_confirmation_failed, error = true
                )
            }
            Log.w("Parkiti", "Unable to finish scanned exit", error)
        } finally {
            // The scan state is reset only for the current session, so a stale submission leaves
            // the newer session's scan state alone.
            if (activity.isCurrentSession(token, sessionRevision)) {
                activity.guardianTicketScanState.clear()
                activity.setGuardianScanInProgress(false)
            }
        }
    }
}
