/*
 * Tests the kajian detail screen, opened with a kajian serialized as JSON in its intent, against
 * the server replacement. It covers the texts and directions, the poster view, the ustadz links
 * and profile, the favourite and reminder boxes of a signed-in user, the share intent, and the
 * get-started dialog for a guest. Kajian models are fetched fresh from the home feed, so their
 * favourite and reminder marks show what the server holds. Reminder tests add a Google account on
 * the device and check both the user's agenda and the calendar replacement's events.
 */
package id.pribeza.android.detail

import android.accounts.AccountManager
import android.app.Activity
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Looper
import android.provider.OpenableColumns
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.TextView

import com.google.gson.Gson

import id.pribeza.android.R
import id.pribeza.android.TestServer
import id.pribeza.android.agenda
import id.pribeza.android.assertEventFor
import id.pribeza.android.data.KajianModel
import id.pribeza.android.data.UserModel
import id.pribeza.android.data.source.PribeZaRepository
import id.pribeza.android.forgetFileProviderRoots
import id.pribeza.android.googleAccountOnDevice
import id.pribeza.android.letLateAnswersArrive
import id.pribeza.android.PhoneOutsideJakarta
import id.pribeza.android.registerAndLogin
import id.pribeza.android.screen.image_detail.ImageDetailActivity
import id.pribeza.android.screen.kajian_detail.KajianDetailActivity
import id.pribeza.android.screen.kajian_detail.UstadzAdapter
import id.pribeza.android.screen.profile_ustadz.ProfileUstadzActivity
import id.pribeza.android.shared.dialog.GetStartedDialog
import id.pribeza.android.util.AppConstant
import id.pribeza.android.util.SessionUtils
import id.pribeza.android.waitUntil

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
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
import org.robolectric.shadows.ShadowToast

/** The detail of kajian 5 of the server replacement: four ustadz, the third with a Facebook name that is no web address. */
@RunWith(RobolectricTestRunner::class)
class KajianDetailTest {

    /**
     * A getter, so each use reads the current test's application, since Robolectric gives each
     * test its own.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * Switches the time zone and locale before each test and restores them after.
     */
    @get:Rule
    val phone = PhoneOutsideJakarta()

    @Before
    fun startServer() {
        TestServer.server
    }

    /** Kajian 5 (or another) as the home feed of every city lists it (for the user, with their marks). */
    private fun kajian(user: UserModel? = null, id: String = "5"): KajianModel {
        val repository = PribeZaRepository.getInstance()
        // An empty city with a page size of 20 and page 1, so the kajian must be among the first
        // 20 items. first throws if the id is not there. With a user, the user's own favourite and
        // reminder marks come along.
        val answer = if (user == null) repository.getHome("", 20, 1) else repository.getHome("", user.userId, 20, 1)
        return answer.blockingFirst().results.first { it.id == id }
    }

    /**
     * Returns the controller rather than the activity, so a test can later pause, stop and destroy
     * the screen.
     */
    private fun detail(kajianItem: KajianModel = kajian()) = Robolectric.buildActivity(KajianDetailActivity::class.java,
            Intent(app, KajianDetailActivity::class.java).putExtra(AppConstant.IntentData.KAJIAN_DETAIL_DATA, Gson().toJson(kajianItem))).setup()

    private fun openDetail(kajianItem: KajianModel = kajian()): KajianDetailActivity = detail(kajianItem).get()

    private fun text(view: View, id: Int) = view.findViewById<TextView>(id).text.toString()

    private fun ustadzRows(activity: KajianDetailActivity): List<View> {
        val list = activity.findViewById<RecyclerView>(R.id.recyclerViewKajianDetailUstadz)
        // The list is measured at 1080 by at most 1920 and laid out so it creates a view holder
        // for each row. Any row that does not fit has no holder, and the double-bang then throws.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.AT_MOST))
        list.layout(0, 0, 1080, 1920)
        return (0 until list.adapter!!.itemCount).map { list.findViewHolderForAdapterPosition(it)!!.itemView }
    }

