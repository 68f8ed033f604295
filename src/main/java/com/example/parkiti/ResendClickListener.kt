/*
 * Click handler for a resend button that starts a ResendCodeJob in the activity's lifecycleScope.
 * The button is disabled before the launch and the job enables it again when it finishes, so taps
 * made while a request is running are ignored.
 */
package com.example.parkiti

import android.view.View
import android.widget.Button
import androidx.lifecycle.lifecycleScope
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import kotlinx.coroutines.launch

internal class ResendClickListener(
    private val resendButton: Button,
    private val activity: MainActivity,
    private val codeInput: TextInputEditText,
    private val codeInputLayout: TextInputLayout,
    private val api: ParkitiApi,
    private val email: String
) : View.OnClickListener {
    override fun onClick(view: View) {
        if (!resendButton.isEnabled) return
        resendButton.isEnabled = false
        activity.lifecycleScope.launch {
            ResendCodeJob(codeInput, codeInputLayout, activity, resendButton, api, email).execute()
        }
    }
}
