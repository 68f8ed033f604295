/*
 * Runs the password-reset request for an email inside retryTransientNetworkRequest, as a private
 * MainActivity extension.
 */
package com.example.parkiti

private suspend fun MainActivity.forgotPasswordResponse(email: String) = retryTransientNetworkRequest { forgotPasswordRequest(email) }
