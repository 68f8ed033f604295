/*
 * Reservation phases; ParkyMoodState reacts to every phase except INACTIVE.
 */
package com.example.parkiti

enum class ParkyReservationPhase { BOOKED, PARKED, OVERDUE, CLOSED, INACTIVE }
