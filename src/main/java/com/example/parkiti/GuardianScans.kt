/*
 * Handles the guardian's ticket scans. A scan button records a pending scan in
 * guardianTicketScanState and launches an external scan intent; the scanned text returns to that
 * state, which decides what to submit for the current account. Entry scans first ask for collected
 * cash, then run SubmitScannedArrivalAction in a coroutine that carries the amount as
 * CollectedCash, so confirmReservationArrival can queue it after a confirmed arrival. Exit scans
 * run ScannedDepartureSubmission. The scan buttons stay disabled while a scan is pending,
 * finishGuardianScan clears the state and re-enables them, and saveGuardianScan and
 * restoreGuardianScan carry a pending scan across activity recreation.
 */
package com.example.parkiti

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.os.SystemClock
import android.text.InputType
import android.view.View
import android.widget.TextView
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.annotation.StringRes
import androidx.core.os.bundleOf
import androidx.core.view.isVisible
import androidx.lifecycle.lifecycleScope
import com.example.parkiti.GuardianTicketScanState.PendingScan
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.launch

/**
 * This is the Bundle key under which a pending scan is saved in the instance state.
 */
private const val SCAN_STATE = "guardian_scan"
private const val NOTIFICATION_CHANNEL = "parkiti_activity"

/**
 * The cash amount entered for the arrival being confirmed, read by confirmReservationArrival,
 * whose signature the scanned-arrival action fixes.
 */
private class CollectedCash(val amount: Double) : AbstractCoroutineContextElement(CollectedCash) {
    /**
     * The Key companion is what lets coroutineContext[CollectedCash] find the amount.
     */
    companion object Key : CoroutineContext.Key<CollectedCash>
}

/**
 * Wires both scan buttons to the scanner app (the device's camera stand-in) and the departure
 * summary and reservations buttons. Called once from onCreate, as results must be registered then.
 */
fun MainActivity.setupGuardianScans() {
    val scanner = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        val contents = result.data?.getStringExtra("SCAN_RESULT")
        // A cancelled scanner, or one returning empty text, clears the pending scan and frees the
        // buttons.
        if (result.resultCode != Activity.RESULT_OK || contents.isNullOrBlank()) {
            finishGuardianScan(R.string.ui_scan_cancelled)
        } else {
            // The state is given the current account's key; resumeGuardianScan submits the scan it
            // returns, or handles null.
            resumeGuardianScan(guardianTicketScanState.receive(contents, currentAccountOwnerKey()))
        }
    }
    findViewById<View>(R.id.buttonScanTicket).setOnClickListener { startGuardianScan(scanner, forExit = false) }
    findViewById<View>(R.id.buttonScanExitTicket).setOnClickListener { startGuardianScan(scanner, forExit = true) }
    findViewById<View>(R.id.buttonCloseDepartureSummary).setOnClickListener {
        findViewById<View>(R.id.guardianDepartureSummaryPanel).isVisible = false
    }
    findViewById<View>(R.id.buttonRefreshGuardianReservations).setOnClickListener { loadGuardianReservations(forceRefresh = true) }
    // A scan left pending by a session that ended must not block the next one.
    val showLogin = showLoginMode
    showLoginMode = {
        showLogin()
        guardianTicketScanState.clear()
        setGuardianScanInProgress(false)
    }
}

private fun MainActivity.startGuardianScan(scanner: ActivityResultLauncher<Intent>, forExit: Boolean) {
    val parking = selectedGuardianParking.element
    // Only server parkings can be scanned for: "api-15" gives 15, while a local id gives null and
    // the not-selected message.
    val parkingId = selectedGuardianParkingId.element?.removePrefix("api-")?.toIntOrNull()
    if (parking == null || parkingId == null) return showGuardianScanStatus(R.string.ui_parking_not_selected, error = true)
    // If the state refuses to start a scan, the screen is left unchanged.
    if (!guardianTicketScanState.start(parkingId, parking.name, forExit, ownerKey = currentAccountOwnerKey())) return
    // The buttons are disabled before the scanner opens, so a second scan cannot start meanwhile.
    setGuardianScanInProgress(true)
    updateParkyMood(ParkyMessage.SCANNING)
    val intent = Intent("com.google.zxing.client.android.SCAN")
        .putExtra("SCAN_MODE", "QR_CODE_MODE")
        .putExtra("PROMPT_MESSAGE", localizedString(R.string.qr_scan_prompt_for_parking, parking.name))
    // With no app to handle the scan intent, the scan is finished at once with a retry message.
    try {
        scanner.launch(intent)
    } catch (_: ActivityNotFoundException) {
        finishGuardianScan(R.string.qr_scan_retry, error = true)
    }
}

/**
 * The status is shown last so it replaces the "confirming" text set when the scan started.
 */
private fun MainActivity.finishGuardianScan(@StringRes messageRes: Int, error: Boolean = false) {
    guardianTicketScanState.clear()
    setGuardianScanInProgress(false)
    showGuardianScanStatus(messageRes, error)
}

/**
 * The ticket id is the QR text's last run of digits ("PARKITI-RES-7" gives "7").
 */
