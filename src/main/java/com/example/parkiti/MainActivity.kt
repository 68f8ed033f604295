/*
 * Hosts the single screen used by both roles: sign-in and registration, the driver space, the
 * guardian space, and the small models those spaces pass around. onCreate builds every panel's
 * handlers first, then reopens a stored session or shows the login form, so setupAuth must assign
 * showLoginMode before it is called. State shared between handlers sits in fields, many as Ref
 * holders that closures and helper objects capture, so a later write is seen everywhere. Session
 * values live in one preferences file. accountSessionState is invalidated on each login attempt
 * and on logout, and isCurrentSession checks a request's revision and token against it. The
 * companion holds view helpers and the stored queue of cash amounts.
 */
package com.example.parkiti

import android.content.Context
import android.content.SharedPreferences
import android.content.res.ColorStateList
import android.graphics.Bitmap
import android.os.Build
import android.os.Bundle
import android.text.InputType
import android.util.LruCache
import android.view.HapticFeedbackConstants
import android.view.View
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.annotation.StringRes
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.isVisible
import androidx.lifecycle.lifecycleScope
import com.example.parkiti.ai.ParkingAiInsight
import com.example.parkiti.ai.ParkingDataQualityAnalyzer
import com.example.parkiti.ai.ParkingHistoryStore
import com.example.parkiti.ai.ParkingPredictionService
import com.google.android.material.button.MaterialButton
import com.google.android.material.card.MaterialCardView
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

class MainActivity : AppCompatActivity() {

    /**
     * A parking shown to drivers or run by a guardian. Ids are "api-<n>" for the server's parkings
     * and "osm-<type>-<n>" for public ones; a negative distance means unknown.
     */
    data class ParkingPlace(
        val id: String,
        val name: String,
        val address: String,
        val latitude: Double,
        val longitude: Double,
        val coordinatesKnown: Boolean,
        val capacity: String? = null,
        val availableSpaces: Int? = null,
        val fee: String? = null,
        val hours: String? = null,
        val photos: List<String> = emptyList(),
        val mainPhotoIndex: Int = 0,
        val openNow: Boolean? = null,
        val sourceUpdatedAtMs: Long? = null,
        val isPublic: Boolean = false,
        val isPending: Boolean = false,
        val distanceMeters: Double = -1.0
    )

    /**
     * Pairs a charging station with its distance for one card.
     */
    data class ChargingCardState(val station: ChargingStationRecord, val distanceMeters: Double)

    /**
     * The driver list's sort and filter choices. NEAREST is the starting value of activeFilter.
     */
    enum class ParkingFilter { NEAREST, CHEAPEST, OPEN_NOW, PAYMENT, PUBLIC }

    /**
     * The three driver tabs. updateDriverTabStyle maps each one to a button and a title.
     */
    enum class DriverTab { PARKINGS, CHARGING, RESERVATIONS }

    /**
     * confirmed is true for a first confirmation, false when the ticket was already confirmed and
     * null when the server refused it.
     */
    data class ArrivalConfirmationResult(
        val confirmed: Boolean?,
        @StringRes val errorResId: Int = R.string.arrival_confirmation_failed
    )

    /**
     * confirmed has the meaning it has for arrivals. bookedDurationSeconds is the booked time in
     * seconds.
     */
    data class DepartureConfirmationResult(
        val confirmed: Boolean?,
        @StringRes val errorResId: Int = R.string.departure_confirmation_failed,
        val durationSeconds: Long? = null,
        val bookedDurationSeconds: Long? = null,
        val arrivedAt: String? = null,
        val departedAt: String? = null,
        val overtimeHours: Int = 0,
        val overtimeFeeMinor: Long = 0L,
        val ownerDailyStats: Map<String, Any?>? = null
    )

