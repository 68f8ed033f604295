/*
 * Wires up the verification dialog's buttons once the dialog is shown, because AlertDialog buttons
 * do not exist before then. Verify and resend get the primary color and cancel gets a muted one.
 * Verify gets an EmailCodeVerifyClickListener that holds the login continuation, while resend gets
 * a ResendClickListener that is not given the continuation.
 */
package com.example.parkiti

import android.app.AlertDialog
import android.content.DialogInterface
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import kotlinx.coroutines.CancellableContinuation

internal class VerificationDialogShowListener(
    private val dialog: AlertDialog,
    private val activity: MainActivity,
    private val codeInput: TextInputEditText,
    private val codeInputLayout: TextInputLayout,
    private val continuation: CancellableContinuation<LoginResponse>,
    private val api: ParkitiApi,
    private val email: String
) : DialogInterface.OnShowListener {
    override fun onShow(shownDialog: DialogInterface) {
        val verifyButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE)
        val resendButton = dialog.getButton(AlertDialog.BUTTON_NEUTRAL)
        verifyButton.setTextColor(activity.getColor(R.color.parkiti_primary))
        resendButton.setTextColor(activity.getColor(R.color.parkiti_primary))
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE)
            .setTextColor(activity.getColor(R.color.parkiti_text_muted))
        // Setting the listener directly on the button replaces AlertDialog's default handling, so
        // tapping verify does not dismiss the dialog by itself.
        verifyButton.setOnClickListener(
            EmailCodeVerifyClickListener(
                codeInput,
                codeInputLayout,
                activity,
                verifyButton,
                resendButton,
                continuation,
                dialog,
                api,
                email
            )
        )
        resendButton.setOnClickListener(
            ResendClickListener(
                resendButton,
                activity,
                codeInput,
                codeInputLayout,
                api,
                email
            )
        )
    }
}
