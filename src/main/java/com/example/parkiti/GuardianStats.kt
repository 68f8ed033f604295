/*
 * Loads and shows a guardian's daily figures for one parking and one day. refreshGuardianStats
 * asks the shared GuardianStatsRequestState for a request id, puts placeholders in the three
 * views, records the parking|date key now on screen, then runs a GuardianStatsRefresher in a
 * coroutine that cancels and replaces the earlier stats job. applyGuardianStatsPayload writes a
 * server payload into the entry and exit counters and the revenue text.
 */
package com.example.parkiti

import android.content.SharedPreferences
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Asks the server for the day's entries, exits and revenue of parkingId, showing placeholders
 * meanwhile. A request already in flight for the same parking and date is not repeated unless
 * forced; a new one supersedes the previous.
 */
fun MainActivity.refreshGuardianStats(
    confirmedActivityRevision: Ref.LongRef,
    revenueText: TextView,
    entriesTodayText: TextView,
    exitsTodayText: TextView,
    guardianState: SharedPreferences,
    guardianStatsDisplayKey: Ref.ObjectRef<String?>,
    entriesToday: Ref.IntRef,
    exitsToday: Ref.IntRef,
    guardianStatsRequests: GuardianStatsRequestState,
    guardianStatsJob: Ref.ObjectRef<Job?>,
    selectedGuardianParkingId: Ref.ObjectRef<String?>,
    parkingId: String?,
    dateKey: String = guardianSelectedDateKey,
    force: Boolean = false
) {
    // With no selected parking there is nothing to ask for, and the views keep their current text.
    parkingId ?: return
    // Example: parking "api-7" on a given day gives "api-7|" followed by that day's yyyy-MM-dd
    // key.
    val displayKey = "$parkingId|$dateKey"
    // The second argument is true when forced or when the screen shows another parking or day. A
    // null id from begin ends the call before any view changes.
    val requestId = guardianStatsRequests.begin(parkingId, force || guardianStatsDisplayKey.element != displayKey) ?: return
    entriesTodayText.text = "…"
    exitsTodayText.text = "…"
    revenueText.text = localizedString(R.string.ui_amount_dh, "…")
    // Set before the request starts, so a repeated call for the same parking and day is no longer
    // treated as a new key.
    guardianStatsDisplayKey.element = displayKey
    val refresher = GuardianStatsRefresher(
        activity = this,
        token = guardianState.getString("api_token", "").orEmpty(),
        sessionRevision = accountSessionState.revision,
        requestedDate = dateKey,
        selectedGuardianParkingId = selectedGuardianParkingId,
        parkingId = parkingId,
        guardianStatsRequests = guardianStatsRequests,
        requestId = requestId,
        entriesTodayText = entriesTodayText,
        exitsTodayText = exitsTodayText,
        revenueText = revenueText,
        confirmedActivityRevision = confirmedActivityRevision,
        activityRevision = confirmedActivityRevision.element,
        numericParkingId = parkingId.removePrefix("api-").toIntOrNull(),
        entriesToday = entriesToday,
        exitsToday = exitsToday
    )
    // The previous job is cancelled first, so an older request cannot finish after this one has
    // started.
    guardianStatsJob.element?.cancel()
    guardianStatsJob.element = lifecycleScope.launch { refresher.refresh() }
}

/**
 * Shows a guardian-stats data object; one for another day than dateKey is ignored.
 */
fun MainActivity.applyGuardianStatsPayload(
    entriesToday: Ref.IntRef,
    entriesTodayText: TextView,
    exitsToday: Ref.IntRef,
    exitsTodayText: TextView,
    revenueText: TextView,
    payload: Map<*, *>,
    dateKey: String
) {
    val periodDate = payload["period_date"] as? String
    // A payload without period_date is accepted. One whose date differs from dateKey leaves every
    // view unchanged.
    if (periodDate != null && periodDate != dateKey) return
    // A missing or non-numeric count becomes 0. A fractional number is truncated by toInt.
    entriesToday.element = (payload["entries"] as? Number)?.toInt() ?: 0
    exitsToday.element = (payload["exits"] as? Number)?.toInt() ?: 0
    MainActivity.updateStats(entriesTodayText, entriesToday, exitsTodayText, exitsToday)
    // A missing revenue is shown as "0". Otherwise apiScalarText turns the value into text.
    revenueText.text = localizedString(R.string.ui_amount_dh, payload["revenue"]?.let(::apiScalarText) ?: "0")
}
