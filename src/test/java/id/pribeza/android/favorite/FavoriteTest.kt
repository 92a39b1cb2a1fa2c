/*
 * Robolectric tests that drive the favorite tab of MainActivity and the search result list against
 * TestServer, ticking the favorite and reminder boxes and checking the server's agenda records and
 * calendar events. Each test logs in a freshly registered user, seeds reminders through the
 * repository with remind() and opens a screen with openFavoriteTab or openUstadzResults, which
 * stores its controller in screen. Rows are reached through row(), which lays the list out first,
 * and asynchronous results are polled with waitUntil. leaveBeforeTheAnswers tears down whatever
 * screen holds, so it must follow one of the open helpers.
 */
package id.pribeza.android.favorite

import android.Manifest
import android.accounts.AccountManager
import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.support.design.widget.BottomNavigationView
import android.support.v4.app.DialogFragment
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.TextView

import com.google.api.client.extensions.android.http.AndroidHttp
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential
import com.google.api.client.json.jackson2.JacksonFactory
import com.google.api.client.util.DateTime
import com.google.api.services.calendar.Calendar
import com.google.api.services.calendar.CalendarScopes
import com.google.api.services.calendar.model.Event
import com.google.api.services.calendar.model.EventDateTime

import id.pribeza.android.R
import id.pribeza.android.TestServer
import id.pribeza.android.agenda
import id.pribeza.android.assertEventFor
import id.pribeza.android.googleAccountOnDevice
import id.pribeza.android.letLateAnswersArrive
import id.pribeza.android.PhoneOutsideJakarta
import id.pribeza.android.data.KajianModel
import id.pribeza.android.data.UserModel
import id.pribeza.android.data.source.PribeZaRepository
import id.pribeza.android.registerAndLogin
import id.pribeza.android.screen.favorite.KajianAdapter as FavoriteAdapter
import id.pribeza.android.screen.main.MainActivity
import id.pribeza.android.screen.search.search_result.SearchResultActivity
import id.pribeza.android.screen.search.search_result.list.KajianAdapter as SearchAdapter
import id.pribeza.android.util.AppConstant
import id.pribeza.android.util.SessionUtils
import id.pribeza.android.waitUntil

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

@RunWith(RobolectricTestRunner::class)
class FavoriteTest {

    /**
     * A getter, so each use reads the application of the test now running; Robolectric makes a new
     * one per test.
     */
    private val context get() = RuntimeEnvironment.getApplication()
    @get:Rule
    val phone = PhoneOutsideJakarta()
    /** The screen opened last. */
    private lateinit var screen: ActivityController<out Activity>

    @Before
    fun setUp() {
        // Only reads TestServer.server and drops the value, so any setup done by its getter or
        // initializer runs before each test body.
        TestServer.server
    }

    /** Ticks both boxes of the first row and leaves: neither answer nor calendar task reaches the closed screen. */
    private fun leaveBeforeTheAnswers(list: RecyclerView) {
        list.row(0).findViewById<View>(R.id.checkBoxKajianFavorite).performClick()
        list.row(0).findViewById<View>(R.id.checkBoxKajianReminder).performClick()
        // The controller torn down is the one stored by the last open helper; pause, stop and
        // destroy run in the lifecycle's order.
        screen.pause().stop().destroy()
        letLateAnswersArrive()
    }

    // ---- the jobs ----

    @Test
    fun favoriteTabListsOnlyTheLoggedInUsersReminders() {
        // Pairs each new user with the kajian they remind: one user gets kajian 1 with event id
        // "acara-1", the other kajian 7 with "acara-7".
        val users = listOf("1", "7").map { kajianId -> login().also { remind(it, kajianId, "acara-$kajianId") } to kajianId }
        for ((user, kajianId) in users) {
            // The session is switched before a new MainActivity is built, so the tab loads that
            // user's list; the equality check fails if the other user's kajian shows too.
            SessionUtils.login(context, user)
            val list = openFavoriteTab().findViewById<RecyclerView>(R.id.recyclerViewFavorite)
            waitUntil { list.items().isNotEmpty() }
            assertEquals(listOf(kajianId), list.items().map { it.id })
        }
    }

