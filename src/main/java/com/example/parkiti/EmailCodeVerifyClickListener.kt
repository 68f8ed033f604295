/*
 * Handles the verify button of an email-code dialog. It checks the entered code locally, then
 * sends it to the server on the IO dispatcher with transient-failure retries, and hands the
 * resulting LoginResponse to a suspended caller through the continuation. Both dialog buttons stay
 * disabled while the request runs and are re-enabled only on failure, with an inline error chosen
 * by the kind of failure.
 */
package com.example.parkiti

import android.app.AlertDialog
import android.view.View
import android.widget.Button

import androidx.lifecycle.lifecycleScope

import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import kotlin.coroutines.resume

internal class EmailCodeVerifyClickListener(
    private val codeInput: TextInputEditText,
    private val codeInputLayout: TextInputLayout,
    private val activity: MainActivity,
    private val verifyButton: Button,
    private val resendButton: Button,
    private val continuation: CancellableContinuation<LoginResponse>,
    private val dialog: AlertDialog,
    private val api: ParkitiApi,
    private val email: String
) : View.OnClickListener {
    override fun onClick(view: View) {
        val code = codeInput.text?.toString()?.trim().orEmpty()
        // Accepts exactly six digits after trimming: "123456" passes, while "12345" or "12 3456"
        // shows the error and makes no network call.
        if (!code.matches(Regex("\\d{6}"))) {
            codeInputLayout.error = localizedString(activity, R.string.ui_code_missing)
            return
        }
        codeInputLayout.error = null
        verifyButton.isEnabled = false
        resendButton.isEnabled = false
        activity.lifecycleScope.launch {
            try {
                val login = withContext(Dispatchers.IO) {
                    activity.retryTransientNetworkRequest {
                        api.verifyEmail(mapOf("email" to email, "code" to code))
                    }
                }
                // Skips the result when the waiting caller was already cancelled or resumed, and
                // the dialog is dismissed only after a successful resume.
                if (continuation.isActive) {
                    continuation.resume(login)
                    dialog.dismiss()
                }
            } catch (cancelled: CancellationException) {
                // Rethrown so that coroutine cancellation is not caught by the generic handler
                // below and shown as an invalid code.
                throw cancelled
            } catch (exception: Exception) {
                verifyButton.isEnabled = true
                resendButton.isEnabled = true
                codeInputLayout.error = if (activity.isTransientNetworkFailure(exception)) {
                    localizedString(activity, R.string.ui_connection_retry)
                } else {
                    localizedString(activity, R.string.ui_code_invalid)
                }
            }
        }
    }
}
