/*
 * Merges saved with API parkings first, then merges public parkings into that result; the public
 * list is read from the shared reference at call time.
 */
package com.example.parkiti

import com.example.parkiti.MainActivity.ParkingPlace
import kotlin.jvm.internal.Ref

internal fun MainActivity.mergeSavedApiAndPublic(
    saved: List<ParkingPlace>,
    apiParkings: List<ParkingPlace>,
    publicParkings: Ref.ObjectRef<List<ParkingPlace>>
): List<ParkingPlace> {
    val mergedBase = mergeParkings(saved, apiParkings)
    return mergePublicParkings(mergedBase, publicParkings.element)
}
