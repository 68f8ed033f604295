/*
 * Orders parking places nearest first, mapping a negative distance to Double.MAX_VALUE so places
 * without a known distance sort after measured ones.
 */
package com.example.parkiti

internal class ParkingDistanceComparator : Comparator<MainActivity.ParkingPlace> {
    override fun compare(leftPlace: MainActivity.ParkingPlace, rightPlace: MainActivity.ParkingPlace): Int {
        val leftDistance = if (leftPlace.distanceMeters >= 0) leftPlace.distanceMeters else Double.MAX_VALUE
        val rightDistance = if (rightPlace.distanceMeters >= 0) rightPlace.distanceMeters else Double.MAX_VALUE
        return compareValues(leftDistance, rightDistance)
    }
}
