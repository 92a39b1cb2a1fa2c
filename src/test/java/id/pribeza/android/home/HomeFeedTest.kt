/*
 * Robolectric tests of MainActivity's home feed against TestServer: paging, the error view with
 * retry and the cached list when offline, choosing a city through SearchResultActivity, the
 * favorite and reminder buttons, the guest dialog and sharing. The getters re-read controller on
 * each use, so they always reflect the latest activity and adapter; start(), or assigning
 * controller directly, must come before them. Rows are reached by laying the RecyclerView out at a
 * fixed size and scrolling, and asynchronous work is awaited with waitUntil. Expected lists are
 * built by asking the repository for the same pages the feed shows.
 */
package id.pribeza.android.home

import android.accounts.AccountManager
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.SearchView
import android.view.View
import android.widget.TextView

import com.google.gson.Gson

import id.pribeza.android.R
import id.pribeza.android.TestServer
import id.pribeza.android.agenda
import id.pribeza.android.assertEventFor
import id.pribeza.android.data.KajianModel
import id.pribeza.android.data.source.PribeZaRepository
import id.pribeza.android.forgetFileProviderRoots
import id.pribeza.android.googleAccountOnDevice
import id.pribeza.android.letLateAnswersArrive
import id.pribeza.android.PhoneOutsideJakarta
import id.pribeza.android.registerAndLogin
import id.pribeza.android.screen.authentication.login_choices.LoginChoicesFragment
import id.pribeza.android.screen.home.KajianAdapter
import id.pribeza.android.screen.kajian_detail.KajianDetailActivity
import id.pribeza.android.screen.main.MainActivity
import id.pribeza.android.screen.search.search_result.SearchResultActivity
import id.pribeza.android.shared.custom_view.BottomNavigationViewEx
import id.pribeza.android.util.AppConstant
import id.pribeza.android.util.KajianPreferenceUtils
import id.pribeza.android.util.SessionUtils
import id.pribeza.android.waitUntil

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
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
import org.robolectric.shadows.ShadowToast

/** Jobs 3 and 4 (the home feed and its city), and 8-10 as they start from it. */
@RunWith(RobolectricTestRunner::class)
class HomeFeedTest {

    private val repository get() = PribeZaRepository.getInstance()
    private lateinit var controller: ActivityController<MainActivity>
    private val main get() = controller.get()
    private val recycler get() = main.findViewById<RecyclerView>(R.id.recyclerViewHome)
    /**
     * The cast fails if the feed's adapter is not the home KajianAdapter.
     */
    private val items get() = (recycler.adapter as KajianAdapter).kajianItems
    /**
     * The feed mixes kajian with other items such as section headers and the load-more marker;
     * this keeps only the kajian.
     */
    private val kajian get() = items.filterIsInstance<KajianModel>()
    /**
     * Kajian become their names and other items stay as they are, so headers and markers take part
     * in the comparisons.
     */
    private val names get() = items.map { (it as? KajianModel)?.name ?: it }

    @get:Rule
    val phone = PhoneOutsideJakarta()

    @Before
    fun startServer() {
        // Only reads TestServer.server and drops the value, so any setup done by its getter or
        // initializer runs before each test.
        TestServer.server
    }

    private fun start() {
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        // Waits until at least one kajian has arrived from the server.
        waitUntil { kajian.isNotEmpty() }
    }

    private fun layout() {
        recycler.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        recycler.layout(0, 0, 1080, 1920)
    }

    /**
     * The first layout gives the list a size; scrollToPosition only takes effect on the next
     * layout, so the second pass binds the wanted row.
     */
    private fun row(position: Int): View {
        layout()
        recycler.scrollToPosition(position)
        layout()
        return recycler.findViewHolderForAdapterPosition(position)!!.itemView
    }

    private fun click(position: Int, id: Int) = row(position).findViewById<View>(id).performClick()

    /**
     * Expected names for one page: the header string, then the five names from getHome. For
     * example, page(1) is the header followed by five names.
     */
    private fun page(page: Int, city: String = "") =
            listOf("Ngaji Dimana Hari Ini?") + repository.getHome(city, 5, page).blockingFirst().results.map { it.name }

    @Test
    fun feedShowsKajianLoadsNextPageAndOpensDetail() {
        start()
        // Row 0 is the header, so kajian start at position 1.
        assertEquals(page(1), names)

        layout()
        // Scrolling far past the end triggers the next load, and the marker string stays last
        // until that page arrives.
        recycler.scrollBy(0, 100000)
        assertEquals("load-more-data", items.last())
        // Ten means two pages of five; the marker has been replaced by the second page.
        waitUntil { kajian.size == 10 }
        assertEquals(page(1) + page(2), names)

        // Row 1 is the first kajian; the detail screen receives it as JSON under
        // "kajian-detail-data".
        row(1).performClick()
        val detail = shadowOf(main).nextStartedActivity
        assertEquals(KajianDetailActivity::class.java.name, detail.component!!.className)
        assertEquals(kajian[0].id, Gson().fromJson(detail.getStringExtra("kajian-detail-data"), KajianModel::class.java).id)
    }

