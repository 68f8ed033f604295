/*
 * Chooses the single message to display by combining a reservation-derived message with
 * short-lived event feedback that lapses 12 seconds after it is set. Both onEvent and
 * onReservations update that shared state and then call resolve. In resolve, an overdue
 * reservation beats everything, and catalog feedback yields to any reservation message. Otherwise,
 * unexpired feedback wins, then the reservation message, then the ready message. Calling reset
 * sets guardian mode and clears all state.
 */
package com.example.parkiti

class ParkyMoodState {
    /**
     * Feedback of these kinds has low priority: it cannot replace other unexpired feedback, and
     * any reservation message hides it.
     */
    private val catalogMessages = setOf(
        ParkyMessage.SEARCHING, ParkyMessage.RESULTS_READY, ParkyMessage.NO_RESULTS)
    var message = ParkyMessage.WELCOME
        private set
    private var guardian = false
    private var reservationMessage: ParkyMessage? = null
    private var feedback: ParkyMessage? = null
    private var feedbackUntil = 0L
    /**
     * IDs that were PARKED or OVERDUE at the previous onReservations call, kept to spot one
     * turning CLOSED.
     */
    private var parkedIds = emptySet<String>()

    fun reset(isGuardian: Boolean = false): ParkyMessage {
        guardian = isGuardian; reservationMessage = null; parkedIds = emptySet()
        feedback = null; feedbackUntil = 0L; message = readyMessage(); return message
    }

    fun onEvent(event: ParkyMessage, nowMillis: Long = System.currentTimeMillis()): ParkyMessage {
        // Catalog updates don't override other feedback that is still being shown
        if (event in catalogMessages && feedback !in catalogMessages &&
            feedback != null && nowMillis < feedbackUntil) return resolve(nowMillis)
        // Any other event replaces the feedback and restarts the window: at now=1000 it shows
        // until just before 13000.
        feedback = event; feedbackUntil = nowMillis + 12_000L; return resolve(nowMillis)
    }

    fun onReservations(reservations: List<ParkyReservationSignal>,
                       nowMillis: Long = System.currentTimeMillis()): ParkyMessage {
        // The exit check must use the previous parkedIds, so it runs before they are replaced
        // below.
        val confirmedExit = !guardian && reservations.any {
            it.id in parkedIds && it.phase == ParkyReservationPhase.CLOSED }
        parkedIds = reservations.filter {
            it.phase in setOf(ParkyReservationPhase.PARKED, ParkyReservationPhase.OVERDUE)
        }.map { it.id }.toSet()
        val anyOverdue = reservations.any { it.phase == ParkyReservationPhase.OVERDUE }
        reservationMessage = when {
            anyOverdue -> if (guardian) ParkyMessage.GUARDIAN_OVERDUE else ParkyMessage.OVERDUE
            !guardian && reservations.any { it.phase == ParkyReservationPhase.PARKED } ->
                ParkyMessage.PARKED
            !guardian && reservations.any { it.phase == ParkyReservationPhase.BOOKED } ->
                ParkyMessage.BOOKED
            else -> null
        }
        if (confirmedExit) { feedback = ParkyMessage.EXIT_CONFIRMED
            feedbackUntil = nowMillis + 12_000L }
        // Once parked, feedback from before arrival is dropped so that PARKED is shown in its
        // place.
        if (reservationMessage == ParkyMessage.PARKED && feedback in setOf(
            ParkyMessage.BOOKED, ParkyMessage.BOOKING_PENDING,
            ParkyMessage.NAVIGATING, ParkyMessage.ARRIVED)) feedback = null
        return resolve(nowMillis)
    }

    private fun resolve(nowMillis: Long): ParkyMessage {
        val activeFeedback = feedback?.takeIf { nowMillis < feedbackUntil }
        message = if (reservationMessage in setOf(
            ParkyMessage.OVERDUE, ParkyMessage.GUARDIAN_OVERDUE)) reservationMessage!!
        else if (reservationMessage != null && activeFeedback in catalogMessages)
            reservationMessage!! else activeFeedback ?: reservationMessage ?: readyMessage()
        return message
    }

    private fun readyMessage() =
        if (guardian) ParkyMessage.GUARDIAN_READY else ParkyMessage.WELCOME
}

/**
 * Enables desired only if it is absent and disables every other enabled mood. For example, enabled
 * {A,B} with desired A gives [(B,false)].
 */
fun parkyLauncherChanges(enabled: Set<ParkyMood>,
                         desired: ParkyMood): List<Pair<ParkyMood, Boolean>> =
    buildList {
        if (desired !in enabled) add(desired to true)
        enabled.filter { it != desired }.forEach { add(it to false) }
    }
