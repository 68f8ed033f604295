/*
 * Holds a success flag and the parkings list; both default when absent.
 */
package com.example.parkiti

data class ParkingResponse(
    val success: Boolean = false,
    val data: List<ApiParking> = emptyList()
)
