/*
 * Shows parking photos from inline base64 data URLs or from http(s) URLs. Data URLs are decoded
 * synchronously. Network URLs use the memory cache first, then driverState.photoLoader inside
 * lifecycleScope. The image's tag holds its current source, so a late result is dropped if the
 * view has since been given another photo. downloadParkingPhoto wraps one OkHttp call in a
 * cancellable coroutine.
 */
package com.example.parkiti

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Base64
import android.widget.ImageView
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * One lazily built client is shared by every download.
 */
private val photoClient by lazy { OkHttpClient() }

/**
 * Unrecognized or corrupt bytes give null instead of throwing.
 */
fun MainActivity.decodeParkingBitmap(bytes: ByteArray): Bitmap? =
    runCatching { BitmapFactory.decodeByteArray(bytes, 0, bytes.size) }.getOrNull()

/**
 * Draws a data URL at once; an http(s) photo comes from the memory cache or from one shared
 * download, and lands only if the image still shows that source.
 */
fun MainActivity.showParkingPhoto(image: ImageView, source: String) {
    // Setting the tag and clearing the image before any load keeps a reused view from showing its
    // previous photo.
    image.tag = source
    image.setImageDrawable(null)
    when {
        // Everything after the first comma is decoded, e.g. data:image/png;base64,AAAA gives AAAA;
        // bad base64 leaves the image empty.
        source.startsWith("data:") -> runCatching { Base64.decode(source.substringAfter(','), Base64.DEFAULT) }
            .getOrNull()?.let(::decodeParkingBitmap)?.let(image::setImageBitmap)
        // Text that is neither a data URL nor a parsable http(s) URL leaves the image blank.
        source.toHttpUrlOrNull() == null -> Unit
        else -> parkingPhotoMemoryCache.get(source)?.let(image::setImageBitmap) ?: lifecycleScope.launch {
            val bitmap = driverState.photoLoader.load(source)
            if (image.tag == source) bitmap?.let(image::setImageBitmap)
        }
    }
}

internal suspend fun MainActivity.downloadParkingPhoto(url: String): Bitmap? =
    suspendCancellableCoroutine { continuation ->
        val call = photoClient.newCall(Request.Builder().url(url).build())
        // Cancelling the coroutine cancels the HTTP call as well.
        continuation.invokeOnCancellation(ParkingImageCancelHandler(call))
        call.enqueue(ParkingImageCallback(continuation, this, url))
    }
