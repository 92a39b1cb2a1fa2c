/*
 * Tests the profile tab in its two states. With a session it shows the user, and logging out
 * clears the session and brings back the login choices. Without a session the choices start the
 * register and login screens. A cancelled login leaves the choices in place, and only an OK result
 * switches the tab to the profile.
 */
package id.pribeza.android.authentication

import android.app.Activity
import android.content.Intent
import android.os.Looper

import id.pribeza.android.R
import id.pribeza.android.TestServer
import id.pribeza.android.registerAndLogin
import id.pribeza.android.screen.authentication.login.LoginActivity
import id.pribeza.android.screen.authentication.login_choices.LoginChoicesFragment
import id.pribeza.android.screen.authentication.register.RegisterActivity
import id.pribeza.android.screen.main.MainActivity
import id.pribeza.android.screen.profile.ProfileFragment
import id.pribeza.android.util.SessionUtils
import id.pribeza.android.waitUntil

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith

import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ProfileTest {

    @Before
    fun startServer() {
        TestServer.server
    }

    @Test
    fun logoutClearsTheSessionAndProfileTabShowsLoginChoices() {
        // The session is saved before the activity is built, so the main screen starts logged in.
        SessionUtils.login(RuntimeEnvironment.getApplication(), registerAndLogin("keluar@contoh.id", name = "Abu Bakar"))
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.profileTab()
        waitUntil { main.shown() is ProfileFragment }
        assertEquals("Abu Bakar", main.text(R.id.textViewProfileName))
        assertEquals("Ikhwan", main.text(R.id.textViewProfileGender))

        main.click(R.id.buttonProfileLogout)
        waitUntil { main.shown() is LoginChoicesFragment }
        assertFalse(SessionUtils.isLoggedIn(main))
    }

    @Test
    fun loginChoicesOpenLoginAndRegisterAndOnlySuccessShowsProfile() {
        val app = RuntimeEnvironment.getApplication()
        // The activity gets this extra in its intent, and the wait that follows expects the login
        // choices without any tab tap.
        val main = Robolectric.buildActivity(MainActivity::class.java,
                Intent(app, MainActivity::class.java).putExtra("from-dialog-data", "from-dialog-data")).setup().get()
        waitUntil { main.shown() is LoginChoicesFragment }
        main.click(R.id.buttonLoginChoicesRegister)
        // nextStarted takes the register intent off the queue, so the next call returns the login
        // intent.
        assertEquals(RegisterActivity::class.java.name, main.nextStarted().component!!.className)
        main.click(R.id.buttonLoginChoicesLogin)
        val cancelled = main.nextStarted()
        assertEquals(LoginActivity::class.java.name, cancelled.component!!.className)
        shadowOf(main).receiveResult(cancelled, Activity.RESULT_CANCELED, null)
        // Idling runs any posted fragment change, so the assert sees the state after the cancelled
        // result was handled.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(main.shown() is LoginChoicesFragment)

        main.click(R.id.buttonLoginChoicesLogin)
        // The session is saved before the OK result is delivered, so the profile that follows has
        // a user to show.
        SessionUtils.login(app, registerAndLogin("pilihan@contoh.id", name = "Abu Dzar"))
        shadowOf(main).receiveResult(main.nextStarted(), Activity.RESULT_OK, Intent())
        waitUntil { main.shown() is ProfileFragment }
        assertEquals("Abu Dzar", main.text(R.id.textViewProfileName))
    }
}