    @Test
    fun errorViewRetriesAndOfflineFeedShowsCachedList() {
        // A lambda, so each call re-reads the current visibility.
        val error = { main.findViewById<View>(R.id.linearLayoutErrorContainer).visibility }
        // The finally block brings the feed back up even when an assertion fails, so later tests
        // are not affected.
        TestServer.server.setHomeFeedDown(true)
        try {
            controller = Robolectric.buildActivity(MainActivity::class.java).setup()
            waitUntil { error() == View.VISIBLE }
            assertEquals(main.getString(R.string.error_general), ShadowToast.getTextOfLatestToast())

            TestServer.server.setHomeFeedDown(false)
            main.findViewById<View>(R.id.buttonErrorRetry).performClick()
            waitUntil { kajian.isNotEmpty() }
            val shown = names

            TestServer.server.setHomeFeedDown(true)
            // Resuming triggers a reload while the feed is down; the list shown before must remain
            // and the error view stay hidden.
            controller.pause().resume()
            waitUntil { main.findViewById<View>(R.id.progressBarHome).visibility == View.GONE }
            assertEquals(shown, names)
            assertEquals(View.GONE, error())
        } finally {
            TestServer.server.setHomeFeedDown(false)
        }
    }

    @Test
    fun headerCityChoiceReloadsFeedForThatCity() {
        start()
        row(0).findViewById<View>(R.id.textViewKajianSectionHeaderLocation).performClick()
        val started = shadowOf(main).nextStartedActivity
        // Tapping the header's location opens search with the home location filter as its key.
        assertEquals(main.getString(R.string.search_filter_text_location_home), started.getStringExtra(AppConstant.IntentData.SEARCH_KEY_DATA))

        val search = Robolectric.buildActivity(SearchResultActivity::class.java, started).setup().get()
        shadowOf(search).clickMenuItem(R.id.menuSearchSubmitSearch)
        search.findViewById<SearchView>(R.id.searchViewSearchResult).setQuery("Kota Bogor", true)
        // Submitting a city finishes the search screen.
        assertTrue(search.isFinishing)

        controller.pause().resume()
        // Resuming reloads the feed for the saved city.
        waitUntil { kajian.isNotEmpty() && kajian[0].city == "Kota Bogor" }
        val bogor = repository.getHome("Kota Bogor", 5, 1).blockingFirst()
        // Expected order: header, page 1 for that city, then the "Rekomendasi Kajian" header
        // followed by the nearest results.
        assertEquals(page(1, "Kota Bogor") + "Rekomendasi Kajian" + bogor.resultsNearest.map { it.name }, names)
        assertEquals("Kota Bogor", row(0).findViewById<TextView>(R.id.textViewKajianSectionHeaderLocation).text)

        // Opened again and left by Back, then by Up, without typing: the city stays.
        val again = Robolectric.buildActivity(SearchResultActivity::class.java, started).setup().get()
        again.onBackPressed()
        assertEquals("Kota Bogor", KajianPreferenceUtils.getKajianSearch(main))
        Robolectric.buildActivity(SearchResultActivity::class.java, started).setup().get().onSupportNavigateUp()
        assertEquals("Kota Bogor", KajianPreferenceUtils.getKajianSearch(main))
    }

    @Test
    fun loggedInFavoriteToggleReachesServer() {
        // The nanoTime suffix keeps each registered email unique on the shared server.
        val user = registerAndLogin("beranda-${System.nanoTime()}@contoh.id")
        SessionUtils.login(RuntimeEnvironment.getApplication(), user)
        start()
        val id = kajian[0].id
        // Asks for up to 100 kajian for this user; first() throws if the kajian is not among them.
        val onServer = { repository.getHome("", user.userId, 100, 1).blockingFirst().results.first { it.id == id } }

        click(1, R.id.floatingActionButtonKajianLargeFavorite)
        // Position 1 is the first kajian; the adapter's flag is awaited before the server copy is
        // checked.
        waitUntil { (items[1] as KajianModel).isFavorited == 1 }
        assertEquals(1, onServer().isFavorited)
        click(1, R.id.floatingActionButtonKajianLargeFavorite)
        waitUntil { (items[1] as KajianModel).isFavorited == 0 }
        assertEquals(0, onServer().isFavorited)

        // Leaving before the answer comes: it does not reach the closed screen.
        click(1, R.id.floatingActionButtonKajianLargeFavorite)
        controller.pause().stop().destroy()
        letLateAnswersArrive()
    }

