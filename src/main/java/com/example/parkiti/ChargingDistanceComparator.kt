/*
 * Orders charging cards nearest first, and treats a negative distance as unknown.
 */
package com.example.parkiti

internal class ChargingDistanceComparator : Comparator<MainActivity.ChargingCardState> {
    override fun compare(
        leftCard: MainActivity.ChargingCardState,
        rightCard: MainActivity.ChargingCardState
    ): Int {
        // A negative distance becomes Double.MAX_VALUE, so a card at 120.0 sorts before a card at
        // -1.0.
        val leftDistance = if (leftCard.distanceMeters >= 0) leftCard.distanceMeters else Double.MAX_VALUE
        val rightDistance = if (rightCard.distanceMeters >= 0) rightCard.distanceMeters else Double.MAX_VALUE
        return compareValues(leftDistance, rightDistance)
    }
}
