/*
 * Robolectric tests of the launcher's location flow and the main screen's bottom tabs, with
 * TestServer's data behind them. The location tests start SplashActivity from the package's launch
 * intent. They drive LocationManager through its shadow with a last known fix, a simulated update,
 * or removed or disabled providers. Each then waits for MainActivity to be started and the splash
 * to finish, and reads the coordinates saved in shared preferences. The tab tests build
 * MainActivity directly and check which fragment fills its container. Results of activities
 * started for a result are handed back by hand with receiveResult.
 */
package id.pribeza.android.home

import android.app.Activity
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.provider.Settings
import android.view.View

import id.pribeza.android.R
import id.pribeza.android.TestServer
import id.pribeza.android.registerAndLogin
import id.pribeza.android.screen.authentication.login.LoginActivity
import id.pribeza.android.screen.authentication.login_choices.LoginChoicesFragment
import id.pribeza.android.screen.favorite.FavoriteFragment
import id.pribeza.android.screen.home.HomeFragment
import id.pribeza.android.screen.main.MainActivity
import id.pribeza.android.screen.profile.ProfileFragment
import id.pribeza.android.screen.search.search_filter.SearchFilterFragment
import id.pribeza.android.screen.splash.SplashActivity
import id.pribeza.android.shared.custom_view.BottomNavigationViewEx
import id.pribeza.android.util.SessionUtils
import id.pribeza.android.waitUntil

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith

import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Job 1 (the launcher's location flow) and job 2 (the main screen's tabs). */
@RunWith(RobolectricTestRunner::class)
class StartTest {

    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * A getter, not a stored value, so each test reads the shadow of the LocationManager of the
     * application Robolectric sets up for it.
     */
    private val locations get() = shadowOf(app.getSystemService(LocationManager::class.java))

    @Before
    fun startServer() {
        // Only reads the property, so whatever its initialiser does has happened before each test
        // runs.
        TestServer.server
    }

    /**
     * Registers the fix as the GPS provider's last known location and returns it, so a splash
     * launched afterwards can find it without waiting for an update.
     */
    private fun fix() = Location(LocationManager.GPS_PROVIDER).apply {
        latitude = -6.5971
        longitude = 106.806
        time = System.currentTimeMillis()
        locations.setLastKnownLocation(LocationManager.GPS_PROVIDER, this)
    }

    /**
     * Grants every permission SplashActivity lists, so a later permission check by the activity
     * passes.
     */
    private fun grant() = shadowOf(app).grantPermissions(*SplashActivity.permissionsNeeded)

    private fun launch(): SplashActivity {
        val launcher = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        // Proves the launcher entry is SplashActivity before building it; setup() then takes it
        // through create, start and resume.
        assertEquals(SplashActivity::class.java.name, launcher.component!!.className)
        return Robolectric.buildActivity(SplashActivity::class.java, launcher).setup().get()
    }

    private fun assertOpensMain(splash: SplashActivity) {
        // Polls because the fix is read asynchronously. Each nextStartedActivity call removes the
        // intent it returns from the shadow's queue, so any other started activity is dropped
        // while waiting.
        waitUntil { shadowOf(splash).nextStartedActivity?.component?.className == MainActivity::class.java.name }
        assertTrue(splash.isFinishing)
    }

    /**
     * Reads the preferences file "key-location" in private mode. If either key is missing,
     * Kotlin's String? plus gives "null", so an unsaved location reads as "null,null".
     */
    private fun savedLocation() = app.getSharedPreferences("key-location", 0).let {
        it.getString("location-latitude-preference", null) + "," + it.getString("location-longitude-preference", null)
    }