    /**
     * Its revision is handed to each login and stats request and later compared by
     * isCurrentSession.
     */
    val accountSessionState = AccountSessionState()
    var activeDriverTab = DriverTab.PARKINGS
    var activeFilter = ParkingFilter.NEAREST
    var allParkings: List<ParkingPlace> = emptyList()
    var availablePlaces = 0
    /**
     * Today's GMT date as yyyy-MM-dd, set when the activity is created. The calendar arrows in the
     * guardian space move it by whole days.
     */
    var guardianSelectedDateKey: String = gmtDateFormat("yyyy-MM-dd").format(Date())
    val guardianTicketScanState = GuardianTicketScanState()
    var localizedPublicParkings: List<ParkingPlace>? = null
    val parkingHistoryStore = ParkingHistoryStore()
    val parkingDataQualityAnalyzer = ParkingDataQualityAnalyzer()
    val parkingPredictionService = ParkingPredictionService()
    /**
     * Keyed by string, kept in memory for the life of the activity.
     */
    val parkingAiInsights = mutableMapOf<String, ParkingAiInsight>()
    var parkingLatitude = 0.0
    var parkingLongitude = 0.0
    var parkingLocationDefined = false
    /**
     * Holds at most 32 bitmaps. sizeOf is not overridden, so each entry counts as one whatever its
     * size.
     */
    val parkingPhotoMemoryCache = LruCache<String, Bitmap>(32)
    internal val parkyMoodState = ParkyMoodState()

    // The guardian dashboard's state, shared by the handlers setupGuardianControls builds and by
    // the ticket scans.
    internal val selectedGuardianParkingId = Ref.ObjectRef<String?>()
    /**
     * Replaced with an updated copy by updatePlaces, so readers always get it through the Ref.
     */
    internal val selectedGuardianParking = Ref.ObjectRef<ParkingPlace?>()
    /**
     * Null until setupGuardianControls installs the selection callback.
     */
    internal val selectGuardianParking = Ref.ObjectRef<((ParkingPlace) -> Unit)?>()
    /**
     * Read by updatePlaces as the upper bound for free places.
     */
    internal val guardianCapacity = Ref.IntRef()
    internal val guardianPrice = Ref.IntRef()
    internal val entriesToday = Ref.IntRef()
    internal val exitsToday = Ref.IntRef()
    /**
     * Its value is copied into each stats refresher when the refresher is created, next to the Ref
     * itself.
     */
    internal val confirmedActivityRevision = Ref.LongRef()
    /**
     * The parking|date key whose stats are on screen or being loaded, or null after the selection
     * is cleared.
     */
    internal val guardianStatsDisplayKey = Ref.ObjectRef<String?>()
    internal val guardianStatsRequests = GuardianStatsRequestState()
    internal val guardianStatsJob = Ref.ObjectRef<Job?>()
    /**
     * A mutable set shared by every caller through this one instance.
     */
    internal val manualRevenueRequestsInFlight = mutableSetOf<String>()

    /**
     * Assigned in setupAuth. Using it before that throws UninitializedPropertyAccessException.
     */
    internal lateinit var showLoginMode: () -> Unit

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        // setupAuth runs first because it assigns showLoginMode, which the else branch below
        // calls.
        setupAuth()
        setupDriverSpace()
        setupGuardianControls()
        setupGuardianParkingForm()
        setupGuardianScans()
        // Comes after setupGuardianScans, so the restored scan state finds its views and handlers
        // in place.
        restoreGuardianScan(savedInstanceState)
        val preferences = sessionPreferences()
        val role = preferences.getString("account_role", null)
        // A session is reopened only when a non-blank token and a role are both stored. Any role
        // other than "guardian" opens the driver space.
        if (!preferences.getString("api_token", null).isNullOrBlank() && role != null) {
            enterAuthenticatedSession(
                if (role == "guardian") R.id.cardGuardianMode else R.id.cardDriverMode,
                preferences.getString("account_name", "").orEmpty()
            )
        } else {
            // With no usable session, the login form appears with its initial sign-in layout.
            showLoginMode()
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Pairs with restoreGuardianScan in onCreate.
        saveGuardianScan(outState)
    }

    override fun onStop() {
        super.onStop()
        // The launcher icon changes only here, so mood changes while the screen is in use are
        // gathered and applied once.
        ParkyLauncherIcon.applyPending(this)
    }

