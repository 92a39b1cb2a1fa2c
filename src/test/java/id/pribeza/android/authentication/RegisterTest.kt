/*
 * Tests registration through the register screen against the server replacement. A form without a
 * gender, and then one with mismatched passwords, is refused by toasts before any request. A
 * complete form creates the user, who can then log in with the stored name and gender. Registering
 * the same email a second time shows the server's refusal and keeps the screen open.
 */
package id.pribeza.android.authentication

import android.app.Activity

import id.pribeza.android.R
import id.pribeza.android.TestServer
import id.pribeza.android.data.source.PribeZaRepository
import id.pribeza.android.screen.authentication.register.RegisterActivity
import id.pribeza.android.waitUntil

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith

import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class RegisterTest {

    @Before
    fun startServer() {
        TestServer.server
    }

    @Test
    fun registerRefusesIncompleteFormAndMismatchThenCreatesTheUser() {
        val register = Robolectric.buildActivity(RegisterActivity::class.java).setup().get()
        fill(register, "daftar@contoh.id", "rahasia321")
        register.click(R.id.buttonRegisterRegister)
        assertEquals("Form belum terisi sepenuhnya", toast()) // no gender chosen
        register.click(R.id.radioButtonAkhwat)
        register.click(R.id.buttonRegisterRegister)
        assertEquals("Kata sandi tidak sesuai", toast())
        // No dialog was shown, which means no request was sent for the refused forms.
        assertNull(ShadowDialog.getLatestDialog())

        register.type(R.id.editTextRegisterPasswordConfirmation, "rahasia123")
        register.click(R.id.buttonRegisterRegister)
        waitUntil { register.isFinishing }
        assertEquals(register.getString(R.string.message_success_register), toast())
        // Logging in directly through the repository confirms that the server stored the typed
        // name and the chosen gender.
        val user = PribeZaRepository.getInstance().postLogin("daftar@contoh.id", "rahasia123").blockingFirst().result
        assertEquals("Abdullah", user.name)
        assertEquals("Akhwat", user.gender)
    }

    @Test
    fun takenEmailIsRefusedWithServerMessage() {
        val first = Robolectric.buildActivity(RegisterActivity::class.java).setup().get()
        fill(first, "terpakai@contoh.id", "rahasia123")
        first.click(R.id.radioButtonIkhwan)
        first.click(R.id.buttonRegisterRegister)
        waitUntil { first.isFinishing }

        val again = Robolectric.buildActivity(RegisterActivity::class.java).setup().get()
        fill(again, "terpakai@contoh.id", "rahasia123")
        again.click(R.id.radioButtonIkhwan)
        again.click(R.id.buttonRegisterRegister)
        // The first registration left its success toast as the latest one, so the wait ends when
        // the second answer replaces it.
        waitUntil { toast() != again.getString(R.string.message_success_register) }
        assertEquals("${again.getString(R.string.error_general)}, Email sudah terdaftar", toast())
        assertFalse(again.isFinishing)
    }

    /**
     * The name and password are fixed. Only the confirmation varies, so a test can start with a
     * mismatch.
     */
    private fun fill(activity: Activity, email: String, confirmation: String) {
        activity.type(R.id.editTextRegisterName, "Abdullah")
        activity.type(R.id.editTextRegisterEmail, email)
        activity.type(R.id.editTextRegisterPassword, "rahasia123")
        activity.type(R.id.editTextRegisterPasswordConfirmation, confirmation)
    }
}
