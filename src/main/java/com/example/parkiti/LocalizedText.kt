/*
 * Converts resource templates, server labels and durations into display text in the app's
 * language, and parses previously rendered text back into values. Formatted output goes through
 * formatLocalizedText, which formats with French number conventions and then folds Arabic-script
 * digits to ASCII. The language comes from AppCompat's per-app locales, then the device
 * configuration, then French, and is limited to fr, en and ar. Server labels are normalized for
 * case, accents and separators before they are matched, and unknown labels get a fallback. The
 * legacy functions recover a GMT date or the original template arguments from text that was
 * already rendered.
 */
package com.example.parkiti

import android.content.Context
import android.content.res.Configuration
import android.view.ContextThemeWrapper
import androidx.appcompat.app.AppCompatDelegate
import java.text.Normalizer
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

// Supported languages, each forced to Latin digits.
private val textLocales = listOf("fr", "en", "ar").associateWith { language ->
    Locale.Builder()
        .setLanguage(language)
        .setUnicodeLocaleKeyword("nu", "latn")
        .build()
}

// Replaces Arabic-Indic and Eastern Arabic-Indic digits with ASCII digits.
fun westernDigits(value: String): String =
    value.map { character ->
        when (character) {
            in '\u0660'..'\u0669' -> '0' + (character - '\u0660')
            in '\u06F0'..'\u06F9' -> '0' + (character - '\u06F0')
            else -> character
        }
    }.joinToString("")

/**
 * With no arguments the template is returned unformatted, so a literal percent sign cannot break
 * it. With arguments, Locale.FRANCE is used, so %.2f with 3.5 gives "3,50" whatever the UI
 * language.
 */
fun formatLocalizedText(template: String, vararg arguments: Any?): String =
    westernDigits(
        if (arguments.isEmpty()) template else String.format(Locale.FRANCE, template, *arguments)
    )

/**
 * An unsupported code such as "de" falls back to the French entry, and getValue cannot fail
 * because "fr" is always a key.
 */
fun appTextLocale(language: String): Locale =
    textLocales[language] ?: textLocales.getValue("fr")

fun Context.localizedLocale(): Locale {
    // An empty locale list yields null at index 0, so the next source is tried.
    val language = AppCompatDelegate.getApplicationLocales()[0]?.language
        ?: resources.configuration.locales[0]?.language
        ?: "fr"
    return appTextLocale(language)
}

/**
 * Every resource string is formatted through formatLocalizedText, so its digits come out Latin.
 */
fun Context.localizedString(
    id: Int,
    vararg arguments: Any?
): String = formatLocalizedText(resources.getString(id), *arguments)

/**
 * Plain-function form for callers that cannot use the extension syntax.
 */
@JvmName("localizedStringOf") fun localizedString(context: Context, id: Int, vararg arguments: Any?): String = context.localizedString(id, *arguments)

/**
 * The quantity only selects the plural form and is not passed as a format argument, so a template
 * that shows the count needs it in arguments as well.
 */
fun Context.localizedQuantityString(
    id: Int,
    quantity: Int,
    vararg arguments: Any?
): String = formatLocalizedText(
    resources.getQuantityString(id, quantity),
    *arguments
)

/**
 * The configuration is copied so the receiver's own is not changed, and the receiver's theme is
 * kept so styled attributes still resolve.
 */
fun Context.localizedWidgetContext(): Context =
    ContextThemeWrapper(
        createConfigurationContext(
            Configuration(resources.configuration).apply {
                setLocale(localizedLocale())
            }
        ),
        theme
    )

/**
 * A new formatter is built on each call and formats in the app's locale.
 */
private fun formatDateTimePart(context: Context, date: Date, pattern: String): String =
    SimpleDateFormat(pattern, context.localizedLocale()).apply {
        // Times are shown in GMT rather than the device zone, which matches how legacyDisplayDate
        // parses them back.
        timeZone = TimeZone.getTimeZone("GMT")
    }.format(date)

/**
 * Date and time are formatted separately and then placed into the ui_date_time template.
 */
