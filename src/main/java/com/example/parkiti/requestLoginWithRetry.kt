/*
 * Wraps requestLogin in retryTransientNetworkRequest with unchanged arguments, so any retry it
 * makes resends the same role-tagged credentials to the same endpoint.
 */
package com.example.parkiti

suspend fun MainActivity.requestLoginWithRetry(
    loginCredentials: Map<String, String>,
    requestedRole: String,
    requestedRoleId: Int,
    api: ParkitiApi
): LoginResponse = retryTransientNetworkRequest {
    requestLogin(
        loginCredentials = loginCredentials,
        requestedRole = requestedRole,
        requestedRoleId = requestedRoleId,
        api = api
    )
}
