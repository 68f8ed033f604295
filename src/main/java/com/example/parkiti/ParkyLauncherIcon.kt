/*
 * Switches the app's launcher icon among activity aliases, one per ParkyMood. remember only
 * records the desired mood in the parky_mood preferences. applyPending later reads it on a single
 * background thread, works out which aliases are currently enabled, and applies the (mood,
 * enabled) pairs returned by parkyLauncherChanges. The two calls share state only through that
 * preference, so the launcher does not change until applyPending runs.
 */
package com.example.parkiti

import android.content.ComponentName
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.util.Log
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

object ParkyLauncherIcon {
    /**
     * One daemon thread serializes icon updates so two applyPending calls never toggle components
     * at once, and it does not keep the process alive.
     */
    private val worker: ExecutorService = Executors.newSingleThreadExecutor { task ->
        Thread(task, "ParkyLauncherIcon").apply { isDaemon = true }
    }

    fun remember(context: Context, mood: ParkyMood) {
        val preferences = context.getSharedPreferences("parky_mood", Context.MODE_PRIVATE)
        // Writing only when the stored name differs avoids a redundant preference commit.
        if (preferences.getString("launcher_mood", null) != mood.name) {
            preferences.edit().putString("launcher_mood", mood.name).apply()
        }
    }

    fun applyPending(context: Context) {
        // The application context lets the queued task outlive the caller's activity without
        // holding a reference to it.
        val app = context.applicationContext
        worker.execute {
            runCatching {
                val preferences = app.getSharedPreferences("parky_mood", Context.MODE_PRIVATE)
                // A missing or unrecognized stored name falls back to WELCOME.
                val desired = ParkyMood.entries.firstOrNull {
                    it.name == preferences.getString("launcher_mood", null)
                } ?: ParkyMood.WELCOME

                val manager = app.packageManager
                // A component in its default state counts as enabled only for the welcome alias.
                val current = ParkyMood.entries.filterTo(mutableSetOf()) { mood ->
                    when (manager.getComponentEnabledSetting(launcherComponent(app, mood))) {
                        PackageManager.COMPONENT_ENABLED_STATE_DEFAULT -> mood == ParkyMood.WELCOME
                        PackageManager.COMPONENT_ENABLED_STATE_ENABLED -> true
                        else -> false
                    }
                }
                val changes = parkyLauncherChanges(current, desired)
                if (changes.isEmpty()) return@runCatching
                // Android 13 and later apply all changes in one batched call, while older versions
                // set each component separately. DONT_KILL_APP keeps the running process alive.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    manager.setComponentEnabledSettings(changes.map { (mood, enabled) ->
                        PackageManager.ComponentEnabledSetting(
                            launcherComponent(app, mood),
                            if (enabled) PackageManager.COMPONENT_ENABLED_STATE_ENABLED
                            else PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                            PackageManager.DONT_KILL_APP
                        )
                    })
                } else {
                    changes.forEach { (mood, enabled) ->
                        manager.setComponentEnabledSetting(
                            launcherComponent(app, mood),
                            if (enabled) PackageManager.COMPONENT_ENABLED_STATE_ENABLED
                            else PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                            PackageManager.DONT_KILL_APP
                        )
                    }
                }
            }.onFailure { Log.w("Parky", "Unable to update launcher expression", it) }
        }
    }

    /**
     * For package name p and BOOKED, this yields the class name p.ParkyBookedLauncher.
     */
    private fun launcherComponent(app: Context, mood: ParkyMood) = ComponentName(
        app.packageName,
        "${app.packageName}.${mood.launcherAlias}"
    )
}
