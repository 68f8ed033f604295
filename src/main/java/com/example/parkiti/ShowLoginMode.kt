/*
 * Switches the auth screen into login mode when invoked as a callback. It sets the shared login
 * flag, resets the driver tab to parkings, and then calls helpers on MainActivity itself to
 * restyle the role cards, the auth form and the driver tabs. After that it enables the auth
 * controls and hides the driver, guardian, reservations and charging panels and the driver tab
 * bar. The login flag and the selected role id are Ref holders passed in by the creator, so
 * changes made here are visible wherever those same holders are read.
 */
package com.example.parkiti

import android.view.View
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import com.example.parkiti.MainActivity.DriverTab
import com.google.android.material.button.MaterialButton
import com.google.android.material.card.MaterialCardView
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import kotlin.jvm.internal.Ref

/**
 * Implements () -> Unit so an instance can be passed wherever a no-argument callback is expected,
 * and it holds each view it changes.
 */
internal class ShowLoginMode(
    private val loginMode: Ref.BooleanRef,
    private val activity: MainActivity,
    private val loginButton: MaterialButton,
    private val driverRoleCard: MaterialCardView,
    private val guardianRoleCard: MaterialCardView,
    private val switchToLoginText: TextView,
    private val guardianPanel: View,
    private val driverReservationsPanel: View,
    private val chargingPanel: View,
    private val driverTabs: View,
    private val selectedRoleId: Ref.IntRef,
    private val driverRoleTitle: TextView,
    private val guardianRoleTitle: TextView,
    private val authTitle: TextView,
    private val authSubtitle: TextView,
    private val authLogo: View,
    private val roleSelection: View,
    private val fullNameLabel: TextView,
    private val fullNameInputLayout: TextInputLayout,
    private val driverRoleSubtitle: TextView,
    private val guardianRoleSubtitle: TextView,
    private val emailLabel: TextView,
    private val phoneLabel: TextView,
    private val passwordLabel: TextView,
    private val phoneInputLayout: TextInputLayout,
    private val emailInput: TextInputEditText,
    private val forgotPasswordText: TextView,
    private val emailInputLayout: TextInputLayout,
    private val passwordInputLayout: TextInputLayout,
    private val authScroll: ScrollView,
    private val authForm: LinearLayout,
    private val fullNameInput: TextInputEditText,
    private val phoneInput: TextInputEditText,
    private val passwordInput: TextInputEditText,
    private val authSwitchRow: View,
    private val driverPlacesTab: MaterialButton,
    private val driverChargingTab: MaterialButton,
    private val driverReservationsTab: MaterialButton,
    private val driverSearchTitle: TextView
) : () -> Unit {
    override fun invoke() {
        // Set before the helpers below run, since updateAuthMode is passed this same flag and so
        // sees it as true.
        loginMode.element = true
        // Reset before updateDriverTabStyle runs, because that helper receives the activity and
        // can read this value.
        activity.activeDriverTab = DriverTab.PARKINGS
        // Passes R.id.cardDriverMode together with selectedRoleId, so the role cards are restyled
        // around the driver card.
        MainActivity.updateRoleCards(
            selectedRoleId,
            driverRoleCard,
            activity,
            driverRoleTitle,
            guardianRoleCard,
            guardianRoleTitle,
            R.id.cardDriverMode
        )
        // Receives the now-true loginMode flag and every auth view, including the scroll
        // container, the form and the inputs.
        MainActivity.updateAuthMode(
            loginMode,
            authTitle,
            activity,
            authSubtitle,
            authLogo,
            roleSelection,
            fullNameLabel,
            fullNameInputLayout,
            driverRoleTitle,
            driverRoleSubtitle,
            guardianRoleTitle,
            guardianRoleSubtitle,
            emailLabel,
            phoneLabel,
            passwordLabel,
            phoneInputLayout,
            emailInput,
            forgotPasswordText,
            loginButton,
            switchToLoginText,
            emailInputLayout,
            passwordInputLayout,
            authScroll,
            authForm,
            fullNameInput,
            phoneInput,
            passwordInput,
            authSwitchRow
        )
        // Restyles the places, charging and reservations tabs and the search title after
        // activeDriverTab was reset above.
        MainActivity.updateDriverTabStyle(
            driverPlacesTab,
            driverChargingTab,
            driverReservationsTab,
            driverSearchTitle,
            activity
        )
        // Enables these controls unconditionally so the form is usable whatever state they were
        // left in before.
        loginButton.isEnabled = true
        driverRoleCard.isEnabled = true
        guardianRoleCard.isEnabled = true
        switchToLoginText.isEnabled = true
        // panelDriver is looked up by id at call time rather than held as a field; with the lines
        // below, no role panel or driver tab bar stays visible, and GONE also removes each from
        // layout.
        activity.findViewById<View>(R.id.panelDriver).visibility = View.GONE
        guardianPanel.visibility = View.GONE
        driverReservationsPanel.visibility = View.GONE
        chargingPanel.visibility = View.GONE
        driverTabs.visibility = View.GONE
    }
}
