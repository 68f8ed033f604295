/*
 * Robolectric tests that drive the activity's sign-in, registration, email verification, password
 * reset and logout through its views. TestApi.serve sets a canned JSON answer for each request
 * resource, and requestsTo lists the requests that reached a resource so the tests can check their
 * bodies. Network work runs asynchronously, so each test waits with waitUntil for the visible
 * effect before asserting on fields, toasts, dialogs and the stored token.
 */
package com.example.parkiti

import android.app.AlertDialog
import android.content.Context
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.google.android.material.textfield.TextInputLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class AuthTest {
    /**
     * A successful login reply, reused for login, registration and verification; tok-1 is the
     * token storedToken must hold afterwards.
     */
    private val loginAnswer = """{"success":true,"token":"tok-1","user":{"name":"Salma","role":"driver"}}"""

    /**
     * setup() takes the activity through its lifecycle, so its views exist before a test touches
     * them.
     */
    private fun start(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    private fun MainActivity.type(id: Int, text: String) = findViewById<EditText>(id).setText(text)

    /**
     * Null while the layout shows no error, so tests can wait for it to become non-null.
     */
    private fun MainActivity.error(id: Int): String? = findViewById<TextInputLayout>(id).error?.toString()

    /**
     * The same button submits both the sign-in form and the registration form, as the registration
     * test relies on.
     */
    private fun MainActivity.signIn(identifier: String, password: String = "secret1") {
        type(R.id.editEmail, identifier)
        type(R.id.editPassword, password)
        findViewById<View>(R.id.buttonLoginPhone).performClick()
    }

    /**
     * Null here means that no session token has been saved.
     */
    private fun MainActivity.storedToken() =
        getSharedPreferences("parkiti_data", Context.MODE_PRIVATE).getString("api_token", null)

    private fun MainActivity.loginShown() = findViewById<View>(R.id.loginPanel).visibility == View.VISIBLE

    @Test
    fun signsInAsDriverWithAPhoneNumberAndEntersTheSpace() {
        // Only customer-login succeeds; every other resource gets 404, so no other call can pass
        // by accident.
        TestApi.serve { if (it.resource == "customer-login") json(200, loginAnswer) else json(404, "{}") }
        val activity = start()

        // The phone is typed with spaces and dashes, and the request body must carry only its
        // digits: "06 12-34 56 78" becomes "0612345678".
        activity.signIn("06 12-34 56 78")

        waitUntil { !activity.loginShown() }
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.panelDriver).visibility)
        val body = TestApi.requestsTo("customer-login").single().jsonBody()
        assertEquals("0612345678", body.getString("phone"))
        assertEquals("driver", body.getString("role"))
        assertEquals("tok-1", activity.storedToken())
        assertEquals(activity.getString(R.string.ui_login_success), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun wrongPasswordAndWrongRoleShowFieldErrors() {
        // Every request gets 401 INVALID_CREDENTIALS, which must put errors on both the email and
        // password fields.
        TestApi.serve { json(401, """{"error":"INVALID_CREDENTIALS"}""") }
        val activity = start()
        // With guardian mode picked and an email typed, exactly one request must reach the auth
        // resource.
        activity.findViewById<View>(R.id.cardGuardianMode).performClick()

        activity.signIn("guard@parkiti.ma")

        waitUntil { activity.error(R.id.emailInputLayout) != null }
        assertEquals(1, TestApi.requestsTo("auth").size)
        assertEquals(activity.getString(R.string.ui_credentials_invalid), activity.error(R.id.emailInputLayout))
        assertEquals(activity.getString(R.string.ui_credentials_check), activity.error(R.id.passwordInputLayout))

        // A 403 ROLE_MISMATCH must show a message built from the driver role string, keep the
        // login panel visible and store no token.
        TestApi.serve { json(403, """{"error":"ROLE_MISMATCH"}""") }
        activity.signIn("guard@parkiti.ma")

        val mismatch = activity.localizedString(R.string.auth_account_role_mismatch, activity.getString(R.string.role_driver))
        waitUntil { activity.error(R.id.emailInputLayout) == mismatch }
        assertTrue(activity.loginShown())
        assertEquals(null, activity.storedToken())
    }

    @Test
    fun createsAnAccountAndADuplicateEmailShowsFieldErrors() {
        // The 409 reply marks both the phone and email fields and shows the duplicate-account
        // toast.
        TestApi.serve { json(409, """{"error":"ACCOUNT_IDENTITY_EXISTS"}""") }
        val activity = start()
        // Switches the form to registration, which reveals the full-name field.
        activity.findViewById<View>(R.id.authSwitchRow).performClick()
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.fullNameInputLayout).visibility)
        activity.type(R.id.editFullName, "Salma Bennani")
        activity.type(R.id.editPhoneNumber, "0698765432")

        activity.signIn("salma@parkiti.ma")

        waitUntil { activity.error(R.id.phoneInputLayout) != null }
        assertEquals(activity.getString(R.string.ui_email_in_use), activity.error(R.id.emailInputLayout))
        assertEquals(activity.getString(R.string.ui_account_duplicate), ShadowToast.getTextOfLatestToast())

        // A 201 reply with the login answer completes registration; single() requires exactly one
        // recorded register request at this point.
        TestApi.serve { json(201, loginAnswer) }
        activity.type(R.id.editPassword, "secret1")
        activity.findViewById<View>(R.id.buttonLoginPhone).performClick()

        waitUntil { !activity.loginShown() }
        val body = TestApi.requestsTo("register").single().jsonBody()
        assertEquals("Salma Bennani", body.getString("name"))
        assertEquals("0698765432", body.getString("phone"))
        assertEquals(activity.getString(R.string.ui_account_created), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun anUnverifiedEmailIsVerifiedWithTheSixDigitCode() {
        // Registration asks for email verification and login refuses the unverified email.
        // verify-email accepts only 654321 and answers 422 to any other code.
        TestApi.serve {
            when (it.resource) {
                "register" -> json(201, """{"success":true,"message":"EMAIL_VERIFICATION_REQUIRED"}""")
                "customer-login" -> json(403, """{"error":"EMAIL_NOT_VERIFIED"}""")
                "send-email-verification" -> json(200, """{"success":true}""")
                "verify-email" -> if (it.jsonBody().getString("code") == "654321") json(200, loginAnswer)
                else json(422, """{"error":"INVALID_CODE"}""")
                else -> json(404, "{}")
            }
        }
        val activity = start()
        activity.findViewById<View>(R.id.authSwitchRow).performClick()
        activity.type(R.id.editFullName, "Salma Bennani")
        activity.type(R.id.editPhoneNumber, "0698765432")
        activity.signIn("salma@parkiti.ma")

        waitUntil { ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true }
        val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        // The verification dialog's first TextInputLayout is taken as the code field.
        val codeLayout = findTextInputLayout(dialog.window!!.decorView)
        val verify = dialog.getButton(AlertDialog.BUTTON_POSITIVE)

        // "123" has fewer than six digits, so the error is set at once with no wait and no
        // verify-email request is sent.
        codeLayout.editText!!.setText("123")
        verify.performClick()
        assertEquals(activity.getString(R.string.ui_code_missing), codeLayout.error)
        assertTrue(TestApi.requestsTo("verify-email").isEmpty())

        // A well-formed but wrong code does reach the server, and the 422 reply must show the
        // invalid-code error.
        codeLayout.editText!!.setText("111111")
        verify.performClick()
        waitUntil { codeLayout.error == activity.getString(R.string.ui_code_invalid) }

        // The neutral button resends the code: one send-email-verification request, and the code
        // field is cleared.
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick()
        waitUntil { codeLayout.editText!!.text.isEmpty() }
        assertEquals(1, TestApi.requestsTo("send-email-verification").size)

        // The accepted code returns the login answer, so the session is stored with tok-1.
        codeLayout.editText!!.setText("654321")
        verify.performClick()
        waitUntil { !activity.loginShown() }
        assertEquals("tok-1", activity.storedToken())
    }

    @Test
    fun forgottenPasswordIsResetAndTheEmailPrefilled() {
        TestApi.serve { json(200, """{"success":true}""") }
        val activity = start()
        // The forgotten-password link opens a dialog that asks for the email.
        activity.findViewById<View>(R.id.textForgotPassword).performClick()
        waitUntil { ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true }
        val ask = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        findTextInputLayout(ask.window!!.decorView).editText!!.setText("salma@parkiti.ma")
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick()

        // The reset dialog replaces the email dialog, so the test waits until a different dialog
        // is the latest one.
        waitUntil { ShadowAlertDialog.getLatestAlertDialog() !== ask }
        val reset = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        waitUntil { reset.isShowing }
        val fields = textInputLayouts(reset.window!!.decorView)
        // zip pairs texts with fields in layout order: code, new password, confirmation.
        listOf("482913", "newpass1", "newpass1").zip(fields).forEach { (text, field) -> field.editText!!.setText(text) }
        reset.getButton(AlertDialog.BUTTON_POSITIVE).performClick()

        // Once the reset dialog closes, the login form must hold the email and an empty password.
        waitUntil { !reset.isShowing }
        val body = TestApi.requestsTo("reset-password").single().jsonBody()
        assertEquals("482913", body.getString("code"))
        assertEquals("newpass1", body.getString("password_confirmation"))
        assertEquals("salma@parkiti.ma", activity.findViewById<TextView>(R.id.editEmail).text.toString())
        assertEquals("", activity.findViewById<TextView>(R.id.editPassword).text.toString())
        assertEquals(activity.getString(R.string.ui_password_changed), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun logoutClearsTheSessionAndShowsTheSignInForm() {
        // Every request succeeds with an empty data list, so whatever loads after sign-in finds
        // nothing.
        TestApi.serve { json(200, """{"success":true,"data":[]}""") }
        val activity = startSignedIn("driver").get()
        assertTrue(!activity.loginShown())

        // Logout is asserted without waiting, so it must take effect synchronously.
        activity.findViewById<View>(R.id.buttonDriverLogout).performClick()

        assertTrue(activity.loginShown())
        assertEquals(null, activity.storedToken())
        listOf(R.id.panelDriver, R.id.panelGuardian, R.id.driverReservationsPanel, R.id.driverTabs).forEach {
            assertEquals(View.GONE, activity.findViewById<View>(it).visibility)
        }
    }

    /**
     * Depth-first walk in child order; it does not look inside a TextInputLayout it has already
     * matched.
     */
    private fun textInputLayouts(view: View): List<TextInputLayout> = when (view) {
        is TextInputLayout -> listOf(view)
        is android.view.ViewGroup -> (0 until view.childCount).flatMap { textInputLayouts(view.getChildAt(it)) }
        else -> emptyList()
    }

    /**
     * first() throws when the view holds no TextInputLayout.
     */
    private fun findTextInputLayout(view: View): TextInputLayout = textInputLayouts(view).first()
}
