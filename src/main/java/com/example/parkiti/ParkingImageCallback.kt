/*
 * Completes a suspended image download: the OkHttp callback resumes the continuation with a
 * decoded bitmap, or with null on a network error, HTTP failure, oversized body or decoding error.
 * Successful bitmaps are cached by URL.
 */
package com.example.parkiti

import android.graphics.Bitmap
import kotlinx.coroutines.CancellableContinuation
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import java.io.IOException
import kotlin.coroutines.resume

internal class ParkingImageCallback(
    private val continuation: CancellableContinuation<Bitmap?>,
    private val activity: MainActivity,
    private val url: String
) : Callback {
    override fun onFailure(call: Call, cause: IOException) {
        if (continuation.isActive) {
            continuation.resume(null)
        }
    }

    override fun onResponse(call: Call, response: Response) {
        val bitmap = runCatching {
            response.use { current ->
                if (!current.isSuccessful) {
                    null
                } else {
                    val body = current.body
                    // Images larger than 16 MiB are skipped
                    if (body == null || body.contentLength() > 16L * 1024L * 1024L) {
                        null
                    } else {
                        val source = body.source()
                        // Content length is -1 when unknown, so buffering one byte past 16 MiB
                        // catches oversized bodies that the header check missed.
                        source.request(16L * 1024L * 1024L + 1L)
                        if (source.buffer.size > 16L * 1024L * 1024L) {
                            null
                        } else {
                            activity.decodeParkingBitmap(source.buffer.readByteArray())
                        }
                    }
                }
            }
        }.getOrNull()
        // Resume and cache only while the continuation still waits, because a cancelled request
        // must not be resumed.
        if (continuation.isActive) {
            bitmap?.let { activity.parkingPhotoMemoryCache.put(url, it) }
            continuation.resume(bitmap)
        }
    }
}
