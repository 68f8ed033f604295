/*
 * Cancels the wrapped OkHttp call when invoked, stopping a download that is no longer awaited.
 */
package com.example.parkiti

import kotlinx.coroutines.CompletionHandler
import okhttp3.Call

internal class ParkingImageCancelHandler(private val call: Call) : CompletionHandler {
    override fun invoke(cause: Throwable?) {
        call.cancel()
    }
}
