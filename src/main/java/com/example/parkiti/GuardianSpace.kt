package com.example.parkiti

import android.content.SharedPreferences
import android.widget.LinearLayout
import android.widget.TextView
import com.example.parkiti.MainActivity.ParkingPlace
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Job

fun MainActivity.setupGuardianControls() {}

fun MainActivity.openGuardianSpace(accountName: String) {}

fun MainActivity.loadGuardianParkingsFromApi() {}

fun MainActivity.saveGuardianParkings(parkings: List<ParkingPlace>) {}

fun MainActivity.loadSavedGuardianParkings(): List<ParkingPlace> = emptyList()

fun MainActivity.renderGuardianParkingList(container: LinearLayout, parkings: List<ParkingPlace>) {}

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
) {}

fun MainActivity.applyGuardianStatsPayload(
    entriesToday: Ref.IntRef,
    entriesTodayText: TextView,
    exitsToday: Ref.IntRef,
    exitsTodayText: TextView,
    revenueText: TextView,
    payload: Map<*, *>,
    dateKey: String
) {}

fun MainActivity.updatePlaces(
    guardianCapacity: Ref.IntRef,
    selectedGuardianParking: Ref.ObjectRef<ParkingPlace?>,
    placesText: TextView,
    occupancyText: TextView,
    selectedGuardianParkingId: Ref.ObjectRef<String?>,
    guardianPrefs: SharedPreferences,
    guardianParkingTitle: TextView,
    guardianLastUpdateText: TextView,
    guardianAiInsightsText: TextView,
    targetAvailablePlaces: Int,
    syncRemote: Boolean
) {}

fun MainActivity.currentAvailableSpaces(parking: ParkingPlace): Int? = TODO()

fun MainActivity.estimatedPricePerHour(parking: ParkingPlace): Int = TODO()
