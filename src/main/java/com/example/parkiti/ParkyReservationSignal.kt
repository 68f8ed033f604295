/*
 * One reservation's id and current phase, the input to onReservations.
 */
package com.example.parkiti

data class ParkyReservationSignal(val id: String, val phase: ParkyReservationPhase)
