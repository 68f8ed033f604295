/*
 * Sends a login request with the role added to the credentials, choosing the login or
 * customerLogin endpoint by role id.
 */
package com.example.parkiti

suspend fun requestLogin(
    loginCredentials: Map<String, String>,
    requestedRole: String,
    requestedRoleId: Int,
    api: ParkitiApi
): LoginResponse {
    val roleCredentials = loginCredentials + ("role" to requestedRole)
    return when (requestedRoleId) {
        R.id.cardGuardianMode -> api.login(roleCredentials)
        else -> api.customerLogin(roleCredentials)
    }
}