    private fun setupAuth() {
        // The form starts in sign-in mode, and the driver role is selected by default.
        val loginMode = Ref.BooleanRef().apply { element = true }
        val selectedRoleId = Ref.IntRef().apply { element = R.id.cardDriverMode }
        val loginPanel = findViewById<View>(R.id.loginPanel)
        val authScroll = findViewById<ScrollView>(R.id.authScroll)
        val authForm = findViewById<LinearLayout>(R.id.authForm)
        val authLogo = findViewById<View>(R.id.imageAuthLogo)
        val authTitle = findViewById<TextView>(R.id.textAuthTitle)
        val authSubtitle = findViewById<TextView>(R.id.textAuthSubtitle)
        val roleSelection = findViewById<View>(R.id.roleSelection)
        val driverRoleCard = findViewById<MaterialCardView>(R.id.cardDriverMode)
        val guardianRoleCard = findViewById<MaterialCardView>(R.id.cardGuardianMode)
        val driverRoleTitle = findViewById<TextView>(R.id.textDriverRoleTitle)
        val driverRoleSubtitle = findViewById<TextView>(R.id.textDriverRoleSubtitle)
        val guardianRoleTitle = findViewById<TextView>(R.id.textGuardianRoleTitle)
        val guardianRoleSubtitle = findViewById<TextView>(R.id.textGuardianRoleSubtitle)
        val fullNameLabel = findViewById<TextView>(R.id.fullNameLabel)
        val fullNameInputLayout = findViewById<TextInputLayout>(R.id.fullNameInputLayout)
        val fullNameInput = findViewById<TextInputEditText>(R.id.editFullName)
        val emailLabel = findViewById<TextView>(R.id.emailLabel)
        val emailInputLayout = findViewById<TextInputLayout>(R.id.emailInputLayout)
        val emailInput = findViewById<TextInputEditText>(R.id.editEmail)
        val phoneLabel = findViewById<TextView>(R.id.phoneLabel)
        val phoneInputLayout = findViewById<TextInputLayout>(R.id.phoneInputLayout)
        val phoneInput = findViewById<TextInputEditText>(R.id.editPhoneNumber)
        val passwordLabel = findViewById<TextView>(R.id.passwordLabel)
        val passwordInputLayout = findViewById<TextInputLayout>(R.id.passwordInputLayout)
        val passwordInput = findViewById<TextInputEditText>(R.id.editPassword)
        val forgotPasswordText = findViewById<TextView>(R.id.textForgotPassword)
        val loginButton = findViewById<MaterialButton>(R.id.buttonLoginPhone)
        val authSwitchRow = findViewById<View>(R.id.authSwitchRow)
        val switchToLoginText = findViewById<TextView>(R.id.textSwitchToLogin)
        // Reapplies the layout for the current value of loginMode. The switch handler calls it
        // after toggling that value.
        val refreshAuthMode = {
            updateAuthMode(
                loginMode, authTitle, this, authSubtitle, authLogo, roleSelection, fullNameLabel,
                fullNameInputLayout, driverRoleTitle, driverRoleSubtitle, guardianRoleTitle,
                guardianRoleSubtitle, emailLabel, phoneLabel, passwordLabel, phoneInputLayout, emailInput,
                forgotPasswordText, loginButton, switchToLoginText, emailInputLayout, passwordInputLayout,
                authScroll, authForm, fullNameInput, phoneInput, passwordInput, authSwitchRow
            )
        }
        // Built once with every auth view. Calling it puts the form and the driver and guardian
        // panels back into the logged-out state.
        val applyLoginMode = ShowLoginMode(
            loginMode, this, loginButton, driverRoleCard, guardianRoleCard, switchToLoginText,
            findViewById(R.id.panelGuardian), findViewById(R.id.driverReservationsPanel),
            findViewById(R.id.panelChargingStations), findViewById(R.id.driverTabs), selectedRoleId,
            driverRoleTitle, guardianRoleTitle, authTitle, authSubtitle, authLogo, roleSelection,
            fullNameLabel, fullNameInputLayout, driverRoleSubtitle, guardianRoleSubtitle, emailLabel,
            phoneLabel, passwordLabel, phoneInputLayout, emailInput, forgotPasswordText, emailInputLayout,
            passwordInputLayout, authScroll, authForm, fullNameInput, phoneInput, passwordInput,
            authSwitchRow, findViewById(R.id.buttonDriverPlacesTab),
            findViewById(R.id.buttonDriverChargingTab), findViewById(R.id.buttonDriverReservationsTab),
            findViewById(R.id.textDriverSearchTitle)
        )
        // Resets Parky's mood each time the form is shown, so a new session starts from the
        // neutral mood.
        showLoginMode = {
            applyLoginMode()
            loginPanel.isVisible = true
            showParky(parkyMoodState.reset())
        }
        val switchMode = View.OnClickListener {
            // The switch text is disabled while a request runs, so taps during a login attempt do
            // not change mode.
            if (switchToLoginText.isEnabled) {
                loginMode.element = !loginMode.element
                refreshAuthMode()
            }
        }
        // The whole row and its text both toggle the mode.
        authSwitchRow.setOnClickListener(switchMode)
        switchToLoginText.setOnClickListener(switchMode)
        listOf(driverRoleCard to R.id.cardDriverMode, guardianRoleCard to R.id.cardGuardianMode)
            .forEach { (card, roleId) ->
                card.setOnClickListener {
                    // Only the selection and the colours change here. The role takes effect when
                    // the button is pressed.
                    updateRoleCards(
                        selectedRoleId, driverRoleCard, this, driverRoleTitle, guardianRoleCard,
                        guardianRoleTitle, roleId
                    )
                }
            }
        forgotPasswordText.setOnClickListener {
            // Pre-fills the dialog with whatever is typed in the identifier field, trimmed.
            showForgotPasswordDialog(emailInput.text?.toString()?.trim().orEmpty())
        }
        loginButton.setOnClickListener {
            // The mode is read once at the press, so toggling during the request cannot change
            // which call is made.
            val requestIsLogin = loginMode.element
            val identifier = emailInput.text?.toString()?.trim().orEmpty()
            // The password is not trimmed, so leading or trailing spaces are sent as typed.
            val password = passwordInput.text?.toString().orEmpty()
            val fullName = fullNameInput.text?.toString()?.trim().orEmpty()
            // Keeps only digits. For example, "06 12-34" becomes "061234".
            val phoneDigits = phoneInput.text?.toString().orEmpty().filter(Char::isDigit)
            val layouts = listOf(fullNameInputLayout, emailInputLayout, phoneInputLayout, passwordInputLayout)
            // Errors from the previous press are cleared before the checks, so only the current
            // gaps show.
            layouts.forEach { it.error = null }
            // Each layout maps to its message and a missing flag, and only the flagged ones are
            // kept. In sign-in mode the name and phone are never flagged. The identifier message
            // also changes, because sign-in accepts an e-mail or a phone.
            val missing = mapOf(
                fullNameInputLayout to (R.string.full_name_required to (!requestIsLogin && fullName.isBlank())),
                emailInputLayout to ((if (requestIsLogin) R.string.email_or_phone_required else R.string.email_required) to identifier.isBlank()),
                phoneInputLayout to (R.string.phone_required to (!requestIsLogin && phoneDigits.isBlank())),
                passwordInputLayout to (R.string.password_required to password.isBlank())
            ).filterValues { it.second }
            missing.forEach { (layout, message) -> layout.error = localizedString(message.first) }
            // If anything is missing, no request is sent and no control is disabled.
            if (missing.isNotEmpty()) return@setOnClickListener
            val requestedRoleId = selectedRoleId.element
            // Any selection other than the guardian card means driver.
            val requestedRole = if (requestedRoleId == R.id.cardGuardianMode) "guardian" else "driver"
            // The button, both role cards and the mode switch are disabled before the request
            // starts, so the request runs with the role and mode read above.
            loginButton.isEnabled = false
            driverRoleCard.isEnabled = false
            guardianRoleCard.isEnabled = false
            switchToLoginText.isEnabled = false
            // Invalidated before the revision is read for the request below, so the request
            // carries the revision as it stands after this attempt began.
            accountSessionState.invalidate()
            updateParkyMood(ParkyMessage.AUTHENTICATING)
            val request = LoginRequestCoroutine(
                requestIsLogin = requestIsLogin,
                registrationLoginFallbackAttempted = Ref.BooleanRef(),
                activity = this,
                sessionRevision = accountSessionState.revision,
                requestedRoleId = requestedRoleId,
                fullName = fullName,
                accountOwnerKey = "$requestedRole:${identifier.lowercase(Locale.ROOT)}",
                enterAuthenticatedSession = ::enterAuthenticatedSession,
                loginMode = loginMode,
                emailInputLayout = emailInputLayout,
                passwordInputLayout = passwordInputLayout,
                passwordInput = passwordInput,
                phoneInputLayout = phoneInputLayout,
                loginButton = loginButton,
                driverRoleCard = driverRoleCard,
                guardianRoleCard = guardianRoleCard,
                switchToLoginText = switchToLoginText,
                loginCredentials = loginCredentials(identifier, password),
                requestedRole = requestedRole,
                email = identifier,
                phoneDigits = phoneDigits,
                password = password,
                authTitle = authTitle,
                authSubtitle = authSubtitle,
                authLogo = authLogo,
                roleSelection = roleSelection,
                fullNameLabel = fullNameLabel,
                fullNameInputLayout = fullNameInputLayout,
                driverRoleTitle = driverRoleTitle,
                driverRoleSubtitle = driverRoleSubtitle,
                guardianRoleTitle = guardianRoleTitle,
                guardianRoleSubtitle = guardianRoleSubtitle,
                emailLabel = emailLabel,
                phoneLabel = phoneLabel,
                passwordLabel = passwordLabel,
                emailInput = emailInput,
                forgotPasswordText = forgotPasswordText,
                authScroll = authScroll,
                authForm = authForm,
                fullNameInput = fullNameInput,
                phoneInput = phoneInput,
                authSwitchRow = authSwitchRow
            )
            // The request is tied to the activity's lifecycle and is cancelled if the activity is
            // destroyed.
            lifecycleScope.launch { request.execute() }
        }
        // The driver, guardian and charging panels each have a logout button, and all three lead
        // to the same logOut.
        listOf(R.id.buttonDriverLogout, R.id.buttonGuardianLogout, R.id.buttonChargingLogout).forEach {
            findViewById<View>(it).setOnClickListener { logOut() }
        }
    }

