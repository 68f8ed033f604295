/*
 * Sends a password-reset request for one email, retrying transient network failures through the
 * activity.
 */
package com.example.parkiti

class PasswordResetRequest(
    private val activity: MainActivity,
    private val email: String
) {
    suspend fun run() =
        activity.retryTransientNetworkRequest {
            ParkitiApiClient.service.requestPasswordReset(mapOf("email" to email))
        }
}
