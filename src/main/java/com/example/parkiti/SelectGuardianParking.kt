/*
 * Forwards a chosen parking to the handler held in a mutable reference. The handler is read at
 * each call.
 */
package com.example.parkiti

import kotlin.jvm.internal.Ref

internal class SelectGuardianParking(private val selectGuardianParking: Ref.ObjectRef<((MainActivity.ParkingPlace) -> Unit)?>) : Function1<MainActivity.ParkingPlace, Unit> {
    /**
     * Nothing happens while no handler is set.
     */
    override fun invoke(parking: MainActivity.ParkingPlace) { selectGuardianParking.element?.invoke(parking) }
}