    @Test
    fun reminderAsksForAnAccountThenGivesEachKajianItsOwnCalendarEventAndOffRemovesOnlyThatOne() {
        val user = registerAndLogin("pengingat-${System.nanoTime()}@contoh.id")
        SessionUtils.login(RuntimeEnvironment.getApplication(), user)
        googleAccountOnDevice(ACCOUNT)
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        // At least two kajian are needed for the destructuring below.
        waitUntil { kajian.size >= 2 }
        val (first, second) = kajian
        // Returns null once the kajian has no agenda entry, which the removal checks rely on.
        val eventOf = { k: KajianModel -> agenda(user).firstOrNull { it.id == k.id }?.reminderId }
        val active = { position: Int -> (items[position] as KajianModel).isReminderActive == 1 }

        click(1, R.id.floatingActionButtonKajianLargeReminder)
        val picker = shadowOf(main).nextStartedActivityForResult.intent
        assertEquals("android.accounts.ChooseTypeAndAccountActivity", picker.component!!.className)
        shadowOf(main).receiveResult(picker, Activity.RESULT_OK, Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, ACCOUNT))
        waitUntil { active(1) }
        assertEventFor(first, eventOf(first)!!)

        click(2, R.id.floatingActionButtonKajianLargeReminder)
        // With the account name now saved, the second reminder starts no picker.
        assertNull(shadowOf(main).nextStartedActivityForResult)
        waitUntil { active(2) }
        val secondEvent = eventOf(second)!!
        assertEventFor(second, secondEvent)

        // Off right after on, in the same visit: only that kajian's event and reminder go.
        val firstEvent = eventOf(first)!!
        click(1, R.id.floatingActionButtonKajianLargeReminder)
        waitUntil { !active(1) }
        assertNull(eventOf(first))
        assertTrue(TestServer.server.calendarEvents.none { it["id"].asString == firstEvent })
        // Removing the first reminder must leave the second kajian's event untouched.
        assertEquals(secondEvent, eventOf(second))

        // And after the feed is reloaded.
        val shown = items[2]
        controller.pause().resume()
        // The identity check makes sure position 2 holds a new object from the reload, not the one
        // shown before.
        waitUntil { items.size > 2 && items[2] !== shown }
        click(2, R.id.floatingActionButtonKajianLargeReminder)
        // Both reminders are now off, so the agenda is empty.
        waitUntil { agenda(user).isEmpty() }
        assertTrue(TestServer.server.calendarEvents.none { it["id"].asString == secondEvent })

        // Leaving while the calendar task runs: neither it nor the server's answer reaches the closed screen.
        click(2, R.id.floatingActionButtonKajianLargeReminder)
        controller.pause().stop().destroy()
        letLateAnswersArrive()
    }

    @Test
    fun guestGetsDialogWhoseButtonLeadsToLoginChoices() {
        start()
        click(1, R.id.floatingActionButtonKajianLargeFavorite)
        // Running the main looper lets the dialog's fragment transaction complete so it can be
        // found by tag.
        shadowOf(Looper.getMainLooper()).idle()
        val dialog = main.supportFragmentManager.findFragmentByTag(AppConstant.FragmentTag.GET_STARTED_DIALOG_TAG)!!.view!!
        assertEquals(main.getString(R.string.get_started_favorite_title), dialog.findViewById<TextView>(R.id.textViewGetStartedTitle).text)

        // The dialog's button must put LoginChoicesFragment in the main container and select the
        // profile tab.
        dialog.findViewById<View>(R.id.buttonGetStartedStart).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(main.supportFragmentManager.findFragmentById(R.id.frameLayoutMainContainer) is LoginChoicesFragment)
        assertEquals(R.id.menuMainProfile, main.findViewById<BottomNavigationViewEx>(R.id.bottomNavigationViewMainNavigation).selectedItemId)
    }

    @Test
    fun shareSendsPosterAndText() {
        start()
        forgetFileProviderRoots()
        click(1, R.id.floatingActionButtonKajianLargeShare)
        var chooser: Intent? = null
        // nextStartedActivity removes the intent it returns, so it is kept in chooser once it is
        // not null.
        waitUntil { chooser = shadowOf(main).nextStartedActivity; chooser != null }
        // The chooser wraps the real send intent in EXTRA_INTENT.
        val send = chooser!!.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT)!!.startsWith(kajian[0].name))
        // The poster must be shared through the app's own file provider authority.
        assertEquals("id.pribeza.android.file_provider", send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!.authority)
    }

    companion object {
        const val ACCOUNT = "fulan@gmail.com"
    }
}
