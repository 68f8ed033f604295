/*
 * Resends the verification code off the main thread and reports the outcome in the dialog. The
 * request runs on Dispatchers.IO, and the UI updates run after control returns to the caller's
 * dispatcher. A response that is not successful becomes an HttpException, so it takes the same
 * error path as a network failure.
 */
package com.example.parkiti

import android.widget.Button
import android.widget.Toast
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import retrofit2.HttpException

internal class ResendCodeJob(
    private val codeInput: TextInputEditText,
    private val codeInputLayout: TextInputLayout,
    private val activity: MainActivity,
    private val resendButton: Button,
    private val api: ParkitiApi,
    private val email: String
) {
    suspend fun execute() {
        try {
            val response = withContext(Dispatchers.IO) {
                ResendVerificationCodeRequest(activity, api, email).execute()
            }
            if (!response.isSuccessful) {
                throw HttpException(response)
            }
            codeInput.text?.clear()
            codeInputLayout.error = null
            Toast.makeText(
                activity,
                activity.localizedString(R.string.ui_code_resent),
                Toast.LENGTH_SHORT
            ).show()
        } catch (e: CancellationException) {
            // Rethrown so that coroutine cancellation keeps propagating instead of showing the
            // failure message.
            throw e
        } catch (e: Exception) {
            codeInputLayout.error = activity.localizedString(R.string.ui_code_resend_failed)
        } finally {
            // Runs on success, failure and cancellation alike, so the button is enabled again
            // whatever the outcome.
            resendButton.isEnabled = true
        }
    }
}