    @Test
    fun launcherAsksPermissionThenSavesFixAndOpensMain() {
        fix()
        val splash = launch()
        // Nothing is granted yet, so launching must have asked for every permission SplashActivity
        // lists, in that order.
        val asked = shadowOf(splash).lastRequestedPermission
        assertEquals(SplashActivity.permissionsNeeded.toList(), asked.requestedPermissions.toList())
        grant()
        // A fresh IntArray holds zeros, and 0 is PackageManager.PERMISSION_GRANTED, so every
        // requested permission reports as granted.
        splash.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, IntArray(asked.requestedPermissions.size))
        assertOpensMain(splash)
        // The fix from fix(), -6.5971 and 106.806, is saved as latitude and longitude joined by a
        // comma.
        assertEquals("-6.5971,106.806", savedLocation())
    }

    @Test
    fun leftWhileWaitingForTheFirstFixGetsItOnReturn() {
        // Granted before launch, so the splash can go straight to asking for location updates
        // without a permission dialog.
        grant()
        val launcher = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val splash = Robolectric.buildActivity(SplashActivity::class.java, launcher).setup()
        shadowOf(Looper.getMainLooper()).idle()
        // Away long enough for the removal of the updates to complete.
        splash.pause()
        shadowOf(Looper.getMainLooper()).idle()
        splash.resume()
        shadowOf(Looper.getMainLooper()).idle()
        // There is no last known fix in this test, so this update after the return is the first
        // location the splash gets, and its values are the ones saved.
        locations.simulateLocation(Location(LocationManager.GPS_PROVIDER).apply { latitude = -6.2; longitude = 106.8 })
        assertOpensMain(splash.get())
        assertEquals("-6.2,106.8", savedLocation())
    }

    @Test
    fun noLocationProviderFallsBackToDefaultLocation() {
        grant()
        // With both providers removed the splash has nowhere to get a fix. It shows the
        // error_location toast and saves the built-in default coordinates instead.
        locations.removeProvider(LocationManager.GPS_PROVIDER)
        locations.removeProvider(LocationManager.NETWORK_PROVIDER)
        val splash = launch()
        assertOpensMain(splash)
        assertEquals(app.getString(R.string.error_location), ShadowToast.getTextOfLatestToast())
        assertEquals("-6.914744,107.609810", savedLocation())
    }

    @Test
    fun locationSwitchedOffAsksSettingsThenButtonRetries() {
        grant()
        // Providers that exist but are disabled lead the splash to send the user to the system
        // location settings, not to the default location.
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, false)
        locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false)
        val splash = launch()
        shadowOf(Looper.getMainLooper()).idle()
        val settings = shadowOf(splash).nextStartedActivityForResult
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, settings.intent.action)
        // The request code 1004 lets the splash tell the settings result apart from other results
        // it receives.
        assertEquals(1004, settings.requestCode)

        // A cancelled return from settings shows the retry button. The button click then needs GPS
        // enabled and a last known fix to go on to MainActivity.
        shadowOf(splash).receiveResult(settings.intent, Activity.RESULT_CANCELED, null)
        val button = splash.findViewById<View>(R.id.buttonSplashOpenSettings)
        assertEquals(View.VISIBLE, button.visibility)
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        fix()
        button.performClick()
        assertOpensMain(splash)
        assertEquals("-6.5971,106.806", savedLocation())
    }

    @Test
    fun tabsSwitchScreensAndProfileOpensLoginForGuest() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Each call reads the fragment currently in the main container, so it reflects the latest
        // tap.
        val shown = { main.supportFragmentManager.findFragmentById(R.id.frameLayoutMainContainer) }
        // Performs the click and then runs the main looper, so any fragment transaction the tap
        // posts is applied before the check.
        val tap = { id: Int ->
            main.findViewById<View>(id).performClick()
            shadowOf(Looper.getMainLooper()).idle()
        }
        tap(R.id.menuMainSearch)
        assertTrue(shown() is SearchFilterFragment)
        tap(R.id.menuMainFavorite)
        assertTrue(shown() is FavoriteFragment)
        tap(R.id.menuMainHome)
        assertTrue(shown() is HomeFragment)

        tap(R.id.menuMainProfile)
        // A guest's tap on the profile tab starts LoginActivity for a result with request code
        // 1002, and the home fragment stays shown.
        val login = shadowOf(main).nextStartedActivityForResult
        assertEquals(LoginActivity::class.java.name, login.intent.component!!.className)
        assertEquals(1002, login.requestCode)
        assertTrue(shown() is HomeFragment)

        // Logged in there: the profile shows.
        SessionUtils.login(app, registerAndLogin("tab-${System.nanoTime()}@contoh.id"))
        // The session is stored before the RESULT_OK result arrives, so MainActivity finds a
        // logged-in user and now shows ProfileFragment. The nanoTime suffix gives each run a
        // different address.
        shadowOf(main).receiveResult(login.intent, Activity.RESULT_OK, Intent())
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(shown() is ProfileFragment)
    }

    @Test
    fun fromDialogExtraOpensLoginChoicesUnderProfile() {
        // The extra is enough on its own. MainActivity opens LoginChoicesFragment under the
        // profile tab, selects that tab and starts no activity.
        val intent = Intent(app, MainActivity::class.java).putExtra("from-dialog-data", "from-dialog-data")
        val main = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        assertTrue(main.supportFragmentManager.findFragmentById(R.id.frameLayoutMainContainer) is LoginChoicesFragment)
        assertEquals(R.id.menuMainProfile, main.findViewById<BottomNavigationViewEx>(R.id.bottomNavigationViewMainNavigation).selectedItemId)
        assertNull(shadowOf(main).nextStartedActivity)
    }
}
