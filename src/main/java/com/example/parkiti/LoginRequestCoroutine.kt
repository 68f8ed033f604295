/*
 * Runs one sign-in or registration attempt for the auth screen, then either stores the new session
 * or shows why the attempt failed. execute wraps submitLogin, sends any non-cancellation error to
 * showFailure, and re-enables the form controls at the end. Registration that returns no token
 * falls back to a login call and sets the shared registrationLoginFallbackAttempted flag. From
 * then on, both the role check and the failure classification treat the attempt as a login. Each
 * step that touches state first checks sessionRevision against activity.accountSessionState, so a
 * superseded attempt leaves the screen alone.
 */
package com.example.parkiti

import android.content.Context
import android.view.View
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import com.google.android.material.button.MaterialButton
import com.google.android.material.card.MaterialCardView
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlin.jvm.internal.Ref
import org.json.JSONObject
import retrofit2.HttpException
import java.util.Locale
import java.util.concurrent.CancellationException

/**
 * Holds every input value and auth-screen view one attempt needs; the two Ref.BooleanRef fields
 * are shared with the caller, so writes to them here are visible outside.
 */
internal class LoginRequestCoroutine(
    private val requestIsLogin: Boolean,
    private val registrationLoginFallbackAttempted: Ref.BooleanRef,
    private val activity: MainActivity,
    private val sessionRevision: Long,
    private val requestedRoleId: Int,
    private val fullName: String,
    private val accountOwnerKey: String,
    private val enterAuthenticatedSession: (Int, String) -> Unit,
    private val loginMode: Ref.BooleanRef,
    private val emailInputLayout: TextInputLayout,
    private val passwordInputLayout: TextInputLayout,
    private val passwordInput: TextInputEditText,
    private val phoneInputLayout: TextInputLayout,
    private val loginButton: MaterialButton,
    private val driverRoleCard: MaterialCardView,
    private val guardianRoleCard: MaterialCardView,
    private val switchToLoginText: TextView,
    private val loginCredentials: Map<String, String>,
    private val requestedRole: String,
    private val email: String,
    private val phoneDigits: String,
    private val password: String,
    private val authTitle: TextView,
    private val authSubtitle: TextView,
    private val authLogo: View,
    private val roleSelection: View,
    private val fullNameLabel: TextView,
    private val fullNameInputLayout: TextInputLayout,
    private val driverRoleTitle: TextView,
    private val driverRoleSubtitle: TextView,
    private val guardianRoleTitle: TextView,
    private val guardianRoleSubtitle: TextView,
    private val emailLabel: TextView,
    private val phoneLabel: TextView,
    private val passwordLabel: TextView,
    private val emailInput: TextInputEditText,
    private val forgotPasswordText: TextView,
    private val authScroll: ScrollView,
    private val authForm: LinearLayout,
    private val fullNameInput: TextInputEditText,
    private val phoneInput: TextInputEditText,
    private val authSwitchRow: View,
) {
    suspend fun execute() {
        try {
            submitLogin()
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (exception: Exception) {
            showFailure(exception)
        } finally {
            // Controls are re-enabled only while this attempt's revision is still current; a stale
            // attempt must not touch a form that a newer session owns.
            if (activity.accountSessionState.isCurrent(sessionRevision)) {
                loginButton.isEnabled = true
                driverRoleCard.isEnabled = true
                guardianRoleCard.isEnabled = true
                switchToLoginText.isEnabled = true
            }
        }
    }


    // Runs the network calls on Dispatchers.IO, then validates the token and role, persists the
    // session and enters it on the calling context.
    private suspend fun submitLogin() {
        val api = ParkitiApiClient.service
        var response = withContext(Dispatchers.IO) {
            activity.authenticateWithRetry(
                requestIsLogin = requestIsLogin,
                loginCredentials = loginCredentials,
                requestedRole = requestedRole,
                requestedRoleId = requestedRoleId,
                api = api,
                fullName = fullName,
                email = email,
                phoneDigits = phoneDigits,
                password = password
            )
        }
        // The flag is set before the fallback call, so if that call throws, showFailure classifies
        // the error as a login failure, not a registration failure.
        if (!requestIsLogin && response.resolvedToken().isNullOrBlank()) {
            registrationLoginFallbackAttempted.element = true
            response = withContext(Dispatchers.IO) {
                activity.requestRegistrationLogin(loginCredentials, requestedRole, requestedRoleId, api)
            }
        }
        // Returns silently when a newer session has replaced this one while the request was in
        // flight, so no prefs are written and no toast is shown.
        if (!activity.accountSessionState.isCurrent(sessionRevision)) return
        val token = response.resolvedToken()
        if (token.isNullOrBlank()) {
            throw IllegalStateException(response.message ?: "Réponse de connexion invalide")
        }
        // A missing role is fatal for login, but registration assumes the space the user picked,
        // so hasRequestedRole below is then true.
        val rawServerRole = response.resolvedRole()
            ?: if (requestIsLogin) {
                throw IllegalStateException("Compte introuvable ou rôle non reconnu")
            } else if (requestedRoleId == R.id.cardGuardianMode) {
                "guardian"
            } else {
                "driver"
            }
        // The role may be a comma list, e.g. " Driver, Guardian " becomes {"driver","guardian"},
        // which sets both hasDriverRole and hasGuardianRole.
        val serverRoles = rawServerRole.trim().lowercase(Locale.ROOT)
            .split(',')
            .map { it.trim() }
            .toSet()
        val hasDriverRole = serverRoles.any { it in setOf("customer", "client", "driver", "conducteur") }
        val hasGuardianRole = serverRoles.any { it in setOf("guardian", "guard", "gardien") }
        val hasRequestedRole = if (requestedRoleId == R.id.cardGuardianMode) hasGuardianRole else hasDriverRole
        // The role must match only on login or after the fallback; a registration that returned
        // its own token is taken as is.
        if ((requestIsLogin || registrationLoginFallbackAttempted.element) &&
            !hasRequestedRole
        ) {
            val requestedRoleName = if (requestedRoleId == R.id.cardGuardianMode) "gardien" else "conducteur"
            // Names the role the account does hold. Example: guardian requested, server says
            // "client" gives hasGuardianRole false, so the message names the driver role.
            val registeredRoleName = if (hasGuardianRole) {
                localizedString(activity, R.string.role_guardian)
            } else {
                localizedString(activity, R.string.role_driver)
            }
            throw IllegalStateException(
                "Ce compte est enregistré comme $registeredRoleName. " +
                    "Choisissez l'espace $registeredRoleName ou créez un compte $requestedRoleName."
            )
        }
        // The display name comes from the first non-blank of the server name, the typed full name
        // and the stored account_name, else the generic user label.
        val accountName = response.resolvedName()?.takeIf { it.isNotBlank() }
            ?: fullName.ifBlank {
                activity.getSharedPreferences("parkiti_data", Context.MODE_PRIVATE)
                    .getString("account_name", "") ?: ""
            }.ifBlank { localizedString(activity, R.string.ui_user) }
        // The stored role follows the space the user picked, not the server's role list
        val savedRole = if (requestedRoleId == R.id.cardGuardianMode) "guardian" else "driver"
        // apply() writes asynchronously; the token, name, role and owner key are saved together in
        // the "parkiti_data" file.
        activity.getSharedPreferences("parkiti_data", Context.MODE_PRIVATE).edit()
            .putString("api_token", token)
            .putString("account_name", accountName)
            .putString("account_role", savedRole)
            .putString("account_owner_key", accountOwnerKey)
            .putInt("session_role_version", 2)
            .apply()
        // Runs only after the session values have been queued into preferences.
        enterAuthenticatedSession(requestedRoleId, accountName)
        activity.hapticFeedback(true)
        Toast.makeText(
            activity,
            if (requestIsLogin) localizedString(activity, R.string.ui_login_success) else localizedString(activity, R.string.ui_account_created),
            Toast.LENGTH_SHORT
        ).show()
    }


    // Turns the exception into field errors and one long toast, using flags that are checked in a
    // fixed priority.
    private fun showFailure(exception: Exception) {
        // A superseded attempt shows nothing.
        if (!activity.accountSessionState.isCurrent(sessionRevision)) return
        activity.updateParkyMood(ParkyMessage.ACTION_FAILED)
        val message = exception.message.orEmpty()
        // Reads the HTTP error body once: JSON "error", else "message", else the raw body when
        // both are blank. A body that is not JSON makes JSONObject throw, so serverMessage is
        // null.
        val serverMessage = (exception as? HttpException)
            ?.response()
            ?.errorBody()
            ?.string()
            ?.let { body ->
                runCatching {
                    JSONObject(body).let { json ->
                        json.optString("error").ifBlank { json.optString("message") }
                            .ifBlank { body.trim() }
                    }
                }.getOrNull()
                    ?.takeIf { it.isNotBlank() }
            }
        // A network failure is either the activity's own transient check or a known socket or TLS
        // phrase in the exception message.
        val isNetworkFailure = activity.isTransientNetworkFailure(exception) ||
            message.contains("Unable to resolve host", ignoreCase = true) ||
            message.contains("failed to connect", ignoreCase = true) ||
            message.contains("timeout", ignoreCase = true) ||
            message.contains("read error", ignoreCase = true) ||
            message.contains("ssl=", ignoreCase = true) ||
            message.contains("connection reset", ignoreCase = true) ||
            message.contains("unexpected end of stream", ignoreCase = true)
        // The server's unverified-email marker counts only for login or the fallback login.
        val isUnverifiedEmailFailure = (
            requestIsLogin || registrationLoginFallbackAttempted.element
        ) && serverMessage?.let { error ->
            error.contains("EMAIL_NOT_VERIFIED", ignoreCase = true) ||
                error.contains("email non vérifié", ignoreCase = true) ||
                error.contains("email non verifie", ignoreCase = true)
        } == true
        val isRoleMismatchFailure = (
            requestIsLogin || registrationLoginFallbackAttempted.element
        ) && serverMessage?.contains(
            "ROLE_MISMATCH",
            ignoreCase = true
        ) == true
        // A 401/403 or a credential word in the message counts as bad credentials, unless the
        // server already said unverified email or role mismatch.
        val isCredentialFailure = (
            requestIsLogin || registrationLoginFallbackAttempted.element
        ) && !isUnverifiedEmailFailure && !isRoleMismatchFailure && (
            exception is HttpException &&
                exception.code() in setOf(401, 403)
            || message.contains("identifiant", ignoreCase = true)
            || message.contains("credential", ignoreCase = true)
            || message.contains("mot de passe", ignoreCase = true)
            || message.contains("password", ignoreCase = true)
            || message.contains("unauthorized", ignoreCase = true)
        )
        // Any 4xx on a plain registration is a validation failure. A 409 sets this flag and
        // isDuplicateFailure together, and the duplicate toast wins.
        val isValidationFailure = !requestIsLogin && !registrationLoginFallbackAttempted.element &&
            exception is HttpException &&
            exception.code() in 400..499
        // A duplicate is never reported for logins; for registration it is a 409 or a message the
        // activity recognises as a duplicate.
        val isDuplicateFailure = when {
            requestIsLogin || registrationLoginFallbackAttempted.element -> false
            (exception as? HttpException)?.code() == 409 -> true
            else -> listOfNotNull(serverMessage, message)
                .any { activity.isDuplicateRegistrationMessage(it) }
        }
        // Here !requestIsLogin means the account was created and the fallback login hit the
        // unverified check, so the form switches to login mode.
        if (isUnverifiedEmailFailure && !requestIsLogin) {
            loginMode.element = true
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
        }
        // The mismatch message names the opposite role: a guardian request is told the account is
        // a driver, and a driver request is told it is a guardian.
        val roleMismatchMessage = if (requestedRoleId == R.id.cardGuardianMode) {
            localizedString(activity, R.string.auth_account_role_mismatch, localizedString(activity, R.string.role_driver))
        } else {
            localizedString(activity, R.string.auth_account_role_mismatch, localizedString(activity, R.string.role_guardian))
        }
        // Only the first matching case sets field errors; a role mismatch outranks unverified
        // email here.
        if (isRoleMismatchFailure) {
            emailInputLayout.error = roleMismatchMessage
        } else if (isUnverifiedEmailFailure) {
            emailInputLayout.error = localizedString(activity, R.string.auth_email_verification_required_server)
        } else if (isCredentialFailure) {
            emailInputLayout.error = localizedString(activity, R.string.ui_credentials_invalid)
            passwordInputLayout.error = localizedString(activity, R.string.ui_credentials_check)
            // The password is cleared only for credential failures; other errors keep it so the
            // user can retry.
            passwordInput.text?.clear()
        } else if (isDuplicateFailure) {
            emailInputLayout.error = localizedString(activity, R.string.ui_email_in_use)
            phoneInputLayout.error = localizedString(activity, R.string.ui_phone_in_use)
        }
        // Set apart from the chain above, so a 4xx whose message mentions the password also flags
        // the password field next to any duplicate errors.
        if (isValidationFailure) {
            serverMessage?.let { error ->
                if (error.contains("mot de passe", ignoreCase = true) ||
                    error.contains("password", ignoreCase = true)
                ) {
                    passwordInputLayout.error = localizedString(activity, R.string.ui_password_minimum)
                }
            }
        }
        // The toast order differs from the field errors: unverified email comes before role
        // mismatch, and network failures rank below every server-side case.
        val toastMessage = when {
            isUnverifiedEmailFailure -> localizedString(activity, R.string.auth_email_verification_required_server)
            isRoleMismatchFailure -> roleMismatchMessage
            isCredentialFailure -> localizedString(activity, R.string.ui_credentials_invalid)
            isDuplicateFailure -> localizedString(activity, R.string.ui_account_duplicate)
            isValidationFailure -> localizedApiError(activity, serverMessage)
                ?: localizedString(activity, R.string.ui_form_invalid)
            // Anything unmatched, including a non-HTTP error without a network phrase, falls to
            // the generic unavailable message.
            isNetworkFailure -> localizedString(activity, R.string.ui_connection_interrupted)
            else -> localizedString(activity, R.string.ui_connection_unavailable)
        }
        activity.hapticFeedback(false)
        Toast.makeText(
            activity,
            toastMessage,
            Toast.LENGTH_LONG
        ).show()
    }

}
