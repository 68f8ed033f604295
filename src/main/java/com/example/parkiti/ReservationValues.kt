package com.example.parkiti

import java.util.Date

/**
 * The first of keys the reservation holds as a non-blank scalar, as text. Gson reads every number
 * as a Double, so a whole number is written without its ".0".
 */
fun MainActivity.reservationValue(reservation: Map<String, Any?>, vararg keys: String): String? =
    keys.firstNotNullOfOrNull { key -> reservation[key]?.let(::apiScalarText)?.takeIf(String::isNotBlank) }

/**
 * The same lookup inside the reservation's nested "parking" object.
 */
fun Map<String, Any?>.reservationParkingValue(vararg keys: String): String? {
    val parking = this["parking"] as? Map<*, *> ?: return null
    return keys.firstNotNullOfOrNull { key -> parking[key]?.let(::apiScalarText)?.takeIf(String::isNotBlank) }
}

/**
 * "api-12", "12" and "12.0" all give "12"; anything else comes back trimmed.
 */
fun MainActivity.normalizeParkingId(raw: String): String {
    val id = raw.trim().removePrefix("api-")
    return id.toDoubleOrNull()?.takeIf { it % 1.0 == 0.0 }?.toLong()?.toString() ?: id
}

internal fun apiScalarText(value: Any): String? = when (value) {
    is Map<*, *>, is Collection<*> -> null
    is Double -> if (value.isFinite() && value % 1.0 == 0.0) value.toLong().toString() else value.toString()
    else -> value.toString()
}

/**
 * An API time ("yyyy-MM-dd HH:mm:ss", GMT); null when raw is not one.
 */
internal fun MainActivity.apiTime(raw: String): Date? =
    runCatching { gmtDateFormat("yyyy-MM-dd HH:mm:ss").parse(raw) }.getOrNull()

/**
 * An API time, or a date shown by an older version, in the app's date format; other text unchanged.
 */
internal fun MainActivity.apiDateText(raw: String): String =
    (apiTime(raw) ?: legacyDisplayDate(raw))?.let(::formatDateTime) ?: raw
