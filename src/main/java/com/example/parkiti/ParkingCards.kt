/*
 * Builds the driver's parking list. loadDriverParkings fetches the server parkings and the
 * recommendation, and reads the localized public parkings off the main thread. It drops the result
 * if the session changed meanwhile, merges everything into allParkings and calls renderParkings.
 * renderParkings recomputes distances from the last known location, filters by the search text and
 * activeFilter, sorts, and rebuilds the container with driverCard. The location and distance
 * helpers feed both steps: distance is -1 when unknown.
 */
package com.example.parkiti

import android.content.pm.PackageManager
import android.graphics.Typeface
import android.location.Location
import android.location.LocationManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import com.example.parkiti.MainActivity.ParkingFilter
import com.example.parkiti.MainActivity.ParkingPlace
import com.google.android.material.card.MaterialCardView
import com.google.android.material.chip.Chip
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Loads the server's parkings and recommendation, merges them with the saved and public ones into
 * allParkings and draws them.
 */
internal fun MainActivity.loadDriverParkings() {
    val token = currentApiToken()
    val revision = accountSessionState.revision
    // This loading title stays until renderParkings overwrites it with the result count.
    findViewById<TextView>(R.id.textParkingResultsTitle).text = localizedString(R.string.parking_loading_results)
    lifecycleScope.launch {
        // The failure is kept rather than thrown, and is only inspected after the session check.
        val apiResult = runCatching { fetchApiParkings() }
        val here = lastKnownLocation()
        // A failed recommendation request yields null, which later clears recommendedId instead of
        // aborting the load.
        val recommendations = runCatching {
            withContext(Dispatchers.IO) {
                ParkitiApiClient.service.getParkingRecommendations(here?.latitude, here?.longitude)
            }
        }.getOrNull()
        // The ref itself, not its element, is what mergeSavedApiAndPublic receives.
        val publicParkings = Ref.ObjectRef<List<ParkingPlace>>()
        publicParkings.element = withContext(Dispatchers.IO) { loadLocalizedParkings() }
        if (!isCurrentSession(token, revision)) return@launch
        apiResult.exceptionOrNull()?.let {
            // A 401 sends the user to login and skips rendering. Any other failure only changes
            // Parky's mood, and the list still renders from saved and public parkings.
            if (isUnauthorized(it)) return@launch showLoginAfterSessionInvalid(localizedString(R.string.arrival_session_expired))
            updateParkyMood(ParkyMessage.CONNECTION_ISSUE)
        }
        // Only the first recommendation counts. Its parking_id gets the api- prefix so it compares
        // equal to server parking ids, the same prefix bookable checks.
        driverState.recommendedId = recommendations?.data?.firstOrNull()?.get("parking_id")
            ?.let(::apiScalarText)?.let { "api-$it" }
        // A failed API fetch contributes an empty list here.
        allParkings = mergeSavedApiAndPublic(loadSavedParkings(), apiResult.getOrDefault(emptyList()), publicParkings)
        renderParkings()
    }
}

fun MainActivity.renderParkings() {
    // Keeps each chip's checked state in step with activeFilter on every redraw.
    filterChips.forEach { (id, filter) -> findViewById<Chip>(id).isChecked = filter == activeFilter }
    val here = lastKnownLocation()
    val query = findViewById<EditText>(R.id.editParkingSearch).text.toString().trim()
    // The lookup runs on the unfiltered list, so a recommended parking hidden by the search or
    // filter simply gets no label.
    val recommended = allParkings.find { it.id == driverState.recommendedId }
    val byDistance = ParkingDistanceComparator()
    // Copies carry the fresh distance; allParkings keeps its stored values. An empty query matches
    // everything, since contains("") is true.
    val parkings = allParkings
        .map { it.copy(distanceMeters = distanceFrom(here, it.latitude, it.longitude, it.coordinatesKnown)) }
        .filter { it.name.contains(query, true) || it.address.contains(query, true) }
        .filter {
            when (activeFilter) {
                // These two filters keep every parking and only change the order.
                ParkingFilter.NEAREST, ParkingFilter.CHEAPEST -> true
                // An unknown opening state (null) is kept, not hidden.
                ParkingFilter.OPEN_NOW -> it.openNow != false
                ParkingFilter.PAYMENT -> it.bookable
                ParkingFilter.PUBLIC -> it.isPublic
            }
        }
        .sortedWith(
            if (activeFilter == ParkingFilter.CHEAPEST) {
                // Unknown prices sort last and free ones (0.0) first; equal prices fall back to
                // distance.
                compareBy<ParkingPlace, Double?>(nullsLast()) { it.pricePerHour }.then(byDistance)
            } else {
                // The recommended parking leads; the rest, and ties, follow distance order.
                RecommendedFirstComparator(recommended).then(byDistance)
            }
        )
    val container = findViewById<LinearLayout>(R.id.parkingListContainer)
    // The container is cleared first so repeated renders do not duplicate cards.
    container.removeAllViews()
    parkings.forEach { parking ->
        val details = listOfNotNull(
            parking.availableSpaces?.let { localizedString(R.string.ui_spaces_available, it) },
            parking.pricePerHour?.let {
                // A fee of "no" maps to 0.0 and shows the free label instead of a rate.
                if (it == 0.0) localizedString(R.string.ui_free) else localizedString(R.string.ui_rate, apiScalarText(it))
            },
            distanceText(parking.distanceMeters)
        ).joinToString(" · ")
        val lines = listOfNotNull(
            parking.name,
            localizedString(R.string.parking_recommended_label).takeIf { parking.id == recommended?.id },
            parking.address.takeIf(String::isNotBlank),
            details
        )
        // An out-of-range mainPhotoIndex falls back to the first photo; with no photos the card
        // has no image.
        val photo = parking.photos.getOrNull(parking.mainPhotoIndex) ?: parking.photos.firstOrNull()
        // Only bookable (api-) parkings get a click action that opens booking.
        driverCard(container, lines, photo, if (parking.bookable) ({ openBooking(parking) }) else null)
    }
    findViewById<TextView>(R.id.textParkingResultsTitle).text =
        localizedQuantityString(R.plurals.parking_results_found, parkings.size, parkings.size)
    findViewById<TextView>(R.id.textParkingResultsMessage).text =
        if (parkings.isEmpty()) localizedString(R.string.parking_search_no_results) else ""
    updateParkyMood(if (parkings.isEmpty()) ParkyMessage.NO_RESULTS else ParkyMessage.RESULTS_READY)
}

