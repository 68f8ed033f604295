/*
 * Shows a message by mapping each ParkyMessage constant to its string resource and setting that
 * resource on the given TextView. It also forces right-to-left text and layout direction on every
 * call. The when is used as an expression over the enum without an else branch, so a newly added
 * constant must get a mapping here before the code compiles.
 */
package com.example.parkiti

import android.view.View
import android.widget.TextView

object ParkyMoodUi {
    fun show(text: TextView, message: ParkyMessage) {
        text.setText(when (message) {
            ParkyMessage.WELCOME -> R.string.parky_mood_welcome
            ParkyMessage.GUARDIAN_READY -> R.string.parky_mood_guardian_ready
            ParkyMessage.AUTHENTICATING -> R.string.parky_mood_authenticating
            ParkyMessage.BOOKING_PENDING -> R.string.parky_mood_booking_pending
            ParkyMessage.SCANNING -> R.string.parky_mood_scanning
            ParkyMessage.SEARCHING -> R.string.parky_mood_searching
            ParkyMessage.RESULTS_READY -> R.string.parky_mood_results_ready
            ParkyMessage.NO_RESULTS -> R.string.parky_mood_no_results
            ParkyMessage.BOOKED -> R.string.parky_mood_booked
            ParkyMessage.PARKED -> R.string.parky_mood_parked
            ParkyMessage.OVERDUE -> R.string.parky_mood_overdue
            ParkyMessage.GUARDIAN_OVERDUE -> R.string.parky_mood_guardian_overdue
            ParkyMessage.ENTRY_CONFIRMED -> R.string.parky_mood_entry_confirmed
            ParkyMessage.EXIT_CONFIRMED -> R.string.parky_mood_exit_confirmed
            ParkyMessage.CONNECTION_ISSUE -> R.string.parky_mood_connection_issue
            ParkyMessage.ACTION_FAILED -> R.string.parky_mood_action_failed
            ParkyMessage.NAVIGATING -> R.string.parky_mood_navigating
            ParkyMessage.ARRIVED -> R.string.parky_mood_arrived })
        // These directions are applied on every call whatever the device locale.
        text.textDirection = View.TEXT_DIRECTION_RTL
        text.layoutDirection = View.LAYOUT_DIRECTION_RTL
    }
}