    /**
     * Opens the space of the role the session was entered with; the login panel is hidden.
     */
    internal fun enterAuthenticatedSession(roleId: Int, accountName: String) {
        // The login panel is hidden before the role's space opens.
        findViewById<View>(R.id.loginPanel).isVisible = false
        val guardian = roleId == R.id.cardGuardianMode
        // Parky's mood is reset for the entered role before the space opens.
        showParky(parkyMoodState.reset(guardian))
        if (guardian) openGuardianSpace(accountName) else openDriverSpace(accountName)
    }

    private fun logOut() {
        // Stored credentials are removed before the session is invalidated and the form shown, so
        // nothing reading preferences afterwards finds the old token.
        clearStoredSession()
        accountSessionState.invalidate()
        showLoginMode()
    }

    fun clearStoredSession() {
        // Removes the five session keys only. Other data in the same file, such as saved parkings
        // and pending cash amounts, stays.
        sessionPreferences().edit()
            .remove("api_token")
            .remove("account_name")
            .remove("account_role")
            .remove("account_owner_key")
            .remove("session_role_version")
            .apply()
    }

    fun showLoginAfterSessionInvalid(message: String) {
        // Returns to the form first, then explains why in a long toast.
        logOut()
        Toast.makeText(this, message, Toast.LENGTH_LONG).show()
    }

