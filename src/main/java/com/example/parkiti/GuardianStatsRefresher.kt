/*
 * Fetches a parking's guardian stats for one date on the IO dispatcher and writes them into three
 * TextViews only while the session, selected parking and request id are still current. If the
 * response's date does not match, the fields show dashes. If the activity revision has moved on,
 * the fields are left as they are. On failure, loading placeholders become dashes, unauthorized
 * errors lead to login and the error is logged. finish(requestId) runs on every path.
 */
package com.example.parkiti

import android.util.Log
import android.widget.TextView
import java.util.Date
import java.util.concurrent.CancellationException
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class GuardianStatsRefresher(
    private val activity: MainActivity,
    private val token: String,
    private val sessionRevision: Long,
    private val requestedDate: String,
    private val selectedGuardianParkingId: Ref.ObjectRef<String?>,
    private val parkingId: String,
    private val guardianStatsRequests: GuardianStatsRequestState,
    private val requestId: Long,
    private val entriesTodayText: TextView,
    private val exitsTodayText: TextView,
    private val revenueText: TextView,
    private val confirmedActivityRevision: Ref.LongRef,
    private val activityRevision: Long,
    private val numericParkingId: Int?,
    private val entriesToday: Ref.IntRef,
    private val exitsToday: Ref.IntRef,
) {
    suspend fun refresh() {
        try {
            val response = withContext(Dispatchers.IO) {
                // A null numericParkingId throws here and is handled by the generic catch below.
                ParkitiApiClient.service.getGuardianStats("Bearer $token", numericParkingId!!, requestedDate)
            }
            // After a session change the result is dropped without touching the views; finally
            // still releases the request.
            if (!activity.isCurrentSession(token, sessionRevision)) return
            if (!response.isSuccessful) {
                if (response.code() == 401) {
                    activity.showLoginAfterSessionInvalid(
                        activity.localizedString(R.string.arrival_session_expired),
                    )
                }
                // error() throws IllegalStateException, so non-success codes take the catch path
                // below.
                error("HTTP ${response.code()}")
            }
            // A body without a map under "data" fails the same way.
            val payload = response.body()?.get("data") as? Map<*, *>
                ?: error("Réponse statistiques invalide")
            val serverPeriodDate = payload["period_date"] as? String
            val comparisonDate = activity.gmtDateFormat("yyyy-MM-dd").format(Date())
            // Data counts for the request if the server echoes the requested date, or omits it
            // while the request was for today's date as formatted here. A missing date for any
            // other day shows dashes.
            val periodMatchesRequest = serverPeriodDate == requestedDate ||
                (serverPeriodDate == null && requestedDate == comparisonDate)
            // Both checks keep a slower, outdated request from overwriting a newer parking
            // selection or request.
            if (
                selectedGuardianParkingId.element == parkingId &&
                guardianStatsRequests.isCurrent(requestId)
            ) {
                if (!periodMatchesRequest) {
                    entriesTodayText.text = "—"
                    exitsTodayText.text = "—"
                    revenueText.text = activity.localizedString(
                        R.string.ui_amount_dh,
                        "—",
                    )
                } else if (confirmedActivityRevision.element == activityRevision) {
                    // Values are applied only if no newer activity revision was confirmed since
                    // launch.
                    activity.applyGuardianStatsPayload(
                        entriesToday,
                        entriesTodayText,
                        exitsToday,
                        exitsTodayText,
                        revenueText,
                        payload,
                        requestedDate,
                    )
                }
            }
        } catch (error: CancellationException) {
            // Cancellation is rethrown so the coroutine stops; finally still runs.
            throw error
        } catch (error: Exception) {
            if (!activity.isCurrentSession(token, sessionRevision)) return
            if (
                selectedGuardianParkingId.element == parkingId &&
                guardianStatsRequests.isCurrent(requestId)
            ) {
                // Replace loading placeholders with a dash.
                if (revenueText.text.toString().contains("…")) {
                    // Revenue is matched with contains because the placeholder is wrapped in the
                    // amount format. Entries and exits are matched exactly, so values already
                    // shown are kept.
                    revenueText.text = activity.localizedString(
                        R.string.ui_amount_dh,
                        "—",
                    )
                }
                if (entriesTodayText.text == "…") entriesTodayText.text = "—"
                if (exitsTodayText.text == "…") exitsTodayText.text = "—"
            }
            // This also covers failures thrown by the call itself, not only the 401 handled above.
            if (activity.isUnauthorized(error)) {
                activity.showLoginAfterSessionInvalid(
                    activity.localizedString(R.string.arrival_session_expired),
                )
            }
            Log.w("Parkiti", "Unable to load server revenue", error)
        } finally {
            // Runs on success, early return, failure and cancellation alike, so the request is
            // always released.
            guardianStatsRequests.finish(requestId)
        }
    }
}
