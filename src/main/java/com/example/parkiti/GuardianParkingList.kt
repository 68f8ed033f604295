/*
 * Builds the guardian's parking list in code, with no adapter. Each call clears the container and
 * adds a card per parking showing the name, the address when present, available over total spaces,
 * a pending label and an edit link. The selected parking is marked only by border colour, read
 * when the card is built, so a selection change shows only after this runs again.
 */
package com.example.parkiti

import android.graphics.Typeface
import android.widget.LinearLayout
import android.widget.TextView
import com.example.parkiti.MainActivity.ParkingPlace
import com.google.android.material.card.MaterialCardView

/**
 * One card per parking: tapping it selects the parking, its edit action opens the parking form.
 */
fun MainActivity.renderGuardianParkingList(container: LinearLayout, parkings: List<ParkingPlace>) {
    // The container is cleared first, so repeated calls replace the cards instead of appending
    // duplicates.
    container.removeAllViews()
    // One selection handler is created per render and shared by every card.
    val select = SelectGuardianParking(selectGuardianParking)
    // This is 12dp in pixels: at density 2.0 it is 24, giving a 12px top margin and edit padding
    // and a 4px border.
    val gap = (12 * resources.displayMetrics.density).toInt()
    // A local helper for one text line; bold keeps the view's current typeface family.
    fun line(value: String, color: Int, bold: Boolean = false) = TextView(this).apply {
        text = value
        setTextColor(getColor(color))
        if (bold) setTypeface(typeface, Typeface.BOLD)
    }
    parkings.forEach { parking ->
        val body = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(gap, gap, gap, gap)
            addView(line(parking.name, R.color.parkiti_text, bold = true))
            if (parking.address.isNotBlank()) addView(line(parking.address, R.color.parkiti_text_muted))
            addView(
                line(
                    localizedString(
                        R.string.ui_spaces_count,
                        currentAvailableSpaces(parking)?.toString() ?: "—",
                        parking.capacity ?: "—"
                    ),
                    R.color.parkiti_text
                )
            )
            if (parking.isPending) addView(line(localizedString(R.string.ui_status_pending), R.color.parkiti_primary_dark))
            addView(line(localizedString(R.string.ui_edit), R.color.parkiti_primary, bold = true).apply {
                setPadding(0, gap / 2, 0, 0)
                // The edit line has its own click listener, so a tap on it opens the form instead
                // of selecting the card.
                setOnClickListener { openParkingEditForm(parking) }
            })
        }
        container.addView(MaterialCardView(this).apply {
            layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
                .apply { topMargin = gap / 2 }
            strokeWidth = gap / 6
            // The border colour is fixed when the card is built, so the highlight follows the
            // selection only after the list is re-rendered.
            strokeColor = getColor(
                if (parking.id == selectedGuardianParkingId.element) R.color.parkiti_primary else R.color.parkiti_line
            )
            addView(body)
            setOnClickListener { select(parking) }
        })
    }
}