fun Context.formatDateTime(date: Date): String =
    localizedString(
        R.string.ui_date_time,
        formatDateTimePart(this, date, "dd/MM/yyyy"),
        formatDateTimePart(this, date, "HH:mm")
    )

// Lowercases, strips accents and collapses spaces, underscores and dashes.
private fun normalizedLabel(raw: String): String =
    java.text.Normalizer.normalize(raw.trim().lowercase(), java.text.Normalizer.Form.NFD)
        .replace(Regex("\\p{M}+"), "")
        .replace(Regex("[ _-]+"), " ")

/**
 * Matching happens after normalization, so "Terminée", "TERMINEE" and "in_progress" match
 * "terminee" and "in progress". Any unrecognized label, including an empty one, becomes PENDING.
 */
fun reservationDisplayStatus(raw: String): ReservationDisplayStatus =
    when (normalizedLabel(raw)) {
        "active", "arrived", "en cours", "in progress" ->
            ReservationDisplayStatus.ACTIVE
        "termine", "terminee", "closed", "cloturee", "completed", "departed", "finished" ->
            ReservationDisplayStatus.CLOSED
        "expire", "expiree", "expired" -> ReservationDisplayStatus.EXPIRED
        "annule", "annulee", "cancelled", "canceled" ->
            ReservationDisplayStatus.CANCELLED
        "confirmee", "confirmed", "confirme", "paid", "payee" ->
            ReservationDisplayStatus.CONFIRMED
        else -> ReservationDisplayStatus.PENDING
    }

fun Context.localizedReservationStatus(raw: String): String =
    localizedString(
        when (reservationDisplayStatus(raw)) {
            ReservationDisplayStatus.ACTIVE -> R.string.ui_status_active
            ReservationDisplayStatus.CLOSED -> R.string.ui_status_closed
            ReservationDisplayStatus.EXPIRED -> R.string.ui_status_expired
            ReservationDisplayStatus.CANCELLED -> R.string.ui_status_cancelled
            ReservationDisplayStatus.CONFIRMED -> R.string.ui_status_confirmed
            ReservationDisplayStatus.PENDING -> R.string.ui_status_pending
        }
    )

/**
 * Any unrecognized label, including an empty one, is shown as ONLINE.
 */
fun paymentDisplayMethod(raw: String): PaymentDisplayMethod =
    when (normalizedLabel(raw)) {
        "especes", "cash", "cash payment" -> PaymentDisplayMethod.CASH
        "portefeuille", "wallet", "balance", "solde" -> PaymentDisplayMethod.WALLET
        "bank", "bank transfer", "virement", "virement bancaire" ->
            PaymentDisplayMethod.BANK
        else -> PaymentDisplayMethod.ONLINE
    }

fun Context.localizedPaymentMethod(raw: String): String =
    localizedString(
        when (paymentDisplayMethod(raw)) {
            PaymentDisplayMethod.CASH -> R.string.ui_cash
            PaymentDisplayMethod.WALLET -> R.string.ui_wallet
            PaymentDisplayMethod.BANK -> R.string.ui_bank_transfer
            PaymentDisplayMethod.ONLINE -> R.string.ui_online
        }
    )

fun Context.localizedAnomalyReason(raw: String?): String {
    // A null reason is handled as an empty string, which falls through to the generic text.
    val reason = raw.orEmpty()
    // The whole string must match, including the final period. For example, "Variation
    // inhabituelle de 12 places en 5 min." yields ui_anomaly_delta with 12 and 5 as integers.
    val match = Regex("""Variation inhabituelle de (\d+) places en (\d+) min\.""")
        .matchEntire(reason)
    if (match != null) {
        return localizedString(
            R.string.ui_anomaly_delta,
            match.groupValues[1].toInt(),
            match.groupValues[2].toInt()
        )
    }
    // These French messages are compared after normalization, so the accents in the server text do
    // not matter.
    return localizedString(
        when (normalizedLabel(reason)) {
            "l'heure de mise a jour est situee dans le futur." ->
                R.string.ui_anomaly_future
            "le nombre de places recu est incoherent avec la capacite." ->
                R.string.ui_anomaly_capacity
            else -> R.string.ui_anomaly_change
        }
    )
}

