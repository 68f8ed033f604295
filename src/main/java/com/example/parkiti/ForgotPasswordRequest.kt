/*
 * Sends a password-reset request for the given email through the shared API service.
 */
package com.example.parkiti

internal suspend inline fun forgotPasswordRequest(email: String) = ParkitiApiClient.service.requestPasswordReset(mapOf("email" to email))