    @Test
    fun detailShowsTheKajianWithItsUstadzAndDirections() {
        val activity = openDetail()
        val content = activity.window.decorView

        assertEquals("Tabligh Akbar: Hijrah Sepenuh Hati", text(content, R.id.textViewKajianDetailName))
        assertEquals("Masjid Pusdai Jawa Barat", text(content, R.id.textViewKajianDetailLocation))
        assertEquals(listOf("Ustadz Abdullah Hakim", "Ustadz Fajar Ramadhan", "Ustadz Ahmad Zainal Abidin", "Ustadz Luthfi Hidayat"),
                ustadzRows(activity).map { text(it, R.id.textViewUstadzName) })

        // The directions intent carries a geo address whose end holds the location name in
        // parentheses.
        activity.findViewById<View>(R.id.buttonKajianDetailSeeDirections).performClick()
        val directions = shadowOf(activity).nextStartedActivity
        assertEquals("geo", directions.data!!.scheme)
        assertTrue(directions.dataString!!.endsWith("(Masjid Pusdai Jawa Barat)"))
    }

    @Test
    fun posterTapOpensThePosterView() {
        val activity = openDetail()
        activity.findViewById<View>(R.id.imageViewKajianDetailPoster).performClick()

        val started = shadowOf(activity).nextStartedActivity
        assertEquals(ImageDetailActivity::class.java.name, started.component!!.className)
        // The extra is the image base address followed by the poster's file name.
        assertEquals("${AppConstant.URL.BASE_IMAGE_KAJIAN_URL}kajian-05.png", started.getStringExtra(AppConstant.IntentData.IMAGE_DETAIL_DATA))

        val poster = Robolectric.buildActivity(ImageDetailActivity::class.java, started).setup().get()
        // A gone progress bar means loading ended. The 120-pixel width shows that an image was
        // actually loaded rather than left empty.
        waitUntil { poster.findViewById<View>(R.id.progressBarImageDetail).visibility == View.GONE }
        assertEquals(120, poster.findViewById<ImageView>(R.id.imageViewImageDetailContent).drawable.intrinsicWidth)
    }

