package com.example.parkiti

import kotlinx.coroutines.CompletionHandler
import okhttp3.Call

private class ParkingImageCancelHandler(private val call: Call) : CompletionHandler {
    override fun invoke(cause: Throwable?) {
        // Runs on any completion cause. Cancelling an already finished call has no effect.
        call.cancel()
    }
}
