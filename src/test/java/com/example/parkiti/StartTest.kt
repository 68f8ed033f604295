/*
 * Checks the first panel MainActivity shows. With no stored session it is the sign-in panel, with
 * Parky's welcome line and the driver panel hidden. With a stored guardian session from
 * startSignedIn, the guardian space opens directly.
 */
package com.example.parkiti

import android.view.View
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test
    fun opensOnTheSignInPanelWithParkysWelcome() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.loginPanel).visibility)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.panelDriver).visibility)
        assertEquals(
            activity.getString(R.string.parky_mood_welcome),
            activity.findViewById<TextView>(R.id.textAuthParkyMessage).text.toString()
        )
    }

    @Test
    fun aStoredSessionOpensItsSpaceDirectly() {
        // Answers every resource with an empty list, so the guardian space loads without any
        // parkings.
        TestApi.serve { json(200, """{"success":true,"data":[]}""") }
        val activity = startSignedIn("guardian").get()

        assertEquals(View.GONE, activity.findViewById<View>(R.id.loginPanel).visibility)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.panelGuardian).visibility)
    }
}
