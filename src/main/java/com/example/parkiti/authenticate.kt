/*
 * Sends a login or registration request through the given API; login adds the role to the
 * credentials and picks the endpoint by role id.
 */
package com.example.parkiti

suspend fun authenticate(
    requestIsLogin: Boolean,
    loginCredentials: Map<String, String>,
    requestedRole: String,
    requestedRoleId: Int,
    api: ParkitiApi,
    fullName: String,
    email: String,
    phoneDigits: String,
    password: String
): LoginResponse {
    return if (requestIsLogin) {
        // The added pair overrides any "role" key already in loginCredentials.
        val roleCredentials = loginCredentials + ("role" to requestedRole)
        when (requestedRoleId) {
            R.id.cardGuardianMode -> api.login(roleCredentials)
            else -> api.customerLogin(roleCredentials)
        }
    } else {
        // Registration ignores loginCredentials and requestedRoleId.
        api.register(
            mapOf(
                "name" to fullName,
                "email" to email,
                "phone" to phoneDigits,
                "password" to password,
                "role" to requestedRole
            )
        )
    }
}