    /**
     * Every session value and the guardian's saved data share this one private file.
     */
    internal fun sessionPreferences(): SharedPreferences =
        getSharedPreferences("parkiti_data", Context.MODE_PRIVATE)

    /**
     * Gives an empty string when no token is stored.
     */
    internal fun currentApiToken(): String = sessionPreferences().getString("api_token", "").orEmpty()

    fun currentAccountOwnerKey(): String =
        sessionPreferences().getString("account_owner_key", "").orEmpty()

    /**
     * Passes the request's revision and token together with the stored token to
     * accountSessionState.accepts.
     */
    fun isCurrentSession(token: String, sessionRevision: Long): Boolean =
        accountSessionState.accepts(sessionRevision, token, currentApiToken())

    fun isDuplicateRegistrationMessage(message: String): Boolean =
        listOf("ACCOUNT_IDENTITY_EXISTS", "already exists", "existe déjà", "déjà utilisé")
            .any { message.contains(it, ignoreCase = true) }

    fun hapticFeedback(success: Boolean) {
        val feedback = when {
            // Below Android 11, CONFIRM and REJECT do not exist, so success and failure both use
            // the long-press pattern.
            Build.VERSION.SDK_INT < Build.VERSION_CODES.R -> HapticFeedbackConstants.LONG_PRESS
            success -> HapticFeedbackConstants.CONFIRM
            else -> HapticFeedbackConstants.REJECT
        }
        window.decorView.performHapticFeedback(feedback)
    }

