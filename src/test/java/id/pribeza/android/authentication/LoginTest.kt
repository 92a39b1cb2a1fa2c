/*
 * Tests the login screen against the server replacement. A created user logs in from the profile
 * tab and then sees their profile. Empty fields are refused before any request, and a wrong
 * password shows the server's message. A Google sign-in creates a user from the login screen, and
 * the register screen finds the same user again. The small extensions at the top click, type and
 * read views by id, read the latest toast, select the profile tab, and take the last intent
 * started for a result; ProfileTest and RegisterTest in this package use them too.
 */
package id.pribeza.android.authentication

import android.app.Activity
import android.content.Intent
import android.support.design.widget.BottomNavigationView
import android.view.View
import android.widget.EditText
import android.widget.TextView

import com.google.android.gms.auth.api.signin.GoogleSignIn

import id.pribeza.android.R
import id.pribeza.android.TestServer
import id.pribeza.android.data.UserModel
import id.pribeza.android.registerAndLogin
import id.pribeza.android.screen.authentication.login.LoginActivity
import id.pribeza.android.screen.authentication.register.RegisterActivity
import id.pribeza.android.screen.main.MainActivity
import id.pribeza.android.screen.profile.ProfileFragment
import id.pribeza.android.util.SessionUtils
import id.pribeza.android.waitUntil

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith

import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

fun Activity.click(id: Int) = findViewById<View>(id).performClick()

fun Activity.type(id: Int, text: String) = findViewById<EditText>(id).setText(text)

fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()

/**
 * Returns the text of the latest toast, or null when none has been shown.
 */
fun toast(): String? = ShadowToast.getTextOfLatestToast()

fun MainActivity.profileTab() {
    findViewById<BottomNavigationView>(R.id.bottomNavigationViewMainNavigation).selectedItemId = R.id.menuMainProfile
}

fun MainActivity.shown() = supportFragmentManager.findFragmentById(R.id.frameLayoutMainContainer)

/**
 * Each call takes the intent off the shadow's queue, so the next call returns the following one.
 * If nothing was started for a result, reading intent fails with a null pointer.
 */
fun Activity.nextStarted(): Intent = shadowOf(this).nextStartedActivityForResult.intent

@RunWith(RobolectricTestRunner::class)
class LoginTest {

    @Before
    fun startServer() {
        TestServer.server
    }

    @Test
    fun registeredUserLogsInFromProfileTabAndSeesTheirName() {
        registerAndLogin("masuk@contoh.id", name = "Abu Hamzah") // only creates the user: the app stays logged out
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.profileTab()
        // With no session, selecting the profile tab starts the login screen for a result instead
        // of showing the profile.
        val request = main.nextStarted()
        assertEquals(LoginActivity::class.java.name, request.component!!.className)

        val login = Robolectric.buildActivity(LoginActivity::class.java, request).setup().get()
        // A tap with nothing typed opens the email form. The two asserts check that the form shows
        // and the Google button hides.
        login.click(R.id.buttonLoginLogin)
        assertEquals(View.VISIBLE, login.findViewById<View>(R.id.linearLayoutLoginForm).visibility)
        assertEquals(View.GONE, login.findViewById<View>(R.id.buttonLoginSignInWithGoogle).visibility)
        login.type(R.id.editTextLoginEmail, "masuk@contoh.id")
        login.type(R.id.editTextLoginPassword, "rahasia123")
        login.click(R.id.buttonLoginLogin)
        // The activity finishes only after the login answer is handled on the main looper, so the
        // wait keeps idling it.
        waitUntil { login.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(login).resultCode)

        // Selecting the tab again now finds the session that the successful login saved.
        main.profileTab()
        waitUntil { main.shown() is ProfileFragment }
        assertEquals("Abu Hamzah", main.text(R.id.textViewProfileName))
        assertEquals("masuk@contoh.id", main.text(R.id.textViewProfileEmail))
    }

    @Test
    fun emptyFieldIsRefusedBeforeAnyRequestAndWrongPasswordWithServerMessage() {
        registerAndLogin("salah@contoh.id")
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        login.click(R.id.buttonLoginLogin)
        login.type(R.id.editTextLoginEmail, "salah@contoh.id")
        login.click(R.id.buttonLoginLogin)
        assertEquals(login.getString(R.string.error_email_or_password_is_empty), toast())
        assertNull(ShadowDialog.getLatestDialog()) // no progress: the presenter was never called

        login.type(R.id.editTextLoginPassword, "bukan-sandinya")
        login.click(R.id.buttonLoginLogin)
        // The empty-field toast is still the latest one, so the wait ends when the server's answer
        // replaces it. That answer is the general error text, a comma and the server's message.
        waitUntil { toast() != login.getString(R.string.error_email_or_password_is_empty) }
        assertEquals("${login.getString(R.string.error_general)}, Password salah", toast())
        assertFalse(login.isFinishing)
        assertFalse(SessionUtils.isLoggedIn(login))
    }

    @Test
    fun googleSignInCreatesTheUserFromLoginAndFindsItFromRegister() {
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        val created = signInWithGoogle(login, R.id.buttonLoginSignInWithGoogle)
        // Logging out makes the register screen's sign-in start without a session. The same Google
        // email must then lead to the same user id.
        SessionUtils.logout(login)

        val register = Robolectric.buildActivity(RegisterActivity::class.java).setup().get()
        val found = signInWithGoogle(register, R.id.buttonRegisterMasuk)
        assertEquals(created.userId, found.userId)
        assertEquals("Ummu Salamah", found.name)
    }

    /** Taps the Google button and answers the sign-in as the account chooser would: first dismissed, then with an account. */
    private fun signInWithGoogle(activity: Activity, button: Int): UserModel {
        activity.click(button)
        val request = activity.nextStarted()
        assertEquals(GoogleSignIn.ACTION_SIGN_IN, request.action)
        // A cancelled result must leave the activity open. Only the OK result with token, name and
        // email signs in.
        shadowOf(activity).receiveResult(request, Activity.RESULT_CANCELED, null)
        assertFalse(activity.isFinishing)

        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, Intent()
                .putExtra(GoogleSignIn.EXTRA_ID_TOKEN, "token-google")
                .putExtra(GoogleSignIn.EXTRA_DISPLAY_NAME, "Ummu Salamah")
                .putExtra(GoogleSignIn.EXTRA_EMAIL, "google@contoh.id"))
        waitUntil { activity.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        // The session the app saved must hold the email from the sign-in answer.
        return SessionUtils.getLoggedUser(activity)!!.also { assertEquals("google@contoh.id", it.email) }
    }
}
