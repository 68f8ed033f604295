/*
 * Confirms a scanned arrival ticket within thirty seconds, then updates the guardian screen's
 * counters, free places, notifications and scan status. Control runs in order: confirm the ticket,
 * check that the session is still current, branch on the result, apply local updates, refresh
 * stats or reload parkings, reload reservations, then report the status. The Ref holders and views
 * are shared with the caller, so any counter or selection change made here is seen by it and by
 * the activity methods called. Every screen update, including the cleanup in finally, runs only
 * while the token and session revision still match.
 */
package com.example.parkiti

import android.util.Log
import android.widget.TextView
import android.widget.Toast
import java.util.Date
import java.util.concurrent.CancellationException
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Job
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withTimeout
import android.content.SharedPreferences

internal class SubmitScannedArrivalAction(
    private val activity: MainActivity,
    private val token: String,
    private val sessionRevision: Long,
    private val selectedGuardianParkingId: Ref.ObjectRef<String?>,
    private val selectedParkingId: Int,
    private val entriesToday: Ref.IntRef,
    private val confirmedActivityRevision: Ref.LongRef,
    private val selectedParkingName: String,
    private val ticketId: String,
    private val ticketValue: String,
    private val paymentCollected: Boolean,
    private val entriesTodayText: TextView,
    private val exitsTodayText: TextView,
    private val exitsToday: Ref.IntRef,
    private val guardianCapacity: Ref.IntRef,
    private val selectedGuardianParking: Ref.ObjectRef<MainActivity.ParkingPlace?>,
    private val placesText: TextView,
    private val occupancyText: TextView,
    private val guardianState: SharedPreferences,
    private val guardianParkingTitle: TextView,
    private val guardianLastUpdateText: TextView,
    private val guardianAiInsightsText: TextView,
    private val revenueText: TextView,
    private val guardianStatsDisplayKey: Ref.ObjectRef<String?>,
    private val guardianStatsRequests: GuardianStatsRequestState,
    private val guardianStatsJob: Ref.ObjectRef<Job?>,
) {
    suspend operator fun invoke() {
        try {
            // If the confirmation takes longer than 30_000 ms, it is cancelled with a
            // TimeoutCancellationException, which is caught below.
            val result = withTimeout(30_000) {
                activity.confirmReservationArrival(
                    ticketId = ticketId,
                    parkingId = selectedParkingId,
                    ticketValue = ticketValue,
                    paymentCollected = paymentCollected,
                )
            }
            // A result that arrives after the session has changed is dropped without touching the
            // screen.
            if (!activity.isCurrentSession(token, sessionRevision)) return

            val confirmedNewly = result.confirmed
            // confirmed has three states: true means newly registered, false means already
            // registered, and null means the confirmation failed and errorResId holds the message
            // to show.
            if (confirmedNewly == null) {
                activity.hapticFeedback(success = false)
                activity.showGuardianScanStatus(result.errorResId, error = true)
                Toast.makeText(activity, result.errorResId, Toast.LENGTH_LONG).show()
                return
            }

            // Turns a selected id such as "api-12" into 12. A null or non-numeric id gives null,
            // which never matches selectedParkingId.
            val confirmedParkingId = selectedGuardianParkingId.element
                ?.removePrefix("api-")
                ?.toIntOrNull()
            val confirmedSelectedParking = confirmedParkingId == selectedParkingId
            val confirmationDateKey = activity.gmtDateFormat("yyyy-MM-dd").format(Date())
            // The date key is built in GMT. The local entry counter is changed only when the
            // guardian is viewing today's stats, so past dates are never altered.
            val visibleStatsDate = activity.guardianSelectedDateKey == confirmationDateKey

            if (confirmedNewly) {
                if (confirmedSelectedParking && visibleStatsDate) {
                    // The activity revision is bumped together with the entry counter and passed
                    // to the forced stats refresh below.
                    entriesToday.element++
                    confirmedActivityRevision.element++
                    MainActivity.updateStats(
                        entriesTodayText,
                        entriesToday,
                        exitsTodayText,
                        exitsToday,
                    )
                }
                // The target is one less than the current count, for example 5 available places
                // gives 4. The value is applied locally with syncRemote = false.
                if (confirmedSelectedParking) {
                    activity.updatePlaces(
                        guardianCapacity,
                        selectedGuardianParking,
                        placesText,
                        occupancyText,
                        selectedGuardianParkingId,
                        guardianState,
                        guardianParkingTitle,
                        guardianLastUpdateText,
                        guardianAiInsightsText,
                        targetAvailablePlaces = activity.availablePlaces - 1,
                        syncRemote = false,
                    )
                }
                activity.addAppNotification(
                    R.string.arrival_qr_registered,
                    R.string.ticket_entry_at_parking,
                    selectedParkingName,
                )
            }
            // This runs for both new and repeated confirmations. The selected parking gets a
            // forced stats refresh, while any other parking causes the parking list to reload.
            if (confirmedSelectedParking) {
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
                    force = true,
                )
            } else {
                activity.loadGuardianParkingsFromApi()
            }
            activity.loadGuardianReservations(forceRefresh = true)
            activity.hapticFeedback(success = true)
            // The toast and status line use different messages for a first scan and a repeated
            // scan of the same ticket.
            val statusMessage = if (confirmedNewly) {
                R.string.arrival_qr_registered
            } else {
                R.string.arrival_qr_already_registered
            }
            activity.showGuardianScanStatus(statusMessage)
            Toast.makeText(activity, activity.localizedString(statusMessage), Toast.LENGTH_SHORT).show()
        } catch (_: TimeoutCancellationException) {
            if (activity.isCurrentSession(token, sessionRevision)) {
                activity.showGuardianScanStatus(R.string.qr_confirmation_timeout, error = true)
            }
        } catch (error: CancellationException) {
            // Other cancellations are rethrown so that coroutine cancellation propagates instead
            // of showing up as a failed confirmation.
            throw error
        } catch (error: Exception) {
            if (activity.isCurrentSession(token, sessionRevision)) {
                activity.showGuardianScanStatus(R.string.arrival_confirmation_failed, error = true)
            }
            Log.w("Parkiti", "Unable to finish scanned entry", error)
        } finally {
            // Runs after success, error, timeout or cancellation. It clears the scan state and
            // frees the scanner only if the session is unchanged.
            if (activity.isCurrentSession(token, sessionRevision)) {
                activity.guardianTicketScanState.clear()
                activity.setGuardianScanInProgress(false)
            }
        }
    }
}