private fun MainActivity.submitGuardianScan(scan: PendingScan) {
    // A scan without QR text becomes "", which has no digits and ends with the ticket-id error.
    val qrContent = scan.qrContent.orEmpty()
    // For example, "A12-B34" gives "34".
    val ticketId = Regex("\\d+").findAll(qrContent).lastOrNull()?.value
        ?: return finishGuardianScan(R.string.arrival_ticket_id_missing, error = true)
    // For an entry, nothing is sent until the cash dialog returns; cancelling it finishes the scan
    // instead.
    if (!scan.forExit) return askCollectedCash { amount -> submitArrival(scan, ticketId, amount) }
    val token = currentApiToken()
    val revision = accountSessionState.revision
    lifecycleScope.launch {
        ScannedDepartureSubmission(
            this@submitGuardianScan, token, revision, selectedGuardianParkingId, scan.parkingId,
            confirmedActivityRevision, scan.parkingName, ticketId, qrContent, entriesToday,
            text(R.id.textGuardEntriesToday), exitsToday, text(R.id.textGuardExitsToday),
            text(R.id.textGuardRevenueToday), guardianCapacity, selectedGuardianParking,
            text(R.id.textAvailablePlaces), text(R.id.textOccupancy), sessionPreferences(),
            text(R.id.textGuardianParkingLabel), text(R.id.textGuardianLastUpdate),
            text(R.id.textGuardianAiInsights), guardianStatsDisplayKey, guardianStatsRequests, guardianStatsJob
        )()
    }
}

private fun MainActivity.submitArrival(scan: PendingScan, ticketId: String, amount: Double?) {
    val token = currentApiToken()
    val revision = accountSessionState.revision
    // With no amount, the context stays empty, so confirmReservationArrival finds no CollectedCash
    // and queues nothing.
    lifecycleScope.launch(amount?.let(::CollectedCash) ?: EmptyCoroutineContext) {
        SubmitScannedArrivalAction(
            this@submitArrival, token, revision, selectedGuardianParkingId, scan.parkingId, entriesToday,
            confirmedActivityRevision, scan.parkingName, ticketId, scan.qrContent.orEmpty(), amount != null,
            text(R.id.textGuardEntriesToday), text(R.id.textGuardExitsToday), exitsToday, guardianCapacity,
            selectedGuardianParking, text(R.id.textAvailablePlaces), text(R.id.textOccupancy),
            sessionPreferences(), text(R.id.textGuardianParkingLabel), text(R.id.textGuardianLastUpdate),
            text(R.id.textGuardianAiInsights), text(R.id.textGuardRevenueToday), guardianStatsDisplayKey,
            guardianStatsRequests, guardianStatsJob
        )()
    }
}

private fun MainActivity.text(id: Int): TextView = findViewById(id)

/**
 * Asks the cash collected at the gate; blank means nothing was paid, cancelling drops the scan.
 */
private fun MainActivity.askCollectedCash(onAmount: (Double?) -> Unit) {
    val field = dialogField(R.string.ui_leave_blank_if_no_payment_was_received, InputType.TYPE_CLASS_NUMBER)
    // TYPE_CLASS_NUMBER alone blocks the decimal mark, so the decimal flag is added to the real
    // input field.
    field.editText?.inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL
    val dialog = AlertDialog.Builder(this)
        .setTitle(localizedString(R.string.ui_amount_collected_dh))
        .setView(dialogFields(field))
        .setPositiveButton(localizedString(R.string.ui_save), null)
        .setNegativeButton(localizedString(R.string.cancel)) { shown, _ -> shown.cancel() }
        .setOnCancelListener { finishGuardianScan(R.string.ui_scan_cancelled) }
        .create()
    dialog.setOnShowListener {
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
            val raw = field.editText?.text?.toString()?.trim()?.replace(',', '.').orEmpty()
            // "" gives null and is accepted as no payment; "12,5" gives 12.5; "0" gives null with
            // text present, so the error is shown.
            val amount = raw.toDoubleOrNull()?.takeIf { it.isFinite() && it > 0 }
            if (raw.isNotEmpty() && amount == null) {
                field.error = localizedString(R.string.ui_invalid_amount)
            } else {
                // The dialog is dismissed, not cancelled, so the cancel listener does not also end
                // the scan.
                dialog.dismiss()
                onAmount(amount)
            }
        }
    }
    dialog.show()
}

fun MainActivity.restoreGuardianScan(savedInstanceState: Bundle?) {
    val saved = savedInstanceState?.getBundle(SCAN_STATE) ?: return
    // Missing keys fall back to Bundle defaults: 0 for the parking id and false for forExit.
    guardianTicketScanState.restore(
        PendingScan(
            saved.getInt("parkingId"), saved.getString("parkingName").orEmpty(), saved.getBoolean("forExit"),
            saved.getString("ownerKey").orEmpty(), saved.getString("qrContent")
        )
    )
    // If restoring leaves nothing pending, the buttons keep their current state.
    if (guardianTicketScanState.pending == null) return
    setGuardianScanInProgress(true)
    // A scan that already had its QR text before recreation is submitted again, provided the state
    // returns it for the current account.
    resumeGuardianScan(guardianTicketScanState.confirmationToResume(currentAccountOwnerKey()))
}

