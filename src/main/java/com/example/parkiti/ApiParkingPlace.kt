package com.example.parkiti

/**
 * The app's view of an API parking, keyed "api-<id>"; null when the API sent no id or name. A price
 * of 0 reads as the free fee "no", and 0,0 as unknown coordinates.
 */
internal fun MainActivity.toParkingPlace(parking: ApiParking, cacheOwner: String? = null): MainActivity.ParkingPlace? {
    val id = parking.id ?: return null
    val name = parking.name?.trim()?.takeIf(String::isNotEmpty) ?: return null
    val latitude = parking.latitude
    val longitude = parking.longitude
    return MainActivity.ParkingPlace(
        id = "api-$id",
        name = name,
        address = parking.zone?.trim().orEmpty(),
        latitude = latitude ?: 0.0,
        longitude = longitude ?: 0.0,
        coordinatesKnown = latitude != null && longitude != null && !(latitude == 0.0 && longitude == 0.0),
        capacity = parking.total?.toString(),
        availableSpaces = parking.available,
        fee = parking.price?.let { price -> if (price == 0.0) "no" else apiScalarText(price) },
        hours = parking.hours,
        photos = parking.photos.orEmpty(),
        mainPhotoIndex = parking.mainPhotoIndex ?: 0,
        openNow = parking.isOpen,
        sourceUpdatedAtMs = parking.updatedAt?.let { apiTime(it)?.time }
    )
}
