/*
 * Wraps a single EmailVerificationSendRequest in activity.retryTransientNetworkRequest and returns
 * whatever response that call yields.
 */
package com.example.parkiti

import retrofit2.Response

internal class ResendVerificationCodeRequest(
    private val activity: MainActivity,
    private val api: ParkitiApi,
    private val email: String
) {
    suspend fun execute(): Response<Map<String, Any>> {
        return activity.retryTransientNetworkRequest {
            EmailVerificationSendRequest(api, email).send()
        }
    }
}
