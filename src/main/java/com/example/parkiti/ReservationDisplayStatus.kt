/*
 * Lists the reservation states a screen can show.
 */
package com.example.parkiti

enum class ReservationDisplayStatus {
    PENDING,
    CONFIRMED,
    ACTIVE,
    CLOSED,
    EXPIRED,
    CANCELLED
}
