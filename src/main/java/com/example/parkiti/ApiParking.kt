package com.example.parkiti

import com.google.gson.annotations.SerializedName

/**
 * One parking as the API lists it; zone is its address and total its capacity.
 */
data class ApiParking(
    val id: Long? = null,
    val name: String? = null,
    val zone: String? = null,
    val total: Int? = null,
    val available: Int? = null,
    val price: Double? = null,
    val hours: String? = null,
    val latitude: Double? = null,
    val longitude: Double? = null,
    val photos: List<String>? = null,
    @SerializedName("main_photo_index") val mainPhotoIndex: Int? = null,
    val guardian: String? = null,
    @SerializedName("is_open") val isOpen: Boolean? = null,
    @SerializedName("updated_at") val updatedAt: String? = null
)