/** Only the server's parkings take bookings. */
internal val ParkingPlace.bookable: Boolean get() = id.startsWith("api-")

/** DH per hour: 0 for a free parking, null when unknown. */
internal val ParkingPlace.pricePerHour: Double? get() = if (fee == "no") 0.0 else fee?.toDoubleOrNull()

/**
 * Any one granted permission from locationPermissions is enough.
 */
internal fun MainActivity.hasLocationPermission(): Boolean =
    locationPermissions.any { checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED }

/**
 * Returns the cached fix, GPS before network; a provider that throws or has no fix is skipped,
 * giving null when neither yields one.
 */
internal fun MainActivity.lastKnownLocation(): Location? {
    if (!hasLocationPermission()) return null
    val manager = getSystemService(LocationManager::class.java) ?: return null
    return listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)
        .firstNotNullOfOrNull { runCatching { manager.getLastKnownLocation(it) }.getOrNull() }
}

/**
 * distanceBetween writes the metres into the first slot of the array.
 */
internal fun metersBetween(latitude: Double, longitude: Double, otherLatitude: Double, otherLongitude: Double): Double =
    FloatArray(1).also { Location.distanceBetween(latitude, longitude, otherLatitude, otherLongitude, it) }[0].toDouble()

/** Meters from the device, negative when either end is unknown. */
internal fun distanceFrom(here: Location?, latitude: Double?, longitude: Double?, known: Boolean = true): Double =
    if (here == null || latitude == null || longitude == null || !known) -1.0
    else metersBetween(here.latitude, here.longitude, latitude, longitude)

/**
 * For example, 850.7 m shows as 850 m through toInt, and 2500 m is passed as 2.5 to the km format.
 */
internal fun MainActivity.distanceText(meters: Double): String = when {
    meters < 0 -> localizedString(R.string.ui_distance_unavailable)
    meters < 1000 -> localizedString(R.string.ui_distance_m, meters.toInt())
    else -> localizedString(R.string.ui_distance_km, meters / 1000)
}

/**
 * A card of text lines, the first in bold, under an optional photo.
 */
internal fun MainActivity.driverCard(
    container: LinearLayout,
    lines: List<String>,
    photo: String? = null,
    onClick: (() -> Unit)? = null
) {
    // One unit is 8 dp in pixels. At density 2.0 it is 16 px, so the photo is 240 px (120 dp)
    // tall.
    val unit = resources.displayMetrics.density * 8
    val body = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL
        setPadding(unit.toInt(), unit.toInt(), unit.toInt(), unit.toInt())
    }
    photo?.let {
        val image = ImageView(this).apply {
            layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (unit * 15).toInt())
            scaleType = ImageView.ScaleType.CENTER_CROP
        }
        body.addView(image)
        // The image view is added empty; showParkingPhoto fills it, possibly later.
        showParkingPhoto(image, it)
    }
    lines.forEachIndexed { index, line ->
        body.addView(TextView(this).apply {
            text = line
            // The first line uses the main text colour and bold; later lines are muted.
            setTextColor(getColor(if (index == 0) R.color.parkiti_text else R.color.parkiti_text_muted))
            if (index == 0) setTypeface(typeface, Typeface.BOLD)
        })
    }
    container.addView(MaterialCardView(this).apply {
        layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
            .apply { bottomMargin = unit.toInt() }
        addView(body)
        // Without an action the card gets no click listener at all.
        onClick?.let { action -> setOnClickListener { action() } }
    })
}
