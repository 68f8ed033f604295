package com.example.parkiti

import android.app.AlertDialog
import android.text.InputType
import com.google.android.material.textfield.TextInputEditText
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import retrofit2.HttpException

/**
 * Signs in after a registration that returned no token. When the server answers that the e-mail
 * is not verified yet, the code dialog opens and its verified answer is returned instead; closing
 * the dialog cancels the caller.
 */
suspend fun MainActivity.requestRegistrationLogin(
    loginCredentials: Map<String, String>,
    requestedRole: String,
    requestedRoleId: Int,
    api: ParkitiApi
): LoginResponse = try {
    requestLoginWithRetry(loginCredentials, requestedRole, requestedRoleId, api)
} catch (error: HttpException) {
    val email = loginCredentials["email"]
    if (email == null || !error.reportsUnverifiedEmail()) throw error
    withContext(Dispatchers.Main) { awaitEmailVerification(api, email) }
}

// Peeks, so the caller can still read the error body.
private fun HttpException.reportsUnverifiedEmail(): Boolean =
    response()?.errorBody()?.source()?.peek()?.readUtf8()
        ?.contains("EMAIL_NOT_VERIFIED", ignoreCase = true) == true

private suspend fun MainActivity.awaitEmailVerification(api: ParkitiApi, email: String): LoginResponse =
    suspendCancellableCoroutine { continuation ->
        val codeInputLayout = dialogField(R.string.ui_code_hint, InputType.TYPE_CLASS_NUMBER)
        val codeInput = codeInputLayout.editText as TextInputEditText
        val dialog = AlertDialog.Builder(this)
            .setTitle(localizedString(R.string.ui_email_confirm))
            .setMessage(localizedString(R.string.ui_email_code_message, email))
            .setView(dialogFields(codeInputLayout))
            .setPositiveButton(localizedString(R.string.ui_verify), null)
            .setNeutralButton(localizedString(R.string.ui_resend), null)
            .setNegativeButton(localizedString(R.string.cancel), CancelOnClickListener(continuation))
            .setOnCancelListener(EmailVerificationCancelListener(continuation))
            .create()
        dialog.setOnShowListener(
            VerificationDialogShowListener(dialog, this, codeInput, codeInputLayout, continuation, api, email)
        )
        continuation.invokeOnCancellation { runOnUiThread(DismissDialogRunnable(dialog)) }
        dialog.show()
    }