// Maps a server error code or known message to a localized text, or null if unknown.
fun Context.localizedApiError(raw: String?): String? {
    // Codes are compared trimmed and uppercased. A null or unknown code falls to the
    // French-message check, and if nothing matches, the function returns null before any lookup so
    // the caller can keep its own text.
    val id = when (raw?.trim()?.uppercase()) {
        "UNAUTHENTICATED" -> R.string.arrival_session_expired
        "INVALID_RESET", "INVALID_REGISTRATION" -> R.string.ui_form_invalid
        "INVALID_CODE" -> R.string.ui_code_invalid
        "INVALID_PHONE" -> R.string.ui_phone_morocco
        "INVALID_ID_CARD" -> R.string.ui_invalid_identity
        "INVALID_PARKING" -> R.string.ui_parking_capacity_invalid
        "INVALID_CAPACITY" -> R.string.ui_parking_capacity_invalid
        "INVALID_PHOTOS", "INVALID_PHOTO" -> R.string.ui_photo_invalid
        "ACCOUNT_IDENTITY_EXISTS" -> R.string.ui_account_duplicate
        "PARKING_CLOSED_AT_TIME" -> R.string.ui_parking_closed_booking
        "INSUFFICIENT_WALLET_BALANCE" ->
            R.string.ui_insufficient_balance_to_make_this_reservation
        "PARKING_UNAVAILABLE", "PARKING_FULL" -> R.string.ui_parking_full_booking
        "PARKING_HAS_BOOKINGS" -> R.string.ui_parking_bookings_pending
        "CAPACITY_MISMATCH" -> R.string.ui_parking_capacity_invalid
        "RESEND_COOLDOWN", "TOO_MANY_REQUESTS" -> R.string.ui_too_many_attempts
        "ID_CARD_REQUIRED" -> R.string.ui_identity_required
        "ID_CARD_TOO_LARGE" -> R.string.ui_identity_too_large
        "PHOTO_TOO_LARGE" -> R.string.ui_photo_too_large
        "SMTP_NOT_CONFIGURED", "SMTP_SEND_FAILED", "SERVICE_UNAVAILABLE" ->
            R.string.ui_service_unavailable
        else -> when (normalizedLabel(raw.orEmpty())) {
            "code invalide ou expire" -> R.string.ui_code_invalid
            "terminez les reservations en cours avant de modifier le parking." ->
                R.string.ui_parking_bookings_pending
            else -> return null
        }
    }
    return localizedString(id)
}

@JvmName("localizedApiErrorOf") fun localizedApiError(context: Context, raw: String?): String? = context.localizedApiError(raw)

/**
 * Accepts a number with an optional decimal part and an optional hour unit. For example, "2,5
 * heures" passes "2,5" to ui_hours_value as a string, keeping the separator as written. Text that
 * does not match is returned trimmed, with its digits folded.
 */
fun Context.localizedHoursValue(raw: String): String {
    val value = westernDigits(raw).trim()
    val number = Regex(
        """^([0-9]+(?:[.,][0-9]+)?)\s*(?:h|heures?|hours?)?$""",
        RegexOption.IGNORE_CASE
    ).matchEntire(value)?.groupValues?.get(1)
    return number?.let { localizedString(R.string.ui_hours_value, it) } ?: value
}

/**
 * "150 MAD" or "150dh" passes "150" to ui_amount_dh. Text that does not match is returned trimmed,
 * with its digits folded.
 */
fun Context.localizedAmountValue(raw: String): String {
    val value = westernDigits(raw).trim()
    val number = Regex(
        """^([0-9]+(?:[.,][0-9]+)?)\s*(?:DH|MAD)?$""",
        RegexOption.IGNORE_CASE
    ).matchEntire(value)?.groupValues?.get(1)
    return number?.let { localizedString(R.string.ui_amount_dh, it) } ?: value
}

