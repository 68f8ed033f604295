/*
 * Reads at most remainingSlots of the given images as data URLs, dropping any that yield null.
 */
package com.example.parkiti

import android.net.Uri

internal fun MainActivity.selectedGuardianImages(
    uris: List<Uri>,
    remainingSlots: Int
): List<String> = uris.take(remainingSlots).mapNotNull { uri ->
    readParkingImageAsDataUrl(uri)
}
