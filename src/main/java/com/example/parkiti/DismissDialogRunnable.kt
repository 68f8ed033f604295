/*
 * Runnable that dismisses an AlertDialog, and skips the dismissal when the dialog is no longer
 * showing.
 */
package com.example.parkiti

import android.app.AlertDialog

internal class DismissDialogRunnable(private val dialog: AlertDialog) : Runnable {
    override fun run() {
        if (dialog.isShowing) {
            dialog.dismiss()
        }
    }
}
