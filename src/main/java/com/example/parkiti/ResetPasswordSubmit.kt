/*
 * Submits the reset code with the new password and its confirmation, then reports the result in
 * the reset dialog. The call runs on the IO dispatcher inside the activity's retry wrapper, and
 * the UI updates happen back in the caller's context. Success clears the session, prepares the
 * login form and closes the dialog; any failure sets an error on the code field.
 */
package com.example.parkiti

import android.app.AlertDialog
import android.widget.Button
import android.widget.Toast
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class ResetPasswordSubmit(
    private val activity: MainActivity,
    private val codeLayout: TextInputLayout,
    private val email: String,
    private val dialog: AlertDialog,
    private val resetButton: Button,
    private val resendButton: Button,
    private val code: String,
    private val newPassword: String,
    private val confirmation: String
) {
    suspend fun run() {
        try {
            val response = withContext(Dispatchers.IO) {
                activity.retryTransientNetworkRequest {
                    ParkitiApiClient.service.resetPassword(
                        mapOf(
                            "email" to email,
                            "code" to code,
                            "password" to newPassword,
                            "password_confirmation" to confirmation
                        )
                    )
                }
            }
            // Both checks must pass, so a 2xx status whose body the activity rejects still goes to
            // the error branch.
            if (response.isSuccessful && activity.isSuccessfulPasswordResetResponse(response)) {
                // After the session is cleared, the login email is pre-filled and the old password
                // is emptied, ready for signing in with the new password.
                activity.clearStoredSession()
                activity.findViewById<TextInputEditText>(R.id.editEmail).setText(email)
                activity.findViewById<TextInputEditText>(R.id.editPassword).text?.clear()
                dialog.dismiss()
                activity.hapticFeedback(true)
                Toast.makeText(
                    activity,
                    activity.localizedString(R.string.ui_password_changed),
                    Toast.LENGTH_LONG
                ).show()
            } else {
                // The status code and body choose the message; this path passes false, where the
                // send-code action passes true.
                codeLayout.error = activity.passwordResetErrorMessage(
                    response.code(),
                    activity.passwordResetResponseBody(response),
                    false
                )
            }
        } catch (error: CancellationException) {
            // Rethrown so that coroutine cancellation propagates instead of being shown as an
            // error by the catch below.
            throw error
        } catch (error: Exception) {
            // A transient network failure asks the user to check the connection, and any other
            // exception is reported as an invalid code.
            codeLayout.error = if (activity.isTransientNetworkFailure(error)) {
                activity.localizedString(R.string.ui_connection_check)
            } else {
                activity.localizedString(R.string.ui_code_invalid)
            }
        } finally {
            // The buttons are only re-enabled while the dialog is still visible
            if (dialog.isShowing) {
                resetButton.isEnabled = true
                resendButton.isEnabled = true
            }
        }
    }
}
