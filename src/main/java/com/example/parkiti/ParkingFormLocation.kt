/*
 * Lets the parking form take its coordinates from the device. A tap either locates at once or
 * first asks for permission. The first enabled provider then gets one fresh fix. That fix is
 * stored in parkingLatitude, parkingLongitude and parkingLocationDefined, shown on the coordinates
 * view, and passed to onLocation.
 */
package com.example.parkiti

import android.location.LocationManager
import android.view.View
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.core.location.LocationManagerCompat
import java.util.Locale

/**
 * Wires buttonUseCurrentLocation: asks for the location permission when needed, then takes the
 * device's current position as the parking's and hands it to onLocation.
 */
internal fun MainActivity.setupParkingLocationButton(coordinates: TextView, onLocation: (Double, Double) -> Unit) {
    val locate = { locateParking(coordinates, onLocation) }
    // AndroidX requires registerForActivityResult before the activity is started, so this setup
    // has to run while it is being created.
    val askPermission = registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { granted ->
        if (granted.containsValue(true)) {
            locate()
        } else {
            Toast.makeText(this, localizedString(R.string.ui_location_permission_explanation), Toast.LENGTH_LONG).show()
        }
    }
    findViewById<View>(R.id.buttonUseCurrentLocation).setOnClickListener {
        if (hasLocationPermission()) locate() else askPermission.launch(locationPermissions)
    }
}

/**
 * Permission is checked by the button handler before this runs.
 */
@Suppress("MissingPermission")
private fun MainActivity.locateParking(coordinates: TextView, onLocation: (Double, Double) -> Unit) {
    val manager = getSystemService(LocationManager::class.java)
    // GPS is preferred when both providers are enabled; with neither enabled the user sees the
    // unavailable toast.
    val provider = listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)
        .firstOrNull(manager::isProviderEnabled)
    val unavailable = { Toast.makeText(this, localizedString(R.string.ui_gps_unavailable), Toast.LENGTH_SHORT).show() }
    if (provider == null) return unavailable()
    // The callback runs on the main executor, so it may update views directly; no cancellation
    // signal is given.
    LocationManagerCompat.getCurrentLocation(manager, provider, null, ContextCompat.getMainExecutor(this)) { location ->
        if (location == null) return@getCurrentLocation unavailable()
        parkingLatitude = location.latitude
        parkingLongitude = location.longitude
        parkingLocationDefined = true
        coordinates.setTextColor(getColor(R.color.parkiti_success))
        // Locale.US keeps a dot as the decimal separator, with five decimals per coordinate.
        coordinates.text = "GPS : %.5f, %.5f".format(Locale.US, location.latitude, location.longitude)
        onLocation(location.latitude, location.longitude)
    }
}
