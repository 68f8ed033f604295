/*
 * Posts a manual revenue entry for one parking to the API, authorised with the token as a Bearer
 * header.
 */
package com.example.parkiti

import retrofit2.Response

internal class RecordManualRevenueRequest(
    private val token: String,
    private val parkingId: Int,
    private val amount: Double,
    private val transactionKey: String
) {
    /**
     * Returns the raw Response, so the caller must check the status and body itself.
     */
    suspend operator fun invoke(): Response<Map<String, Any>> =
        ParkitiApiClient.service.recordManualRevenue(
            "Bearer $token",
            mapOf(
                "parking_id" to parkingId,
                "amount" to amount,
                "transaction_key" to transactionKey
            )
        )
}
