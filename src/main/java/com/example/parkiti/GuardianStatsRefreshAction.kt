/*
 * Refreshes a guardian's statistics for one parking place, when run as a no-argument function, but
 * only while that place is still the selected one. It shares mutable reference cells with its
 * creator, so each run reads their current values and not copies taken at construction.
 */
package com.example.parkiti

import android.content.SharedPreferences
import android.widget.TextView
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Job

internal class GuardianStatsRefreshAction(
    private val selectedGuardianParkingId: Ref.ObjectRef<String?>,
    private val parking: MainActivity.ParkingPlace,
    private val activity: MainActivity,
    private val confirmedActivityRevision: Ref.LongRef,
    private val revenueText: TextView,
    private val entriesTodayText: TextView,
    private val exitsTodayText: TextView,
    private val guardianState: SharedPreferences,
    private val guardianStatsDisplayKey: Ref.ObjectRef<String?>,
    private val entriesToday: Ref.IntRef,
    private val exitsToday: Ref.IntRef,
    private val guardianStatsRequests: GuardianStatsRequestState,
    private val guardianStatsJob: Ref.ObjectRef<Job?>
) : () -> Unit {
    override fun invoke() {
        // Drops a stale run: an action built for parking "A" returns at once if the selection has
        // since changed to "B", so B's counters and texts are left alone.
        if (selectedGuardianParkingId.element != parking.id) return
        // The date key is read from the activity at call time, so a date picked after construction
        // is used.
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
            parkingId = parking.id,
            dateKey = activity.guardianSelectedDateKey
        )
    }
}
