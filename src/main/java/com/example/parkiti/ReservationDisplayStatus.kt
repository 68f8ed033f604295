package com.example.parkiti

/**
 * Declaration order sets ordinal() and natural comparison order.
 */
internal enum class ReservationDisplayStatus {
    PENDING,
    CONFIRMED,
    ACTIVE,
    CLOSED,
    EXPIRED,
    CANCELLED
}
