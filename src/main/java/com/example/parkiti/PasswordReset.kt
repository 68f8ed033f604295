/*
 * Runs password recovery through two dialogs. The first takes an e-mail and launches
 * SendResetCodeAction. The second takes the code and the new password twice, launches
 * ResetPasswordSubmit, and offers a resend that requests a fresh code. Replies count as successful
 * only with a true success flag. Failures become text from a known error code, a localized API
 * error, HTTP 429, or a generic message. dialogField and dialogFields build the inputs and their
 * padded column.
 */
package com.example.parkiti

import android.app.AlertDialog
import android.text.InputType
import android.widget.Button
import android.widget.LinearLayout
import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import kotlinx.coroutines.launch
import org.json.JSONObject
import retrofit2.Response

/**
 * Asks for the account's e-mail and sends it a reset code; on success the reset dialog follows.
 */
internal fun MainActivity.showForgotPasswordDialog(prefilledEmail: String) {
    val emailLayout = dialogField(R.string.ui_email_placeholder, InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS)
    emailLayout.editText?.setText(prefilledEmail)
    // The positive button gets a null listener here; its real listener is attached on show, so a
    // click does not auto-dismiss the dialog.
    val dialog = AlertDialog.Builder(this)
        .setTitle(localizedString(R.string.ui_password_forgot_title))
        .setMessage(localizedString(R.string.ui_password_forgot_message))
        .setView(dialogFields(emailLayout))
        .setPositiveButton(localizedString(R.string.send), null)
        .setNegativeButton(localizedString(R.string.cancel), null)
        .create()
    // Dialog buttons only exist once the dialog is shown, so listeners are attached here.
    dialog.setOnShowListener {
        val sendButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE)
        sendButton.setOnClickListener {
            val email = emailLayout.editText?.text?.toString()?.trim().orEmpty()
            // The error is set or cleared on every tap, so a corrected address drops the old
            // message.
            emailLayout.error = if (email.isBlank()) localizedString(R.string.ui_email_missing) else null
            if (email.isBlank()) return@setOnClickListener
            // Disabled before launching so another tap cannot send a second request while this one
            // runs.
            sendButton.isEnabled = false
            lifecycleScope.launch { SendResetCodeAction(this@showForgotPasswordDialog, emailLayout, dialog, email, sendButton).run() }
        }
    }
    dialog.show()
}

/**
 * Takes the e-mailed code and the new password twice; resend asks for a new code.
 */
fun MainActivity.showResetPasswordDialog(email: String) {
    // The code field takes digits only; both password fields use the password variation.
    val codeLayout = dialogField(R.string.ui_code_hint, InputType.TYPE_CLASS_NUMBER)
    val passwordLayout = dialogField(R.string.ui_password_new, InputType.TYPE_TEXT_VARIATION_PASSWORD)
    val confirmationLayout = dialogField(R.string.ui_password_confirm, InputType.TYPE_TEXT_VARIATION_PASSWORD)
    val dialog = AlertDialog.Builder(this)
        .setTitle(localizedString(R.string.ui_password_new))
        .setMessage(localizedString(R.string.ui_password_reset_message, email))
        .setView(dialogFields(codeLayout, passwordLayout, confirmationLayout))
        .setPositiveButton(localizedString(R.string.ui_save), null)
        .setNeutralButton(localizedString(R.string.ui_resend), null)
        .setNegativeButton(localizedString(R.string.cancel), null)
        .create()
    // As in the forgot dialog, attaching listeners here keeps the dialog open on invalid input.
    dialog.setOnShowListener {
        val resetButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE)
        val resendButton = dialog.getButton(AlertDialog.BUTTON_NEUTRAL)
        resetButton.setOnClickListener {
            val code = codeLayout.editText?.text?.toString()?.trim().orEmpty()
            val password = passwordLayout.editText?.text?.toString().orEmpty()
            val confirmation = confirmationLayout.editText?.text?.toString().orEmpty()
            // Only the code and password are required here; the confirmation is passed on
            // unchecked.
            codeLayout.error = if (code.isBlank()) localizedString(R.string.ui_code_missing) else null
            passwordLayout.error = if (password.isBlank()) localizedString(R.string.password_required) else null
            if (code.isBlank() || password.isBlank()) return@setOnClickListener
            // Both buttons are disabled so a reset and a resend cannot overlap.
            resetButton.isEnabled = false
            resendButton.isEnabled = false
            lifecycleScope.launch {
                ResetPasswordSubmit(
                    this@showResetPasswordDialog, codeLayout, email, dialog, resetButton, resendButton,
                    code, password, confirmation
                ).run()
            }
        }
        resendButton.setOnClickListener { resendResetCode(email, codeLayout, resendButton) }
    }
    dialog.show()
}

