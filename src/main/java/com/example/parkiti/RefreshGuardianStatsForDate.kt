/*
 * Turns a date key into a guardian stats refresh by passing the captured references and views,
 * with that date, to MainActivity.refreshGuardianStats.
 */
package com.example.parkiti

import android.content.SharedPreferences
import android.widget.TextView
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Job

internal class RefreshGuardianStatsForDate(
    private val selectedGuardianParkingId: Ref.ObjectRef<String?>,
    private val mainActivity: MainActivity,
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
) : Function1<String, Unit> {
    /**
     * The parking id is read from selectedGuardianParkingId when the call runs, not when the
     * object is built. The refresh therefore follows whichever parking is selected when the date
     * changes, and gets null when nothing is selected.
     */
    override fun invoke(dateKey: String) { mainActivity.refreshGuardianStats(confirmedActivityRevision, revenueText, entriesTodayText, exitsTodayText, guardianState, guardianStatsDisplayKey, entriesToday, exitsToday, guardianStatsRequests, guardianStatsJob, selectedGuardianParkingId, selectedGuardianParkingId.element, dateKey) }
}
