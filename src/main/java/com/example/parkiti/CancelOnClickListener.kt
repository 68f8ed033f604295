/*
 * Dialog button handler that cancels a pending login continuation, and does nothing once that
 * continuation has already resumed or been cancelled.
 */
package com.example.parkiti

import android.content.DialogInterface
import kotlinx.coroutines.CancellableContinuation

internal class CancelOnClickListener(private val continuation: CancellableContinuation<LoginResponse>) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        if (continuation.isActive) {
            continuation.cancel()
        }
    }
}
