/*
 * Holds a wallet balance reply for Gson, mapping the JSON keys balance_minor and balance_dh to
 * camelCase fields.
 */
package com.example.parkiti

import com.google.gson.annotations.SerializedName

/**
 * All fields have defaults, so absent keys leave success false and the rest null.
 */
data class WalletApiResponse(
    val success: Boolean = false,
    @SerializedName("balance_minor") val balanceMinor: Long? = null,
    @SerializedName("balance_dh") val balanceDh: String? = null,
    val currency: String? = null
)
