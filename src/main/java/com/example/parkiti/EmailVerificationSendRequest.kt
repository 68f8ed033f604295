/*
 * Posts an email address to the API's verification-code endpoint as a one-key "email" map.
 */
package com.example.parkiti

import retrofit2.Response

internal class EmailVerificationSendRequest(
    private val api: ParkitiApi,
    private val email: String
) {
    suspend fun send(): Response<Map<String, Any>> =
        api.sendEmailVerificationCode(mapOf("email" to email))
}
