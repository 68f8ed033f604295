/*
 * Wraps another charging-card comparator and breaks only its ties, by the station name the
 * activity resolves, in natural String order.
 */
package com.example.parkiti

internal class ChargingNameComparator(
    private val baseComparator: Comparator<MainActivity.ChargingCardState>,
    private val activity: MainActivity
) : Comparator<MainActivity.ChargingCardState> {
    override fun compare(
        leftCard: MainActivity.ChargingCardState,
        rightCard: MainActivity.ChargingCardState
    ): Int {
        val distanceComparison = baseComparator.compare(leftCard, rightCard)
        // A nonzero result from the base comparator, such as distance, is returned unchanged, and
        // the name is never consulted.
        if (distanceComparison != 0) return distanceComparison
        return compareValues(
            activity.chargingStationName(leftCard.station),
            activity.chargingStationName(rightCard.station)
        )
    }
}
