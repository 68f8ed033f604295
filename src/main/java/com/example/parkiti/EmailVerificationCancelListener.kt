/*
 * Cancels the pending email-verification wait when the dialog is cancelled, unless the
 * continuation was already resumed or cancelled.
 */
package com.example.parkiti

import android.content.DialogInterface

import kotlinx.coroutines.CancellableContinuation

internal class EmailVerificationCancelListener(
    private val continuation: CancellableContinuation<LoginResponse>
) : DialogInterface.OnCancelListener {
    override fun onCancel(dialog: DialogInterface) {
        if (continuation.isActive) continuation.cancel()
    }
}
