/*
 * Starts the app for manual inspection, with no assertions. It builds MainActivity on a fixed
 * 360x640 dp xxhdpi screen with native graphics and optionally signs in. It then prints every
 * visible text and saves a PNG of the window. settle lets background work finish between looper
 * drains, and shownTexts keeps only what is actually on screen.
 */
package com.example.parkiti

import android.graphics.Bitmap
import android.graphics.Rect
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.core.view.drawToBitmap
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The app's start, run on its own: mvn -B -q test -Dtest=StartApp (tools/start does it with the stub
 * API). With -Dparkiti.login=<e-mail or phone> -Dparkiti.password=<password> [-Dparkiti.role=guardian]
 * it signs in first.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
class StartApp {
    @Test
    fun start() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        settle()
        System.getProperty("parkiti.login")?.let { login ->
            if (System.getProperty("parkiti.role") == "guardian") activity.findViewById<View>(R.id.cardGuardianMode).performClick()
            activity.findViewById<EditText>(R.id.editEmail).setText(login)
            // A missing password property signs in with an empty password.
            activity.findViewById<EditText>(R.id.editPassword).setText(System.getProperty("parkiti.password", ""))
            activity.findViewById<View>(R.id.buttonLoginPhone).performClick()
            settle()
        }
        val root = activity.window.decorView
        shownTexts(root).forEach(::println)
        // The default is target/parkiti-start.png. absoluteFile gives a relative path a parent
        // directory to create.
        val png = File(System.getProperty("parkiti.screenshot", "target/parkiti-start.png"))
        png.absoluteFile.parentFile.mkdirs()
        png.outputStream().use { root.drawToBitmap().compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screenshot: ${png.absolutePath}")
    }

    /**
     * Runs 40 rounds of draining the main looper and sleeping 50 ms, about 2 s in all. It waits
     * for no condition.
     */
    private fun settle() = repeat(40) {
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(50)
    }

    private fun shownTexts(view: View): List<String> = when {
        // A view that is not shown, or has no visible area, drops out together with its whole
        // subtree.
        !view.isShown || !view.getGlobalVisibleRect(Rect()) -> emptyList()
        view is ViewGroup -> (0 until view.childCount).flatMap { shownTexts(view.getChildAt(it)) }
        // An empty field reports its hint in brackets, so placeholders stand apart from typed
        // text. With no hint it reports nothing.
        view is EditText && view.text.isEmpty() -> listOfNotNull(view.hint?.let { "[$it]" })
        // Blank texts are dropped.
        view is TextView -> listOf(view.text.toString()).filter { it.isNotBlank() }
        else -> emptyList()
    }
}