/**
 * Both parts are optional and may also use Arabic unit words. "2h 30min" becomes hours 2 and
 * minutes 30, and "45 minutes" becomes minutes 45. An empty string also matches.
 */
fun Context.localizedDurationValue(raw: String): String {
    val value = westernDigits(raw).trim()
    val match = Regex(
        """^(?:(\d+)\s*(?:h|hours?|ساعات?)\s*)?(?:(\d+)\s*(?:min|minutes?|دقائق))?$""",
        RegexOption.IGNORE_CASE
    ).matchEntire(value) ?: return value
    // A part that is absent gives an empty group, which counts as 0.
    val hours = match.groupValues[1].toIntOrNull() ?: 0
    val minutes = match.groupValues[2].toIntOrNull() ?: 0
    // When both parts are 0, as in "0 min" or an empty input, the folded and trimmed text is
    // returned unchanged.
    return when {
        hours > 0 && minutes > 0 ->
            localizedString(R.string.departure_duration_hours_minutes, hours, minutes)
        hours > 0 -> localizedString(R.string.departure_duration_hours, hours)
        minutes > 0 -> localizedString(R.string.departure_duration_minutes, minutes)
        else -> value
    }
}

// Parses dates previously rendered as "dd/MM/yyyy [à|at|عند] HH:mm [GMT]".
fun legacyDisplayDate(raw: String): Date? {
    // Only the connector word and the GMT suffix are optional. Day, month and hour each need
    // exactly two digits.
    val match = Regex("""^(\d{2}/\d{2}/\d{4})\s+(?:(?:à|at|عند)\s+)?(\d{2}:\d{2})(?:\s+GMT)?$""")
        .matchEntire(westernDigits(raw).trim()) ?: return null
    // Non-lenient parsing rejects out-of-range fields such as month 13, and any parse failure
    // becomes null instead of an exception.
    return runCatching {
        SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.FRANCE).apply {
            isLenient = false
            timeZone = TimeZone.getTimeZone("GMT")
        }.parse("${match.groupValues[1]} ${match.groupValues[2]}")
    }.getOrNull()
}

// Recovers the format arguments of a text built from a template with %N$d / %N$s placeholders.
fun legacyTemplateArguments(template: String, text: String): Array<Any?>? {
    // Only the %N$d and %N$s forms count as placeholders. Any other percent sequence is matched as
    // literal text.
    val placeholders = Regex("""%(\d+)\$([ds])""").findAll(template).toList()
    // Without placeholders, the text must equal the template exactly.
    if (placeholders.isEmpty()) return if (template == text) emptyArray() else null
    // Builds a pattern in which each literal segment is escaped and each placeholder becomes a
    // lazy capture group, in template order. For example, "%1$s paid %2$d DH" turns into group, "
    // paid ", group, " DH".
    val pattern = buildString {
        var cursor = 0
        placeholders.forEach { placeholder ->
            append(Regex.escape(template.substring(cursor, placeholder.range.first)))
            append("(.*?)")
            cursor = placeholder.range.last + 1
        }
        append(Regex.escape(template.substring(cursor)))
    }
    val match = Regex(pattern, RegexOption.DOT_MATCHES_ALL).matchEntire(text)
        ?: return null
    // The array is sized by the largest placeholder number, so a template using only %2$s gives
    // two slots, and slot 0 stays "".
    val arity = placeholders.maxOf { it.groupValues[1].toInt() }
    val arguments = Array<Any?>(arity) { "" }
    placeholders.forEachIndexed { index, placeholder ->
        val value = match.groupValues[index + 1]
        // Groups are read in order of appearance, but each value goes into the slot named by its
        // placeholder number. If a number repeats, the later occurrence overwrites the earlier
        // one.
        arguments[placeholder.groupValues[1].toInt() - 1] =
            if (placeholder.groupValues[2] == "d") {
                // A %d value that is not a whole number after digit folding makes the whole result
                // null.
                westernDigits(value).toLongOrNull() ?: return null
            } else {
                value
            }
    }
    return arguments
}
