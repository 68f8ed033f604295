/*
 * Makes a parking the guardian's current one and redraws the guardian screen for it. Capacity and
 * hourly price are derived first. The selection is then stored in the shared references and, per
 * account, in preferences. Available places come from the remote or the locally saved count,
 * whichever is newer, clamped to capacity. Texts, places, stats and the parking list are refreshed
 * afterwards. For an api-prefixed numeric id, pending manual revenue is synced, and stats are
 * refreshed again when the sync calls back.
 */
package com.example.parkiti

import android.content.SharedPreferences
import android.widget.LinearLayout
import android.widget.TextView
import com.google.android.material.switchmaterial.SwitchMaterial
import java.util.Date
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Job

internal class ShowGuardianParking(
    private val guardianCapacity: Ref.IntRef,
    private val guardianPrice: Ref.IntRef,
    private val mainActivity: MainActivity,
    private val selectedGuardianParkingId: Ref.ObjectRef<String?>,
    private val selectedGuardianParking: Ref.ObjectRef<MainActivity.ParkingPlace?>,
    private val guardianState: SharedPreferences,
    private val guardianParkingTitle: TextView,
    private val guardianPriceText: TextView,
    private val guardianLastUpdateText: TextView,
    private val guardianAiInsightsText: TextView,
    private val guardianParkingList: LinearLayout,
    private val placesText: TextView,
    private val occupancyText: TextView,
    private val confirmedActivityRevision: Ref.LongRef,
    private val revenueText: TextView,
    private val entriesTodayText: TextView,
    private val exitsTodayText: TextView,
    private val guardianStatsDisplayKey: Ref.ObjectRef<String?>,
    private val entriesToday: Ref.IntRef,
    private val exitsToday: Ref.IntRef,
    private val guardianStatsRequests: GuardianStatsRequestState,
    private val guardianStatsJob: Ref.ObjectRef<Job?>,
    private val manualRevenueRequestsInFlight: MutableSet<String>
) : Function1<MainActivity.ParkingPlace, Unit> {
    override fun invoke(parking: MainActivity.ParkingPlace) {
        // A missing or non-numeric capacity falls back to 96, and a parsed value below 1 is raised
        // to 1, so "0" gives 1. The upper bound of the later coerceIn(0, capacity) is therefore
        // never below 0.
        guardianCapacity.element = parking.capacity?.toIntOrNull()?.coerceAtLeast(1) ?: 96
        guardianPrice.element = mainActivity.estimatedPricePerHour(parking)
        // The id is set before the stats refresh and the sync callback, which both compare against
        // it.
        selectedGuardianParkingId.element = parking.id
        selectedGuardianParking.element = parking
        val selectedGuardianOwnerKey = mainActivity.currentAccountOwnerKey()
        // With a blank owner key nothing is written, so the saved key always carries a non-blank
        // suffix.
        if (selectedGuardianOwnerKey.isNotBlank()) {
            guardianState.edit()
                .putString("selected_guardian_parking_id_$selectedGuardianOwnerKey", parking.id)
                .apply()
        }

        // A parking whose openNow is unknown is shown as open.
        mainActivity.findViewById<SwitchMaterial>(R.id.switchParkingOpen).isChecked = parking.openNow ?: true
        // 0 means this parking has no locally saved update time.
        val localParkingTimestamp = guardianState.getLong("last_update_${parking.id}", 0L)
        val remotePlaces = mainActivity.currentAvailableSpaces(parking)
        // With no saved count, the local value defaults to full capacity, which means every place
        // is free.
        val localPlaces = guardianState.getInt("available_places_${parking.id}", guardianCapacity.element)
        // The remote count is used only if it is non-null and its source time is strictly newer
        // than the local save. For example, remote at 2000 ms against local at 1500 ms uses
        // remote, while equal times keep the local count. Either result is clamped, so 120 with
        // capacity 96 becomes 96.
        mainActivity.availablePlaces = if ((parking.sourceUpdatedAtMs ?: 0L) > localParkingTimestamp && remotePlaces != null) {
            remotePlaces
        } else {
            localPlaces
        }.coerceIn(0, guardianCapacity.element)
        guardianParkingTitle.text = parking.name
        guardianPriceText.text = localizedString(mainActivity, R.string.ui_rate_hour, guardianPrice.element)
        // The displayed time is the later of the local and remote times. If both are 0, the
        // "never" text is shown instead.
        val lastUpdateTimestamp = maxOf(localParkingTimestamp, parking.sourceUpdatedAtMs ?: 0L)
        guardianLastUpdateText.text = if (lastUpdateTimestamp > 0L) {
            // The time is formatted in GMT as day/month/year hours:minutes.
            localizedString(mainActivity, R.string.ui_last_update, mainActivity.gmtDateFormat("dd/MM/yyyy HH:mm 'GMT'").format(Date(lastUpdateTimestamp)))
        } else {
            localizedString(mainActivity, R.string.ui_last_update_never)
        }
        // Parking intelligence is refreshed for this one parking before the insights text is
        // formatted from it.
        mainActivity.refreshParkingIntelligence(listOf(parking))
        guardianAiInsightsText.text = mainActivity.formatGuardianAiInsights(parking)
        // updatePlaces receives the clamped count that was just stored in availablePlaces.
        mainActivity.updatePlaces(guardianCapacity, selectedGuardianParking, placesText, occupancyText, selectedGuardianParkingId, guardianState, guardianParkingTitle, guardianLastUpdateText, guardianAiInsightsText, mainActivity.availablePlaces, false)
        // The first stats load for the new selection uses the date in guardianSelectedDateKey and
        // is not forced.
        mainActivity.refreshGuardianStats(
            confirmedActivityRevision,
            revenueText,
            entriesTodayText,
            exitsTodayText,
            guardianState,
            guardianStatsDisplayKey,
            entriesToday,
            exitsToday,
            guardianStatsRequests,
            guardianStatsJob,
            selectedGuardianParkingId,
            parking.id,
            mainActivity.guardianSelectedDateKey
        )
        // Only parkings with an "api-" prefixed numeric id have manual revenue to sync
        parking.id.removePrefix("api-").toIntOrNull()?.let { parkingId ->
            mainActivity.syncPendingManualRevenue(
                guardianState,
                manualRevenueRequestsInFlight,
                parkingId
            ) {
                // This callback can run after another parking was selected. Stats are only
                // refreshed if this parking is still the selection, so an old sync cannot
                // overwrite the stats of the current parking. The refresh is forced, so a stats
                // request still in flight from the selection cannot drop it.
                if (selectedGuardianParkingId.element == parking.id) {
                    mainActivity.refreshGuardianStats(
                        confirmedActivityRevision,
                        revenueText,
                        entriesTodayText,
                        exitsTodayText,
                        guardianState,
                        guardianStatsDisplayKey,
                        entriesToday,
                        exitsToday,
                        guardianStatsRequests,
                        guardianStatsJob,
                        selectedGuardianParkingId,
                        parking.id,
                        mainActivity.guardianSelectedDateKey,
                        force = true
                    )
                }
            }
        }
        // The saved parking list is redrawn last, after the selection and its saved key have been
        // updated.
        mainActivity.renderGuardianParkingList(guardianParkingList, mainActivity.loadSavedGuardianParkings())
    }
}
