@file:JvmName("ParkyMoodStateKt")

package com.example.parkiti

/**
 * Enables the desired mood only if it is off and disables every other enabled one. The result is
 * empty when the desired mood is the only one enabled.
 */
fun parkyLauncherChanges(enabled: Set<ParkyMood>,
                         desired: ParkyMood): List<Pair<ParkyMood, Boolean>> =
    buildList {
        if (desired !in enabled) add(desired to true)
        enabled.filter { it != desired }.forEach { add(it to false) }
    }
