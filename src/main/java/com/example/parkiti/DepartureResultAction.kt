/*
 * Holds a ticket, parking id, ticket value and parking name so that a departure confirmation can
 * run later as one suspend call.
 */
package com.example.parkiti

internal class DepartureResultAction(
    private val activity: MainActivity,
    private val ticketId: String,
    private val selectedParkingId: Int,
    private val ticketValue: String,
    private val selectedParkingName: String,
) {
    /**
     * Passes the stored values to the activity's departure confirmation and returns its result
     * unchanged.
     */
    suspend operator fun invoke(): MainActivity.DepartureConfirmationResult =
        activity.confirmReservationDeparture(
            ticketId = ticketId,
            parkingId = selectedParkingId,
            ticketValue = ticketValue,
            parkingName = selectedParkingName,
        )
}
