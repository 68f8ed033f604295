package com.example.parkiti

import android.content.SharedPreferences
import android.os.Bundle
import androidx.annotation.StringRes

fun MainActivity.setupGuardianScans() {}

fun MainActivity.restoreGuardianScan(savedInstanceState: Bundle?) {}

fun MainActivity.saveGuardianScan(outState: Bundle) {}

suspend fun MainActivity.confirmReservationArrival(ticketId: String, parkingId: Int, ticketValue: String, paymentCollected: Boolean): MainActivity.ArrivalConfirmationResult = TODO()

suspend fun MainActivity.confirmReservationDeparture(ticketId: String, parkingId: Int, ticketValue: String, parkingName: String): MainActivity.DepartureConfirmationResult = TODO()

fun MainActivity.showDepartureSummary(result: MainActivity.DepartureConfirmationResult) {}

fun MainActivity.showGuardianScanStatus(@StringRes messageRes: Int, error: Boolean = false) {}

fun MainActivity.setGuardianScanInProgress(inProgress: Boolean) {}

fun MainActivity.addAppNotification(@StringRes titleRes: Int, @StringRes messageRes: Int, vararg args: Any?) {}

fun departureFailure(@StringRes errorRes: Int): MainActivity.DepartureConfirmationResult = TODO()

fun extractReservationPayload(body: Map<String, Any>): Map<String, Any?>? = TODO()

fun MainActivity.syncPendingManualRevenue(guardianState: SharedPreferences, manualRevenueRequestsInFlight: MutableSet<String>, parkingId: Int, onSynced: () -> Unit) {}

fun MainActivity.loadGuardianReservations(forceRefresh: Boolean = false) {}
