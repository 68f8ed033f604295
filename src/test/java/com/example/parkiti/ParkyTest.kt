/*
 * Checks the Parky line in MainActivity. A rejected sign-in moves it from authenticating to action
 * failed. Stopping the activity then enables the launcher alias of the worried mood and disables
 * the welcome one. Reservations given with a fixed now choose the parked, exit-confirmed or
 * overdue line.
 */
package com.example.parkiti

import android.content.ComponentName
import android.content.pm.PackageManager
import android.view.View
import android.widget.EditText
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ParkyTest {
    private fun MainActivity.parkyLine() = findViewById<TextView>(R.id.textAuthParkyMessage).text.toString()

    /**
     * Reads the package manager's enabled state for the alias component named after the mood's
     * launcherAlias.
     */
    private fun MainActivity.aliasState(mood: ParkyMood) =
        packageManager.getComponentEnabledSetting(ComponentName(this, "com.example.parkiti.${mood.launcherAlias}"))

    @Test
    fun aFailedSignInWorriesParkyAndTheLauncherFollowsWhenTheAppStops() {
        TestApi.serve { json(401, """{"error":"INVALID_CREDENTIALS"}""") }
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = controller.get()
        activity.findViewById<EditText>(R.id.editEmail).setText("driver@parkiti.ma")
        activity.findViewById<EditText>(R.id.editPassword).setText("wrong")

        // The authenticating line is set synchronously on click, before the 401 answer is handled.
        activity.findViewById<View>(R.id.buttonLoginPhone).performClick()
        assertEquals(activity.getString(R.string.parky_mood_authenticating), activity.parkyLine())
        waitUntil { activity.parkyLine() == activity.getString(R.string.parky_mood_action_failed) }

        // The alias switch is checked only after stop, and it may land later, hence the wait.
        controller.pause().stop()
        waitUntil { activity.aliasState(ParkyMood.WORRIED) == PackageManager.COMPONENT_ENABLED_STATE_ENABLED }
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, activity.aliasState(ParkyMood.WELCOME))
    }

    @Test
    fun reservationsDecideParkysLine() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        activity.enterAuthenticatedSession(R.id.cardDriverMode, "Salma")
        // Parses now with the activity's own GMT format, so it shares a time zone with the
        // reservation times.
        val now = activity.gmtDateFormat("yyyy-MM-dd HH:mm:ss").parse("2026-12-16 12:00:00")!!.time
        fun reservation(status: String, arrival: String) =
            mapOf("id" to 7.0, "status" to status, "arrival_confirmed_at" to arrival, "duration_hours" to 1.0)

        // Arrival at 11:30 plus 1 hour ends at 12:30, after the 12:00 now. So an active
        // reservation gives the parked line.
        activity.updateParkyReservations(listOf(reservation("active", "2026-12-16 11:30:00")), now)
        assertEquals(activity.getString(R.string.parky_mood_parked), activity.parkyLine())
        activity.updateParkyReservations(listOf(reservation("closed", "2026-12-16 11:30:00")), now)
        assertEquals(activity.getString(R.string.parky_mood_exit_confirmed), activity.parkyLine())

        // Arrival at 10:00 plus 1 hour ended at 11:00, an hour before now. The overdue line must
        // survive even a request for the BOOKED mood.
        activity.updateParkyReservations(listOf(reservation("active", "2026-12-16 10:00:00")), now)
        activity.updateParkyMood(ParkyMessage.BOOKED)
        assertEquals(activity.getString(R.string.parky_mood_overdue), activity.parkyLine())
    }
}
