/*
 * Runs authenticate inside retryTransientNetworkRequest and passes every argument through
 * unchanged, so any retry it makes repeats the identical login or registration request.
 */
package com.example.parkiti

suspend fun MainActivity.authenticateWithRetry(
    requestIsLogin: Boolean,
    loginCredentials: Map<String, String>,
    requestedRole: String,
    requestedRoleId: Int,
    api: ParkitiApi,
    fullName: String,
    email: String,
    phoneDigits: String,
    password: String
): LoginResponse = retryTransientNetworkRequest {
    // Named arguments keep the nine parameters, several of them Strings, from being swapped by
    // position.
    authenticate(
        requestIsLogin = requestIsLogin,
        loginCredentials = loginCredentials,
        requestedRole = requestedRole,
        requestedRoleId = requestedRoleId,
        api = api,
        fullName = fullName,
        email = email,
        phoneDigits = phoneDigits,
        password = password
    )
}
