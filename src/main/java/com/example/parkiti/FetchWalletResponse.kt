/*
 * Requests the wallet from the API service, passing the token prefixed with "Bearer ".
 */
package com.example.parkiti

import retrofit2.Response

internal suspend fun MainActivity.fetchWalletResponse(token: String): Response<WalletApiResponse> {
    return ParkitiApiClient.service.getWallet("Bearer $token")
}
