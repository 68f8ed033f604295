/*
 * Forwards a picked latitude and longitude to the activity's dashboard sync for the parking being
 * edited, and does nothing while no parking id is set.
 */
package com.example.parkiti

import kotlin.jvm.internal.Ref

internal class GuardianCoordinatesCallback(
    private val editingParkingId: Ref.ObjectRef<String?>,
    private val activity: MainActivity,
) : Function2<Double, Double, Unit> {
    override fun invoke(latitude: Double, longitude: Double) {
        editingParkingId.element?.let { parkingId ->
            activity.syncParkingCoordinatesToDashboard(parkingId, latitude, longitude)
        }
    }
}