    @Test
    fun ustadzLinksAndProfileOfferOnlyWebAddresses() {
        val activity = openDetail()
        // Index 2 is the third ustadz, whose Facebook name is no web address, so its icon is
        // hidden.
        val row = ustadzRows(activity)[2]
        assertEquals(View.GONE, row.findViewById<View>(R.id.imageViewUstadzFacebook).visibility)
        // The same row, bound again to the first ustadz, whose links are web addresses, shows both icons.
        val list = activity.findViewById<RecyclerView>(R.id.recyclerViewKajianDetailUstadz)
        (list.adapter as UstadzAdapter).onBindViewHolder(list.findViewHolderForAdapterPosition(2) as UstadzAdapter.ViewHolder, 0)
        // After the row is bound to position 0, the same views show the icon, so the hiding
        // depends on the data and not on the row.
        assertEquals(View.VISIBLE, row.findViewById<View>(R.id.imageViewUstadzFacebook).visibility)
        (list.adapter as UstadzAdapter).onBindViewHolder(list.findViewHolderForAdapterPosition(2) as UstadzAdapter.ViewHolder, 2)
        // The row is bound back to the third ustadz; its Instagram link still opens as a web
        // address.
        row.findViewById<View>(R.id.imageViewUstadzInstagram).performClick()
        assertEquals("https://www.instagram.com/ahmadzainal.abidin", shadowOf(activity).nextStartedActivity.dataString)

        // Tapping the row opens that ustadz's profile, which hides Facebook just as the row did.
        row.performClick()
        val profile = Robolectric.buildActivity(ProfileUstadzActivity::class.java, shadowOf(activity).nextStartedActivity).setup().get()
        assertEquals("Ustadz Ahmad Zainal Abidin", profile.findViewById<TextView>(R.id.textViewProfileUstadzName).text.toString())
        assertEquals(View.GONE, profile.findViewById<View>(R.id.imageViewProfileUstadzFacebook).visibility)
        profile.findViewById<View>(R.id.imageViewProfileUstadzInstagram).performClick()
        val link = shadowOf(profile).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, link.action)
        assertEquals("https://www.instagram.com/ahmadzainal.abidin", link.dataString)
    }

    /** Ticks and unticks one box of the detail in one visit; the server's mark follows each time. */
    private fun toggleReachesServer(email: String, boxId: Int, added: Int, removed: Int, mark: (KajianModel) -> Int) {
        // The server keeps users for the whole run, so each caller passes its own email.
        val user = registerAndLogin(email)
        SessionUtils.login(app, user)
        val activity = openDetail(kajian(user))
        val box = activity.findViewById<CheckBox>(boxId)
        // A new user has no marks, so the box starts unticked.
        assertFalse(box.isChecked)

        box.performClick()
        // The wait ends on the success message. The mark is then read from a freshly fetched
        // kajian: 1 after ticking, 0 after unticking.
        waitUntil { ShadowToast.getTextOfLatestToast() == activity.getString(added) }
        assertEquals(1, mark(kajian(user)))

        box.performClick()
        waitUntil { ShadowToast.getTextOfLatestToast() == activity.getString(removed) }
        assertEquals(0, mark(kajian(user)))
    }

    @Test
    fun favouriteOnTheDetailReachesTheServerAndIsRemoved() {
        toggleReachesServer("detail-favorit@example.com", R.id.checkBoxKajianDetailFavorite,
                R.string.message_success_add_favorite, R.string.message_success_remove_favorite) { it.isFavorited }
    }

    /** Taps the box and waits for the answer's message. */
    private fun tap(activity: KajianDetailActivity, boxId: Int, message: Int) {
        // Counting toasts first makes the wait end only at a new toast, even when its text equals
        // the previous one.
        val shown = ShadowToast.shownToastCount()
        activity.findViewById<CheckBox>(boxId).performClick()
        waitUntil { ShadowToast.shownToastCount() > shown }
        assertEquals(activity.getString(message), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun reminderOnTheDetailAsksForAnAccountGivesEachKajianItsOwnCalendarEventAndOffRemovesOnlyThatOne() {
        // nanoTime makes the email new every time, since registrations stay on the server for the
        // whole run.
        val user = registerAndLogin("detail-pengingat-${System.nanoTime()}@example.com")
        SessionUtils.login(app, user)
        googleAccountOnDevice(ACCOUNT)
        // Maps a kajian id to the reminder id in the user's agenda, or null when it is not there.
        // assertEventFor finds the calendar event by that id.
        val eventOf = { id: String -> agenda(user).firstOrNull { it.id == id }?.reminderId }

        val five = openDetail(kajian(user))
        five.findViewById<CheckBox>(R.id.checkBoxKajianDetailReminder).performClick()
        // No account has been chosen yet, so the tap starts the system account picker for a
        // result. Answering with the account name lets the reminder go on.
        val picker = shadowOf(five).nextStartedActivityForResult.intent
        assertEquals("android.accounts.ChooseTypeAndAccountActivity", picker.component!!.className)
        shadowOf(five).receiveResult(picker, Activity.RESULT_OK, Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, ACCOUNT))
        waitUntil { eventOf("5") != null }
        val fiveEvent = eventOf("5")!!
        assertEventFor(kajian(user), fiveEvent)

        // A second kajian: no picker; off right after on removes only its event and reminder.
        val one = openDetail(kajian(user, "1"))
        tap(one, R.id.checkBoxKajianDetailReminder, R.string.message_success_add_reminder)
        // The chosen account is remembered, so the second kajian starts no picker.
        assertNull(shadowOf(one).nextStartedActivityForResult)
        val oneEvent = eventOf("1")!!
        assertEventFor(kajian(user, "1"), oneEvent)
        tap(one, R.id.checkBoxKajianDetailReminder, R.string.message_success_remove_reminder)
        assertNull(eventOf("1"))
        assertTrue(TestServer.server.calendarEvents.none { it["id"].asString == oneEvent })
        // Kajian 5 keeps its own event and reminder.
        assertEquals(fiveEvent, eventOf("5"))

        // The first one, opened again with the server's marks.
        val screen = detail(kajian(user))
        // Opened again from the server's marks, the reminder box starts ticked.
        val again = screen.get()
        assertTrue(again.findViewById<CheckBox>(R.id.checkBoxKajianDetailReminder).isChecked)
        tap(again, R.id.checkBoxKajianDetailReminder, R.string.message_success_remove_reminder)
        assertTrue(agenda(user).isEmpty())
        assertTrue(TestServer.server.calendarEvents.none { it["id"].asString == fiveEvent })

        // Leaving before the answers come: neither the favourite's nor the reminder's reaches the closed screen.
        again.findViewById<CheckBox>(R.id.checkBoxKajianDetailFavorite).performClick()
        again.findViewById<CheckBox>(R.id.checkBoxKajianDetailReminder).performClick()
        // The screen is destroyed while both requests are on their way. letLateAnswersArrive then
        // fails the test if an answer reaches the destroyed screen.
        screen.pause().stop().destroy()
        letLateAnswersArrive()
    }

    /** A new user, signed in, whose Google account for the calendar is already chosen. */
    private fun signedInWithCalendarAccount(name: String): UserModel {
        val user = registerAndLogin("$name-${System.nanoTime()}@example.com")
        SessionUtils.login(app, user)
        googleAccountOnDevice(ACCOUNT)
        // Saving the account name ahead of time lets the reminder tap go on without the picker.
        SessionUtils.saveAccountName(app, ACCOUNT)
        return user
    }

    @Test
    fun reminderOffThatTheServerNoLongerHoldsShowsTheErrorMessage() {
        val user = signedInWithCalendarAccount("detail-hilang")
        val activity = openDetail(kajian(user))
        tap(activity, R.id.checkBoxKajianDetailReminder, R.string.message_success_add_reminder)
        // Removed elsewhere: the calendar event goes, the server's answer is an error.
        PribeZaRepository.getInstance().deleteReminder(agenda(user).single().reminderId!!, user.token).blockingFirst()
        // The reminder is already gone on the server, so the off tap shows the general error.
        tap(activity, R.id.checkBoxKajianDetailReminder, R.string.error_general)
    }

    @Test
    fun reminderWithoutAConnectionShowsTheMessageAndStoresNothing() {
        val user = signedInWithCalendarAccount("detail-luring")
        // With no active network, isDeviceOnline returns false, so the calendar task never runs.
        // The agenda and the event count stay as they were.
        shadowOf(app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        val events = TestServer.server.calendarEvents.size

        tap(openDetail(kajian(user)), R.id.checkBoxKajianDetailReminder, R.string.error_no_connection)
        assertTrue(agenda(user).isEmpty())
        assertEquals(events, TestServer.server.calendarEvents.size)
    }

    @Test
    fun shareSendsTheKajianTextAndPoster() {
        // Clears the provider's cached roots, so it resolves this test's folders.
        forgetFileProviderRoots()
        val activity = openDetail()
        activity.findViewById<View>(R.id.buttonKajianDetailShare).performClick()
        // The wait only peeks, so the chooser intent stays queued for nextStartedActivity below.
        waitUntil { shadowOf(activity).peekNextStartedActivity() != null }

        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        val text = send.getStringExtra(Intent.EXTRA_TEXT)!!
        assertTrue(text.startsWith("Tabligh Akbar: Hijrah Sepenuh Hati\n"))
        assertTrue(text.contains("Masjid Pusdai Jawa Barat, "))
        assertTrue(text.endsWith("Ustadz: Ustadz Abdullah Hakim, Ustadz Fajar Ramadhan, Ustadz Ahmad Zainal Abidin, Ustadz Luthfi Hidayat"))
        val poster = send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        // The poster is shared as a content address under the app's file provider authority.
        assertEquals("content://id.pribeza.android.file_provider", "${poster.scheme}://${poster.authority}")
        // The provider finds the saved poster behind the address.
        val size = app.contentResolver.query(poster, null, null, null, null)!!.use { it.moveToFirst(); it.getLong(it.getColumnIndex(OpenableColumns.SIZE)) }
        assertTrue(size > 0)
    }

    @Test
    fun guestGetsTheGetStartedDialogAndTheBoxesStayUnticked() {
        val activity = openDetail()
        // Each box is tapped as a guest. After idling, it must still be unticked, and the
        // get-started dialog names the feature. Dismissing it lets the next loop find the new
        // dialog by tag.
        for ((boxId, from) in listOf(R.id.checkBoxKajianDetailFavorite to "favorite", R.id.checkBoxKajianDetailReminder to "reminder")) {
            val box = activity.findViewById<CheckBox>(boxId)
            box.performClick()
            shadowOf(Looper.getMainLooper()).idle()
            assertFalse(box.isChecked)
            val dialog = activity.supportFragmentManager.findFragmentByTag(AppConstant.FragmentTag.GET_STARTED_DIALOG_TAG) as GetStartedDialog
            assertEquals(from, dialog.arguments!!.getString(AppConstant.IntentData.FROM_WHICH_FEATURE_DATA))
            dialog.dismiss()
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    companion object {
        /**
         * One name is both added to the device and returned from the picker, so the chosen account
         * exists on the device.
         */
        const val ACCOUNT = "fulan@gmail.com"
    }
}
