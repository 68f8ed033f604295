/*
 * Requests a reset code for the given email and, on success, closes this dialog and opens the
 * reset-password dialog for the same address. The request runs on the IO dispatcher through the
 * activity's retry wrapper. Failures set an error on the email field, and the send button is
 * re-enabled while the dialog stays visible.
 */
package com.example.parkiti

import android.app.AlertDialog
import android.widget.Button
import android.widget.Toast
import com.google.android.material.textfield.TextInputLayout
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class SendResetCodeAction(
    private val activity: MainActivity,
    private val emailLayout: TextInputLayout,
    private val dialog: AlertDialog,
    private val email: String,
    private val sendButton: Button
) {
    suspend fun run() {
        try {
            val response = withContext(Dispatchers.IO) {
                activity.retryTransientNetworkRequest {
                    ParkitiApiClient.service.requestPasswordReset(mapOf("email" to email))
                }
            }
            // A 2xx status alone is not enough, because the activity must also accept the response
            // body.
            if (response.isSuccessful && activity.isSuccessfulPasswordResetResponse(response)) {
                dialog.dismiss()
                Toast.makeText(
                    activity,
                    activity.localizedString(R.string.ui_password_reset_sent),
                    Toast.LENGTH_LONG
                ).show()
                // Opened after the dismissal, so the code-entry dialog takes this dialog's place.
                activity.showResetPasswordDialog(email)
            } else {
                // Passes true, where the reset submission passes false to the same error mapping.
                emailLayout.error = activity.passwordResetErrorMessage(
                    response.code(),
                    activity.passwordResetResponseBody(response),
                    true
                )
            }
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            // A transient failure asks for a connection check, and any other exception reports
            // that the code could not be sent.
            emailLayout.error = if (activity.isTransientNetworkFailure(error)) {
                activity.localizedString(R.string.ui_connection_check)
            } else {
                activity.localizedString(R.string.ui_code_send_failed)
            }
        } finally {
            // The button is only re-enabled while the dialog is still visible
            if (dialog.isShowing) sendButton.isEnabled = true
        }
    }
}
