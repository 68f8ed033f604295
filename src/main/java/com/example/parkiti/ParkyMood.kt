/*
 * Each mood names a launcher alias, and ParkyLauncherIcon prefixes it with the package name to
 * build the component.
 */
package com.example.parkiti

enum class ParkyMood(val launcherAlias: String) {
    WELCOME("ParkyWelcomeLauncher"),
    SEARCHING("ParkySearchingLauncher"),
    BOOKED("ParkyBookedLauncher"),
    PARKED("ParkyParkedLauncher"),
    WORRIED("ParkyWorriedLauncher"),
    THANKFUL("ParkyThankfulLauncher")
}
