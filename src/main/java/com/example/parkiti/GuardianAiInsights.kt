/*
 * Keeps AI insights per parking in parkingAiInsights and turns one of them into multi-line text
 * for the guardian view. A parking shows only the collecting line until refreshParkingIntelligence
 * has produced an insight for it.
 */
package com.example.parkiti

import com.example.parkiti.ai.DataFreshness
import com.example.parkiti.ai.ParkingPrediction
import com.example.parkiti.ai.SaturationRisk

fun MainActivity.refreshParkingIntelligence(parkings: List<MainActivity.ParkingPlace>) {
    // putAll adds or overwrites entries by parking id. Insights for parkings missing from this
    // list are left in place.
    parkingAiInsights.putAll(updatedParkingInsights(parkings, this, System.currentTimeMillis()))
}

fun MainActivity.formatGuardianAiInsights(parking: MainActivity.ParkingPlace): CharSequence {
    val title = localizedString(R.string.ui_ai_title)
    // Shown until the first refresh for this parking has produced an insight.
    val insight = parkingAiInsights[parking.id]
        ?: return "$title\n${localizedString(R.string.ui_ai_collecting)}"
    // The lines come in this order: title, current availability, freshness, prediction and then
    // one line per anomaly, all joined with newlines.
    return buildList {
        add(title)
        // Availability reads "available/total", or only "available" when the total is unknown; for
        // example, 12 and 40 give "12/40". An unknown available count shows the unknown text even
        // when the total is known.
        add(
            insight.currentAvailableSpaces?.let { available ->
                localizedString(
                    R.string.ui_ai_current,
                    listOfNotNull(available, insight.totalSpaces).joinToString("/")
                )
            } ?: localizedString(R.string.ui_ai_availability_unknown)
        )
        add(
            localizedString(
                when (insight.quality.freshness) {
                    DataFreshness.FRESH -> R.string.ui_ai_fresh
                    DataFreshness.STALE -> R.string.ui_ai_stale
                    DataFreshness.UNKNOWN -> R.string.ui_ai_unknown_freshness
                }
            )
        )
        // A Collecting prediction shows its sample progress, such as 3 of 10 needed. A Forecast
        // shows the expected spaces after horizonMinutes, followed by a saturation risk line.
        when (val prediction = insight.prediction) {
            is ParkingPrediction.Collecting -> add(
                localizedString(R.string.ui_ai_collecting_count, prediction.samples, prediction.needed)
            )
            is ParkingPrediction.Forecast -> {
                add(
                    localizedString(
                        R.string.ui_ai_forecast,
                        prediction.horizonMinutes,
                        prediction.availableSpaces
                    )
                )
                val risk = when (prediction.risk) {
                    SaturationRisk.LOW -> R.string.ui_risk_low
                    SaturationRisk.MEDIUM -> R.string.ui_risk_medium
                    SaturationRisk.HIGH -> R.string.ui_risk_high
                }
                add(localizedString(R.string.ui_ai_saturation, localizedString(risk)))
            }
        }
        insight.quality.anomalies.forEach {
            add(localizedString(R.string.ui_ai_anomaly, localizedAnomalyReason(it)))
        }
    }.joinToString("\n")
}