/**
 * Submits a scan that has its QR text; a scan the owner check discarded frees the buttons.
 */
private fun MainActivity.resumeGuardianScan(scan: PendingScan?) {
    // A null scan that is still pending, still waiting for the scanner, keeps the buttons
    // disabled.
    if (scan != null) submitGuardianScan(scan) else if (guardianTicketScanState.pending == null) setGuardianScanInProgress(false)
}

fun MainActivity.saveGuardianScan(outState: Bundle) {
    // Only a pending scan is saved; the QR text may be null, and restore reads it back as null.
    val scan = guardianTicketScanState.pending ?: return
    outState.putBundle(
        SCAN_STATE,
        bundleOf(
            "parkingId" to scan.parkingId, "parkingName" to scan.parkingName, "forExit" to scan.forExit,
            "ownerKey" to scan.ownerKey, "qrContent" to scan.qrContent
        )
    )
}

/**
 * A newly confirmed arrival queues the cash entered for it (see CollectedCash) and sends it.
 */
suspend fun MainActivity.confirmReservationArrival(ticketId: String, parkingId: Int, ticketValue: String, paymentCollected: Boolean): MainActivity.ArrivalConfirmationResult {
    val token = currentApiToken()
    // paymentCollected is true only when an amount was entered in the cash dialog.
    val result = fetchArrivalConfirmation(parkingId, ticketId, qrContent = ticketValue, paymentCollected, token)
    expireSessionOn(result.confirmed, result.errorResId, token)
    // This reads the caller's coroutine context, which holds CollectedCash only when launched with
    // one, as submitArrival does for an entered amount.
    val cash = coroutineContext[CollectedCash]
    // Cash is queued only on a positive confirmation; a false or null result queues nothing.
    if (result.confirmed == true && cash != null) queueCollectedCash(parkingId, cash.amount)
    return result
}

/**
 * A refusal for an expired token of the current session sends the guardian back to sign-in.
 */
internal fun MainActivity.expireSessionOn(confirmed: Boolean?, @StringRes errorRes: Int, token: String) {
    // Comparing with the current token keeps a late refusal from an older session from signing out
    // a newer one.
    if (confirmed == null && errorRes == R.string.arrival_session_expired && token == currentApiToken()) {
        showLoginAfterSessionInvalid(localizedString(R.string.arrival_session_expired))
    }
}

fun MainActivity.showGuardianScanStatus(@StringRes messageRes: Int, error: Boolean = false) {
    text(R.id.textGuardianScanStatus).apply {
        text = localizedString(messageRes)
        setTextColor(getColor(if (error) R.color.parkiti_danger else R.color.parkiti_text))
    }
    when {
        // An error always maps to the failed mood; messages other than the four listed leave the
        // mood unchanged.
        error -> ParkyMessage.ACTION_FAILED
        messageRes == R.string.arrival_qr_registered || messageRes == R.string.arrival_qr_already_registered -> ParkyMessage.ENTRY_CONFIRMED
        messageRes == R.string.departure_registered || messageRes == R.string.departure_already_registered -> ParkyMessage.EXIT_CONFIRMED
        else -> null
    }?.let(::updateParkyMood)
}

fun MainActivity.setGuardianScanInProgress(inProgress: Boolean) {
    // Both scan buttons are always enabled or disabled together.
    findViewById<View>(R.id.buttonScanTicket).isEnabled = !inProgress
    findViewById<View>(R.id.buttonScanExitTicket).isEnabled = !inProgress
    if (inProgress) {
        // With no pending scan, or an entry scan, the entry-confirming text is used.
        showGuardianScanStatus(
            if (guardianTicketScanState.pending?.forExit == true) R.string.qr_confirming_exit else R.string.qr_confirming_entry
        )
    }
}

/**
 * Posts a system notification; from Android 13 only when the guardian allowed notifications.
 */
fun MainActivity.addAppNotification(@StringRes titleRes: Int, @StringRes messageRes: Int, vararg args: Any?) {
    // Before Android 13 there is no runtime notification permission, so posting goes ahead.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
        checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
    ) return
    val manager = getSystemService(NotificationManager::class.java)
    // Creating a channel with an existing id does not add a second one; it only updates its name
    // and description.
    manager.createNotificationChannel(
        NotificationChannel(NOTIFICATION_CHANNEL, localizedString(R.string.ui_notification_channel), NotificationManager.IMPORTANCE_DEFAULT)
            .apply { description = localizedString(R.string.ui_notification_channel_description) }
    )
    manager.notify(
        SystemClock.elapsedRealtime().toInt(),
        Notification.Builder(this, NOTIFICATION_CHANNEL)
            .setSmallIcon(R.mipmap.ic_parky_mood_welcome)
            .setContentTitle(localizedString(titleRes))
            .setContentText(localizedString(messageRes, *args))
            .setAutoCancel(true)
            .build()
    )
}