    fun gmtDateFormat(pattern: String): DateFormat =
        SimpleDateFormat(pattern, Locale.US).apply { timeZone = TimeZone.getTimeZone("GMT") }

    fun updateParkyMood(message: ParkyMessage) {
        showParky(parkyMoodState.onEvent(message))
    }

    /**
     * Shows Parky's line and remembers its mood for the launcher icon, applied when the activity
     * stops.
     */
    internal fun showParky(message: ParkyMessage) {
        // The line is shown in the auth view whichever space is open.
        ParkyMoodUi.show(findViewById(R.id.textAuthParkyMessage), message)
        ParkyLauncherIcon.remember(this, message.mood)
    }

    fun PublicParkingRecord.toPublicParkingPlace(): ParkingPlace {
        // Only the language part of the localized locale picks the name and address.
        val language = localizedLocale().language
        return ParkingPlace(
            id = stableId,
            name = name(language)
                ?: nearbyPlaceName(language)?.let { localizedString(R.string.public_parking_near_place, it) }
                ?: localizedString(R.string.public_parking),
            address = address(language),
            latitude = lat ?: 0.0,
            longitude = lon ?: 0.0,
            coordinatesKnown = lat != null && lon != null,
            capacity = tags["capacity"],
            fee = tags["fee"],
            hours = tags["opening_hours"],
            photos = photoUrls(),
            isPublic = true
        )
    }

