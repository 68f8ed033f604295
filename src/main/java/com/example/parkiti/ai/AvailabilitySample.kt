/*
 * One availability reading, recorded at sampledAtMs; the source time may be null.
 */
package com.example.parkiti.ai

data class AvailabilitySample(
    val totalSpaces: Int,
    val availableSpaces: Int,
    val sourceUpdatedAtMs: Long?,
    val sampledAtMs: Long
)
