/*
 * Runs a base comparator first and, only when it reports a tie, orders the two cards by their
 * station's stableId as the final tie-break.
 */
package com.example.parkiti

internal class ChargingStableIdComparator(
    private val baseComparator: Comparator<MainActivity.ChargingCardState>
) : Comparator<MainActivity.ChargingCardState> {
    override fun compare(
        leftCard: MainActivity.ChargingCardState,
        rightCard: MainActivity.ChargingCardState
    ): Int {
        val comparison = baseComparator.compare(leftCard, rightCard)
        if (comparison != 0) return comparison
        return compareValues(leftCard.station.stableId, rightCard.station.stableId)
    }
}