    @Test
    fun reminderOnASearchResultAsksForAnAccountThenAddsACalendarEventThatTheServerRecordCarriesAndRemovesBoth() {
        val user = login()
        googleAccountOnDevice(ACCOUNT)
        val activity = openUstadzResults()
        val list = activity.findViewById<RecyclerView>(R.id.recyclerViewSearchResultList)
        val kajian = list.items()[0]
        // Counted before the click so the later check is a difference of one and tolerates events
        // left by other tests on the shared server.
        val eventsBefore = TestServer.server.calendarEvents.size

        // With no account name saved yet, this click starts the account picker instead of a
        // calendar task, as the next assert checks by class name.
        list.row(0).findViewById<View>(R.id.checkBoxKajianReminder).performClick()
        val picker = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals("android.accounts.ChooseTypeAndAccountActivity", picker.component!!.className)
        // Feeds the picker's answer back as RESULT_OK; the screen must store the chosen name,
        // which SessionUtils then returns.
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, ACCOUNT))
        assertEquals(ACCOUNT, SessionUtils.getAccountName(context))

        // Waits for both the server record and the row's flag, since the calendar insert and the
        // reminder post finish asynchronously.
        waitUntil { agenda(user).isNotEmpty() && list.items()[0].isReminderActive == 1 }
        // single() fails if more than one reminder was recorded for this user.
        val eventId = agenda(user).single().reminderId!!
        assertEquals(eventsBefore + 1, TestServer.server.calendarEvents.size)
        assertEventFor(kajian, eventId)

        // The second click turns the reminder off; both the record and the calendar event with
        // that id must go.
        list.row(0).findViewById<View>(R.id.checkBoxKajianReminder).performClick()
        waitUntil { agenda(user).isEmpty() }
        assertTrue(TestServer.server.calendarEvents.none { it["id"].asString == eventId })
        leaveBeforeTheAnswers(list)
    }

    @Test
    fun reminderToggleOnTheFavoriteTabDeletesTheCalendarEventAndTheRecordThenAddsThemAgain() {
        val user = login()
        googleAccountOnDevice(ACCOUNT)
        // Saving the account name up front means the click below skips the picker.
        SessionUtils.saveAccountName(context, ACCOUNT)
        // Makes a real event first, so turning the reminder off must delete an event the screen
        // did not create itself.
        val oldEventId = calendarEvent()
        remind(user, "4", oldEventId)
        val list = openFavoriteTab().findViewById<RecyclerView>(R.id.recyclerViewFavorite)
        waitUntil { list.items().isNotEmpty() }
        val kajian = list.items()[0]

        list.row(0).findViewById<View>(R.id.checkBoxKajianReminder).performClick()
        waitUntil { agenda(user).isEmpty() && list.items()[0].isReminderActive == 0 }
        assertTrue(TestServer.server.calendarEvents.none { it["id"].asString == oldEventId })

        // Turning it on again makes a new event, whose id is read fresh from the agenda rather
        // than reusing oldEventId.
        list.row(0).findViewById<View>(R.id.checkBoxKajianReminder).performClick()
        waitUntil { agenda(user).isNotEmpty() }
        assertEventFor(kajian, agenda(user).single().reminderId!!)
        leaveBeforeTheAnswers(list)
    }

    @Test
    fun favoriteToggleOnTheFavoriteTabReachesTheServer() {
        val user = login()
        // A reminder with a placeholder event id is enough for kajian 2 to appear on the favorite
        // tab.
        remind(user, "2", "acara-2")
        val list = openFavoriteTab().findViewById<RecyclerView>(R.id.recyclerViewFavorite)
        waitUntil { list.items().isNotEmpty() }

        list.row(0).findViewById<View>(R.id.checkBoxKajianFavorite).performClick()
        // The flag goes 0 to 1 on the server and in the adapter, then back to 0 after the second
        // click.
        waitUntil { agenda(user)[0].isFavorited == 1 && list.items()[0].isFavorited == 1 }
        list.row(0).findViewById<View>(R.id.checkBoxKajianFavorite).performClick()
        waitUntil { agenda(user)[0].isFavorited == 0 }
    }

    @Test
    fun guestGetsTheGetStartedDialogOnTheFavoriteTab() {
        val activity = openFavoriteTab()
        // A plain cast: if no dialog was shown, the test fails with an exception rather than an
        // assertion.
        val dialog = activity.supportFragmentManager.findFragmentByTag(AppConstant.FragmentTag.GET_STARTED_DIALOG_TAG) as DialogFragment
        assertEquals(context.getString(R.string.get_started_reminder_title),
                dialog.view!!.findViewById<TextView>(R.id.textViewGetStartedTitle).text.toString())
    }

    // ---- faults found ----

    /** The saved account was removed from the device: the picker opens (this used to recurse without end). */
    @Test
    fun aSavedAccountNoLongerOnTheDeviceLeadsToTheAccountPicker() {
        login()
        shadowOf(context).grantPermissions(Manifest.permission.GET_ACCOUNTS)
        // Saves an account name that googleAccountOnDevice never added, so the saved account is
        // not on the device.
        SessionUtils.saveAccountName(context, "lama@gmail.com")
        val activity = openUstadzResults()
        activity.findViewById<RecyclerView>(R.id.recyclerViewSearchResultList).row(0)
                .findViewById<View>(R.id.checkBoxKajianReminder).performClick()
        assertEquals("android.accounts.ChooseTypeAndAccountActivity",
                shadowOf(activity).nextStartedActivityForResult.intent.component!!.className)
    }

    // ---- helpers ----

    private fun login(): UserModel = registerAndLogin("agenda-${System.nanoTime()}@contoh.id").also { SessionUtils.login(context, it) }

    /** Posts a reminder for the user as the home feed does. */
    private fun remind(user: UserModel, kajianId: String, eventId: String) {
        // The body holds a one-element data list; blockingFirst waits for the server's answer,
        // which must carry status 201.
        val data = JSONObject().put("id_kajian", kajianId).put("calendar_event_id", eventId)
        val answer = PribeZaRepository.getInstance().postReminder(mapOf("id_user" to user.userId, "data" to listOf(data)), user.token).blockingFirst()
        assertEquals(201, answer.statusCode)
    }

    /** An event already in the account's calendar, made as the app's tasks make theirs. */
    private fun calendarEvent(): String {
        // Credential for the full calendar scope, using the same account the tests place on the
        // device.
        val credential = GoogleAccountCredential.usingOAuth2(context, listOf(CalendarScopes.CALENDAR)).setSelectedAccountName(ACCOUNT)
        // Start and end are the same instant, so the event has zero length.
        val time = EventDateTime().setDateTime(DateTime("2026-12-19T19:30:00.000+07:00"))
        // Rooted at CALENDAR_ROOT_URL and inserted into the primary calendar; returns the id the
        // server assigns.
        return Calendar.Builder(AndroidHttp.newCompatibleTransport(), JacksonFactory.getDefaultInstance(), credential)
                .setRootUrl(AppConstant.URL.CALENDAR_ROOT_URL).setApplicationName("test").build()
                .events().insert("primary", Event().setSummary("lama").setStart(time).setEnd(time)).execute().id
    }

    private fun openFavoriteTab(): MainActivity {
        // setup() runs create, start and resume; the controller is kept in screen for later
        // teardown.
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().also { screen = it }.get()
        activity.findViewById<BottomNavigationView>(R.id.bottomNavigationViewMainNavigation).selectedItemId = R.id.menuMainFavorite
        // Running the main looper's queued work lets the tab switch and its fragment transaction
        // complete before the caller looks for views.
        shadowOf(Looper.getMainLooper()).idle()
        return activity
    }

    private fun openUstadzResults(): SearchResultActivity {
        // The extra selects the ustadz filter, matching the key the search screen reads.
        val intent = Intent(context, SearchResultActivity::class.java).putExtra("search-key-data", context.getString(R.string.search_filter_text_ustadz))
        val activity = Robolectric.buildActivity(SearchResultActivity::class.java, intent).setup().also { screen = it }.get()
        // As a tap on an ustadz of the list does
        activity.setSearchViewQuery("Ustadz Abdullah Hakim")
        // Both safe calls are needed: the list may not be found yet, and items() returns empty for
        // an unset adapter.
        waitUntil { activity.findViewById<RecyclerView>(R.id.recyclerViewSearchResultList)?.items()?.isNotEmpty() == true }
        return activity
    }

    /**
     * The favorite adapter's list is used as is, while the search adapter holds mixed items, so
     * only KajianModel entries are kept; any other adapter, or none, gives an empty list, which
     * waits read as not loaded yet.
     */
    private fun RecyclerView.items(): List<KajianModel> = when (val a = adapter) {
        is FavoriteAdapter -> a.kajianItems
        is SearchAdapter -> a.kajianItems.filterIsInstance<KajianModel>()
        else -> listOf()
    }

    private fun RecyclerView.row(position: Int): View {
        // An exact 1080 by 1920 layout pass makes the list bind view holders; without it
        // findViewHolderForAdapterPosition returns null and the !! throws. There is no scrolling,
        // so only rows that fit on that screen can be reached.
        measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        layout(0, 0, 1080, 1920)
        return findViewHolderForAdapterPosition(position)!!.itemView
    }

    companion object {
        /**
         * Used both for the device account and the picker's result, so the name the screen saves
         * matches the account on the device.
         */
        const val ACCOUNT = "fulan@gmail.com"
    }
}