private fun MainActivity.resendResetCode(email: String, codeLayout: TextInputLayout, resendButton: Button) {
    resendButton.isEnabled = false
    lifecycleScope.launch {
        // A thrown exception becomes a null response and the generic resend-failed message.
        val response = runCatching { PasswordResetRequest(this@resendResetCode, email).run() }.getOrNull()
        // A 2xx status alone is not enough; the body must also carry success true.
        if (response != null && response.isSuccessful && isSuccessfulPasswordResetResponse(response)) {
            // The old code is cleared because a new one has been sent.
            codeLayout.editText?.text?.clear()
            codeLayout.error = null
            Toast.makeText(this@resendResetCode, localizedString(R.string.ui_code_resent), Toast.LENGTH_SHORT).show()
        } else {
            // With a response, passwordResetErrorMessage always returns text, so the fallback
            // applies only when the request threw.
            codeLayout.error = response?.let { passwordResetErrorMessage(it.code(), passwordResetResponseBody(it), true) }
                ?: localizedString(R.string.ui_code_resend_failed)
        }
        // The button is re-enabled whatever the outcome.
        resendButton.isEnabled = true
    }
}

/**
 * Only a Boolean true counts; "true" as a string or the number 1 does not.
 */
fun MainActivity.isSuccessfulPasswordResetResponse(response: Response<Map<String, Any>>): Boolean =
    response.body()?.get("success") == true

/**
 * The server's error code (or message) from either a refused answer or a 2xx one without success.
 */
fun MainActivity.passwordResetResponseBody(response: Response<Map<String, Any>>): String? =
    response.body()?.get("error")?.toString() ?: response.errorBody()?.string()?.let { raw ->
        runCatching { JSONObject(raw).let { it.optString("error").ifBlank { it.optString("message") } } }
            .getOrNull()?.takeIf(String::isNotBlank) ?: raw.trim().takeIf(String::isNotBlank)
    }

/**
 * sendingCode tells the send step from the reset step, whose generic failures differ.
 */
fun MainActivity.passwordResetErrorMessage(httpCode: Int, body: String?, sendingCode: Boolean): CharSequence? =
    when (body?.trim()?.uppercase()) {
        "SMTP_NOT_CONFIGURED" -> localizedString(R.string.password_reset_smtp_not_configured)
        "SMTP_SEND_FAILED" -> localizedString(R.string.password_reset_smtp_send_failed)
        "ACCOUNT_NOT_FOUND" -> localizedString(R.string.ui_recovery_unavailable)
        "PASSWORD_MISMATCH" -> localizedString(R.string.ui_password_mismatch)
        "PASSWORD_TOO_SHORT" -> localizedString(R.string.ui_password_minimum)
        else -> localizedApiError(body) ?: when {
            // Reached only when the body is neither a known code nor a localized API error, so 429
            // loses to a specific server message.
            httpCode == 429 -> localizedString(R.string.ui_too_many_attempts)
            sendingCode -> localizedString(R.string.ui_code_send_failed)
            else -> localizedString(R.string.ui_password_change_failed)
        }
    }

internal fun MainActivity.dialogField(hintRes: Int, variation: Int): TextInputLayout =
    TextInputLayout(this).apply {
        addView(TextInputEditText(context).apply {
            // A numeric field keeps TYPE_CLASS_NUMBER alone; other variations, such as e-mail or
            // password, are combined with TYPE_CLASS_TEXT.
            inputType = if (variation == InputType.TYPE_CLASS_NUMBER) variation else InputType.TYPE_CLASS_TEXT or variation
            hint = localizedString(hintRes)
        })
    }

internal fun MainActivity.dialogFields(vararg fields: TextInputLayout): LinearLayout {
    // 20 dp on the sides, half that on top, none below.
    val padding = (20 * resources.displayMetrics.density).toInt()
    return LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL
        setPadding(padding, padding / 2, padding, 0)
        fields.forEach(::addView)
    }
}
