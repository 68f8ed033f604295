/*
 * Resets the guardian selection to nothing: one call clears the shared selection references,
 * zeroes the entry and exit counters and their texts, empties the stats request state and stops
 * any running stats job.
 */
package com.example.parkiti

import android.widget.TextView
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Job

internal class ClearGuardianSelection(
    private val selectedGuardianParkingId: Ref.ObjectRef<String?>,
    private val selectedGuardianParking: Ref.ObjectRef<MainActivity.ParkingPlace?>,
    private val entriesToday: Ref.IntRef,
    private val exitsToday: Ref.IntRef,
    private val guardianStatsDisplayKey: Ref.ObjectRef<String?>,
    private val entriesTodayText: TextView,
    private val exitsTodayText: TextView,
    private val guardianStatsRequests: GuardianStatsRequestState,
    private val guardianStatsJob: Ref.ObjectRef<Job?>
) : Function0<Unit> {
    /**
     * The job is cancelled before its reference is set to null, because once the reference is null
     * the job could no longer be reached to cancel it.
     */
    override fun invoke() { selectedGuardianParkingId.element = null; selectedGuardianParking.element = null; entriesToday.element = 0; exitsToday.element = 0; guardianStatsDisplayKey.element = null; entriesTodayText.text = "0"; exitsTodayText.text = "0"; guardianStatsRequests.clear(); guardianStatsJob.element?.cancel(); guardianStatsJob.element = null }
}
