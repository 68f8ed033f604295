/*
 * Refreshes the AI insights text from the parking that is selected at call time. With no
 * selection, the text keeps its previous content.
 */
package com.example.parkiti

import android.widget.TextView
import kotlin.jvm.internal.Ref

internal class ShowGuardianAiInsights(private val selectedGuardianParking: Ref.ObjectRef<MainActivity.ParkingPlace?>, private val guardianAiInsightsText: TextView, private val mainActivity: MainActivity) : Function0<Unit> {
    override fun invoke() { selectedGuardianParking.element?.let { guardianAiInsightsText.text = mainActivity.formatGuardianAiInsights(it) } }
}
