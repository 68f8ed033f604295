/*
 * Takes the chosen opening hour and minute and opens a second time dialog for the closing time.
 * GuardianHoursConfirm receives the opening time and the hours input field, so it can combine both
 * times when the closing time is confirmed.
 */
package com.example.parkiti

import android.widget.EditText

internal class GuardianHoursPicker(
    private val activity: MainActivity,
    private val parkingHoursInput: EditText,
) : Function2<Int, Int, Unit> {
    override fun invoke(openingHour: Int, openingMinute: Int) {
        openTimeDialog(
            activity,
            activity.localizedString(R.string.ui_closing_time),
            activity.localizedString(R.string.ui_confirm_4),
            22,
            GuardianHoursConfirm(parkingHoursInput, openingHour, openingMinute),
        )
    }
}
