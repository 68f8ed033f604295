/*
 * Ties each message to the ParkyMood it expresses, and several messages share a mood.
 * EXIT_CONFIRMED is the only message giving THANKFUL, and PARKED is the only one giving PARKED.
 */
package com.example.parkiti

enum class ParkyMessage(val mood: ParkyMood) {
    WELCOME(ParkyMood.WELCOME),
    GUARDIAN_READY(ParkyMood.WELCOME),
    AUTHENTICATING(ParkyMood.SEARCHING),
    BOOKING_PENDING(ParkyMood.SEARCHING),
    SCANNING(ParkyMood.SEARCHING),
    SEARCHING(ParkyMood.SEARCHING),
    RESULTS_READY(ParkyMood.WELCOME),
    NO_RESULTS(ParkyMood.WORRIED),
    BOOKED(ParkyMood.BOOKED),
    PARKED(ParkyMood.PARKED),
    OVERDUE(ParkyMood.WORRIED),
    GUARDIAN_OVERDUE(ParkyMood.WORRIED),
    ENTRY_CONFIRMED(ParkyMood.BOOKED),
    EXIT_CONFIRMED(ParkyMood.THANKFUL),
    CONNECTION_ISSUE(ParkyMood.WORRIED),
    ACTION_FAILED(ParkyMood.WORRIED),
    NAVIGATING(ParkyMood.SEARCHING),
    ARRIVED(ParkyMood.BOOKED)
}