    companion object {
        /**
         * Stores the chosen role and restyles both cards: the chosen one gets the primary stroke
         * and title colour and the selected background, the other gets the neutral colours.
         */
        fun updateRoleCards(
            selectedRoleId: Ref.IntRef,
            driverRoleCard: MaterialCardView,
            activity: MainActivity,
            driverRoleTitle: TextView,
            guardianRoleCard: MaterialCardView,
            guardianRoleTitle: TextView,
            roleId: Int
        ) {
            selectedRoleId.element = roleId
            listOf(
                Triple(driverRoleCard, driverRoleTitle, R.id.cardDriverMode),
                Triple(guardianRoleCard, guardianRoleTitle, R.id.cardGuardianMode)
            ).forEach { (card, title, cardRoleId) ->
                val selected = cardRoleId == roleId
                card.isChecked = selected
                card.strokeColor = activity.getColor(if (selected) R.color.parkiti_primary else R.color.parkiti_line)
                card.setCardBackgroundColor(
                    activity.getColor(if (selected) R.color.parkiti_login_role_selected else R.color.parkiti_surface)
                )
                title.setTextColor(activity.getColor(if (selected) R.color.parkiti_primary else R.color.parkiti_text))
            }
        }

        /**
         * Lays the auth form out for sign-in (e-mail or phone, password) or for registration (name,
         * e-mail, phone, password), clearing the previous errors.
         */
        fun updateAuthMode(
            loginMode: Ref.BooleanRef,
            authTitle: TextView,
            activity: MainActivity,
            authSubtitle: TextView,
            authLogo: View,
            roleSelection: View,
            fullNameLabel: TextView,
            fullNameInputLayout: TextInputLayout,
            driverRoleTitle: TextView,
            driverRoleSubtitle: TextView,
            guardianRoleTitle: TextView,
            guardianRoleSubtitle: TextView,
            emailLabel: TextView,
            phoneLabel: TextView,
            passwordLabel: TextView,
            phoneInputLayout: TextInputLayout,
            emailInput: TextInputEditText,
            forgotPasswordText: TextView,
            loginButton: MaterialButton,
            switchToLoginText: TextView,
            emailInputLayout: TextInputLayout,
            passwordInputLayout: TextInputLayout,
            authScroll: ScrollView,
            authForm: LinearLayout,
            fullNameInput: TextInputEditText,
            phoneInput: TextInputEditText,
            passwordInput: TextInputEditText,
            authSwitchRow: View
        ) {
            val login = loginMode.element
            authTitle.text = activity.localizedString(if (login) R.string.auth_login else R.string.auth_create_account)
            authSubtitle.text = activity.localizedString(if (login) R.string.auth_login_subtitle else R.string.auth_create_subtitle)
            authLogo.isVisible = login
            roleSelection.isVisible = true
            // Only the first letter is title-cased, using French rules.
            driverRoleTitle.text = activity.localizedString(R.string.role_driver).replaceFirstChar { it.titlecase(Locale.FRENCH) }
            guardianRoleTitle.text = activity.localizedString(R.string.role_guardian).replaceFirstChar { it.titlecase(Locale.FRENCH) }
            driverRoleSubtitle.text = activity.localizedString(R.string.role_driver_subtitle)
            guardianRoleSubtitle.text = activity.localizedString(R.string.role_guardian_subtitle)
            // Name and phone are shown only for registration.
            listOf(fullNameLabel, fullNameInputLayout, phoneLabel, phoneInputLayout).forEach { it.isVisible = !login }
            emailLabel.text = if (login) {
                "${activity.localizedString(R.string.ui_email_placeholder)} / ${activity.localizedString(R.string.ui_phone)}"
            } else {
                activity.localizedString(R.string.ui_email_placeholder)
            }
            // Sign-in accepts a phone number too, so the field is plain text there. Registration
            // uses the e-mail keyboard variation.
            emailInput.inputType = InputType.TYPE_CLASS_TEXT or if (login) {
                InputType.TYPE_TEXT_VARIATION_NORMAL
            } else {
                InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
            }
            forgotPasswordText.isVisible = login
            loginButton.text = activity.localizedString(if (login) R.string.auth_login else R.string.create_my_account)
            switchToLoginText.text = activity.localizedString(if (login) R.string.login_or_create else R.string.already_have_account)
            authSwitchRow.isVisible = true
            listOf(emailInputLayout, passwordInputLayout, phoneInputLayout, fullNameInputLayout).forEach { it.error = null }
            // Leaving registration clears the name and phone, but the identifier is kept for both
            // modes.
            if (login) {
                fullNameInput.text?.clear()
                phoneInput.text?.clear()
            }
            // The password is cleared on every mode change.
            passwordInput.text?.clear()
            // Posted so the scroll happens after the new layout is measured, when authForm.top has
            // its final value.
            authScroll.post { authScroll.scrollTo(0, authForm.top) }
        }

        /**
         * Colours the active tab's button with the primary colour and white text, and gives the
         * others the surface colour, then sets the search title for the active tab.
         */
        fun updateDriverTabStyle(
            driverPlacesTab: MaterialButton,
            driverChargingTab: MaterialButton,
            driverReservationsTab: MaterialButton,
            driverSearchTitle: TextView,
            activity: MainActivity
        ) {
            val tab = activity.activeDriverTab
            mapOf(
                driverPlacesTab to DriverTab.PARKINGS,
                driverChargingTab to DriverTab.CHARGING,
                driverReservationsTab to DriverTab.RESERVATIONS
            ).forEach { (button, buttonTab) ->
                val active = buttonTab == tab
                button.backgroundTintList = ColorStateList.valueOf(
                    activity.getColor(if (active) R.color.parkiti_primary else R.color.parkiti_surface)
                )
                button.setTextColor(activity.getColor(if (active) R.color.white else R.color.parkiti_text))
            }
            driverSearchTitle.text = activity.localizedString(
                when (tab) {
                    DriverTab.PARKINGS -> R.string.find_parking_title
                    DriverTab.CHARGING -> R.string.find_charging_title
                    DriverTab.RESERVATIONS -> R.string.my_reservations
                }
            )
        }

        /**
         * Draws the form's photos; tapping one makes it the main photo.
         */
        fun renderParkingPhotos(
            container: LinearLayout,
            parkingPhotos: Ref.ObjectRef<MutableList<String>>,
            status: TextView,
            activity: MainActivity,
            mainPhotoIndex: Ref.IntRef
        ) {
            // Clears and rebuilds the whole row on every call, including after a tap.
            container.removeAllViews()
            // 72dp in pixels. At density 2.0 this gives 144 px thumbnails, 18 px margins and, for
            // the main photo, 8 px of padding on each side (144 / 18).
            val size = (72 * activity.resources.displayMetrics.density).toInt()
            parkingPhotos.element.forEachIndexed { index, photo ->
                val image = android.widget.ImageView(activity).apply {
                    layoutParams = LinearLayout.LayoutParams(size, size).apply { marginEnd = size / 8 }
                    scaleType = android.widget.ImageView.ScaleType.CENTER_CROP
                    val main = index == mainPhotoIndex.element
                    // The padding lets the primary background show as a frame around the main
                    // photo only.
                    setPadding(if (main) size / 18 else 0, if (main) size / 18 else 0, if (main) size / 18 else 0, if (main) size / 18 else 0)
                    setBackgroundColor(activity.getColor(if (main) R.color.parkiti_primary else R.color.parkiti_line))
                    contentDescription = activity.localizedString(
                        if (main) R.string.ui_photo_main_description else R.string.ui_photo_number,
                        index + 1
                    )
                    // A tap changes the main index and redraws the row, so exactly one frame moves
                    // to the tapped photo.
                    setOnClickListener {
                        mainPhotoIndex.element = index
                        renderParkingPhotos(container, parkingPhotos, status, activity, mainPhotoIndex)
                    }
                }
                // Loading is delegated per thumbnail, before the view is added to the row.
                activity.showParkingPhoto(image, photo)
                container.addView(image)
            }
            status.text = if (parkingPhotos.element.isEmpty()) {
                activity.localizedString(R.string.ui_no_photos_selected)
            } else {
                // The main photo is reported one-based. Index 0 of 3 photos is shown as photo 1 of
                // 3.
                activity.localizedString(R.string.ui_photos_status, parkingPhotos.element.size, mainPhotoIndex.element + 1)
            }
        }

        /**
         * Only copies the two counters into their views, so callers update the Refs first.
         */
        fun updateStats(
            entriesTodayText: TextView,
            entriesToday: Ref.IntRef,
            exitsTodayText: TextView,
            exitsToday: Ref.IntRef
        ) {
            entriesTodayText.text = entriesToday.element.toString()
            exitsTodayText.text = exitsToday.element.toString()
        }

        /**
         * The cash amounts collected but not yet recorded on the server, oldest first.
         */
        fun loadPendingManualRevenue(activity: MainActivity, guardianState: SharedPreferences): List<JSONObject> =
            runCatching {
                // A missing key reads as "[]". Malformed JSON, or an item that is not an object,
                // makes runCatching return an empty list.
                val items = JSONArray(guardianState.getString(PENDING_MANUAL_REVENUE, "[]"))
                List(items.length()) { items.getJSONObject(it) }
            }.getOrDefault(emptyList())

        fun savePendingManualRevenue(guardianState: SharedPreferences, items: List<JSONObject>) {
            // Replaces the whole stored queue with the given list, so callers pass the full
            // remaining list.
            guardianState.edit().putString(PENDING_MANUAL_REVENUE, JSONArray(items).toString()).apply()
        }

        /**
         * The preferences key under which the queue is stored as a JSON array.
         */
        private const val PENDING_MANUAL_REVENUE = "pending_manual_revenue"
    }
}
