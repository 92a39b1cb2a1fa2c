/*
 * Robolectric tests of the search tab and SearchResultActivity for each of its four keys (ustadz,
 * mosque, date and location), with TestServer's data behind them. Each test opens
 * SearchResultActivity the way the search tab does, picks a choice, suggestion or date range, and
 * polls with waitUntil until the asynchronous answers fill the lists. It then checks the kajian
 * list, which is paged, against the map markers, whose titles are kajian ids and which cover every
 * match. The RecyclerView helpers measure and lay out the lists at fixed sizes before rows can be
 * read. Filter and suggestion flows are driven by building FilterActivity from the recorded intent
 * and handing its result back by hand.
 */
package id.pribeza.android.search

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.support.design.widget.BottomNavigationView
import android.support.design.widget.BottomSheetBehavior
import android.support.v4.app.DialogFragment
import android.support.v4.widget.CursorAdapter
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.SearchView
import android.view.View
import android.widget.DatePicker
import android.widget.FrameLayout
import android.widget.TextView

import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.LatLng
import com.google.gson.Gson
import com.google.gson.JsonParser

import id.pribeza.android.R
import id.pribeza.android.TestServer
import id.pribeza.android.data.KajianModel
import id.pribeza.android.data.UstadzModel
import id.pribeza.android.letLateAnswersArrive
import id.pribeza.android.screen.kajian_detail.KajianDetailActivity
import id.pribeza.android.screen.main.MainActivity
import id.pribeza.android.screen.profile_ustadz.ProfileUstadzActivity
import id.pribeza.android.screen.search.search_result.SearchResultActivity
import id.pribeza.android.screen.search.search_result.filter.FilterActivity
import id.pribeza.android.screen.search.search_result.list.KajianAdapter
import id.pribeza.android.screen.search.search_result.list_all_item.RequestedAdapter
import id.pribeza.android.waitUntil

import java.io.File
import java.time.Duration
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith

import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class SearchTest {

    @Before
    fun startServer() {
        TestServer.server
    }

    @Test
    fun searchTabListsFourCategoriesAndOpensResultsWithTheKey() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Selecting the item through the navigation view runs the same listener a tap would;
        // idle() then lets the fragment change finish.
        main.findViewById<BottomNavigationView>(R.id.bottomNavigationViewMainNavigation).selectedItemId = R.id.menuMainSearch
        idle()
        val grid = main.findViewById<RecyclerView>(R.id.recyclerViewSearchFilter)
        // The first four rows of the filter grid must carry these labels, in this order.
        assertEquals(listOf("Ustadz", "Masjid", "Tanggal", "Lokasi"), (0..3).map { grid.row(it).findViewById<TextView>(R.id.textViewSearchFilterText).text.toString() })

        // Row 1 is "Masjid", and its label text travels as the "search-key-data" extra that
        // SearchResultActivity reads.
        grid.row(1).performClick()
        val started = shadowOf(main).nextStartedActivity
        assertEquals(SearchResultActivity::class.java.name, started.component!!.className)
        assertEquals("Masjid", started.getStringExtra("search-key-data"))
    }

    @Test
    fun ustadzPickedFromTheListShowsTheirKajianInListAndMap() {
        val activity = open(R.string.search_filter_text_ustadz)
        // Every ustadz of the data: the list asks for 10 a page.
        waitUntil { choices(activity).size == 8 }
        // Row 0 of the choices is the ustadz whose kajian the following steps expect.
        assertEquals("Ustadz Abdullah Hakim", activity.allItems().row(0).findViewById<TextView>(R.id.textViewUstadzName).text)

        activity.allItems().row(0).performClick()
        // The list holds the first page of five, while the markers cover all six kajian of that
        // ustadz: ids 1, 2, 4, 5, 8 and 11.
        waitUntil { results(activity).size == 5 }
        assertTrue(results(activity).all { k -> k.ustadz.any { it.name == "Ustadz Abdullah Hakim" } })
        assertEquals(setOf("1", "2", "4", "5", "8", "11"), markers(activity).map { it.title }.toSet())
    }

    @Test
    fun mosqueSuggestionShowsItsKajianInListAndMap() {
        val activity = open(R.string.search_filter_text_mosque)
        waitUntil { choices(activity).size == 8 }
        // Opens the search view from the menu before typing into it.
        shadowOf(activity).clickMenuItem(R.id.menuSearchSubmitSearch)
        suggestion(activity.findViewById(R.id.searchViewSearchResult), "salman", activity.searchSuggestionAdapter).performClick()
        waitUntil { results(activity).isNotEmpty() }
        assertEquals(setOf("Masjid Salman ITB"), results(activity).map { it.mosqueName }.toSet())
        // All kajian of that mosque fit in the first page, so the listed ids and the marker titles
        // are the same set.
        assertEquals(results(activity).map { it.id }.toSet(), markers(activity).map { it.title }.toSet())
    }

    @Test
    fun dateRangeShowsTheKajianOfThoseDaysInListAndMap() {
        val activity = open(R.string.search_filter_text_date)
        idle()
        // The date key shows the date range dialog at once. Its start picker already holds a date,
        // and the end is set 30 days later.
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        val start = dialog.picked("start-date")
        val end = start.plusDays(30)
        // DatePicker months count from 0, so LocalDate's monthValue is lowered by one.
        dialog.window!!.decorView.findViewWithTag<DatePicker>("end-date").updateDate(end.year, end.monthValue - 1, end.dayOfMonth)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()

        // The expected ids come straight from the server's data file: the stubserver.data
        // property, or stubs/server/data.json by default. Every kajian whose tanggal_event falls
        // within the range, both ends included, is kept.
        val expected = JsonParser.parseString(File(System.getProperty("stubserver.data", "stubs/server/data.json")).readText())
                .asJsonObject["kajian"].asJsonArray.map { it.asJsonObject }
                .filter { date(it["tanggal_event"].asString) in start..end }.map { it["id_kajian"].asString }.toSet()
        // The list shows at most one page of five, but every match gets a marker.
        waitUntil { results(activity).size == minOf(5, expected.size) }
        assertTrue(results(activity).all { date(it.date) in start..end })
        assertEquals(expected, markers(activity).map { it.title }.toSet())
    }

    @Test
    fun locationListsTheCitiesAndACityTapShowsItsKajianInListAndMap() {
        val activity = open(R.string.search_filter_text_location)
        // Six city choices are listed. Row 1 is Kota Jakarta Selatan, whose kajian are ids 7 to
        // 12.
        waitUntil { choices(activity).size == 6 }

        activity.allItems().row(1).performClick()
        waitUntil { results(activity).size == 5 }
        assertEquals(setOf("Kota Jakarta Selatan"), results(activity).map { it.city }.toSet())
        assertEquals((7..12).map { "$it" }.toSet(), markers(activity).map { it.title }.toSet())
    }

    @Test
    fun resultsLoadTheSecondPageOnScrollAndStopWhenNextPageIsZero() {
        val activity = firstUstadzResults()

        val list = activity.findViewById<RecyclerView>(R.id.recyclerViewSearchResultList)
        // The list is made 300 px tall and scrolled far past its end, so the last row comes into
        // view and the next page is asked for; one more kajian brings the count to 6.
        list.scrollDown()
        waitUntil { results(activity).size == 6 }
        list.scrollDown()
        // next_page is 0 now: no load-more row is added
        assertEquals(6, list.adapter!!.itemCount)
    }

    @Test
    fun unknownNameShowsTheNoResultView() {
        val activity = open(R.string.search_filter_text_ustadz)
        waitUntil { choices(activity).size == 8 }
        shadowOf(activity).clickMenuItem(R.id.menuSearchSubmitSearch)
        // Passing true submits the query at once instead of waiting for suggestions.
        activity.findViewById<SearchView>(R.id.searchViewSearchResult).setQuery("Ustadz Tak Dikenal", true)

        // The safe call keeps polling while the no-result view does not exist yet.
        waitUntil { activity.findViewById<View>(R.id.linearLayoutSearchResultListNoResult)?.visibility == View.VISIBLE }
        assertEquals(0, results(activity).size)
    }

    @Test
    fun markerTapFillsTheSheetWhoseLinksOpenDetailAndUstadzAndMapTapHidesIt() {
        val activity = open(R.string.search_filter_text_ustadz)
        waitUntil { choices(activity).size == 8 }
        activity.allItems().row(0).performClick()
        waitUntil { results(activity).isNotEmpty() }
        // Opening the map tab is done after the results arrive, so the markers are already placed.
        val map = map(activity)
        val sheet = activity.findViewById<View>(R.id.bottomSheet)
        val behavior = BottomSheetBehavior.from(sheet)
        val bottomMenu = activity.findViewById<View>(R.id.cardViewSearchResultBottomMenu)

        // Tapping the marker of kajian 1 expands the sheet, hides the bottom menu and fills the
        // sheet with that kajian's name and location.
        map.clickMarker(map.markers.first { it.title == "1" })
        idle()
        assertEquals(BottomSheetBehavior.STATE_EXPANDED, behavior.state)
        assertEquals(View.GONE, bottomMenu.visibility)
        assertEquals("Kajian Tafsir Juz 'Amma", sheet.findViewById<TextView>(R.id.textViewKajianDetailName).text.toString())
        assertEquals("Masjid Salman ITB, Coblong, Kota Bandung", sheet.findViewById<TextView>(R.id.textViewKajianDetailLocation).text.toString())

        sheet.findViewById<View>(R.id.linearLayoutKajianDetailUstadz).performClick()
        // Each nextStartedActivity call removes the intent it returns, so the later call for the
        // detail button sees only the detail activity.
        val profile = shadowOf(activity).nextStartedActivity
        assertEquals(ProfileUstadzActivity::class.java.name, profile.component!!.className)
        // The ustadz and the kajian are passed as Gson JSON strings and are read back the same
        // way.
        assertEquals("Ustadz Abdullah Hakim", Gson().fromJson(profile.getStringExtra("ustadz-detail-data"), UstadzModel::class.java).name)
        sheet.findViewById<View>(R.id.buttonKajianDetailSeeDetail).performClick()
        val detail = shadowOf(activity).nextStartedActivity
        assertEquals(KajianDetailActivity::class.java.name, detail.component!!.className)
        assertEquals("1", Gson().fromJson(detail.getStringExtra("kajian-detail-data"), KajianModel::class.java).id)

        // A tap on the map away from any marker hides the sheet again and brings the bottom menu
        // back.
        map.clickMap(LatLng(-6.9, 107.6))
        idle()
        assertEquals(BottomSheetBehavior.STATE_HIDDEN, behavior.state)
        assertEquals(View.VISIBLE, bottomMenu.visibility)
    }

    @Test
    fun mosqueChosenInFilterActivityNarrowsTheResultsAndClearingRestoresThem() {
        val activity = firstUstadzResults()

        val dialog = openFilter(activity)
        // With the search already by ustadz, the filter dialog shows no ustadz row.
        assertEquals(View.GONE, dialog.view!!.findViewById<View>(R.id.linearLayoutFilterUstadz).visibility)
        dialog.view!!.findViewById<View>(R.id.linearLayoutFilterMosque).performClick()
        // The mosque row starts FilterActivity for a result. Robolectric only records the start,
        // so the test builds the activity itself from that request's intent.
        val request = shadowOf(activity).nextStartedActivityForResult

        // FilterActivity as the dialog starts it: a suggestion, then the mosque row, answers the dialog
        val filter = Robolectric.buildActivity(FilterActivity::class.java, request.intent).setup().get()
        shadowOf(filter).clickMenuItem(R.id.menuSearchSubmitSearch)
        suggestion(filter.findViewById(R.id.searchViewFilter), "salman", filter.searchSuggestionAdapter).performClick()
        idle()
        val mosques = filter.findViewById<RecyclerView>(R.id.recyclerViewSearchResultListAllItem)
        // Exactly one mosque row matches "salman"; tapping it sets RESULT_OK with the chosen
        // mosque.
        waitUntil { (mosques.adapter as RequestedAdapter).requestedItems.size == 1 }
        mosques.row(0).performClick()
        assertEquals(Activity.RESULT_OK, shadowOf(filter).resultCode)
        // Handing the result back fills the dialog's mosque field before Apply is pressed.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(filter).resultIntent)
        assertEquals("Masjid Salman ITB", dialog.view!!.findViewById<TextView>(R.id.textViewFilterMosque).text.toString())

        dialog.view!!.findViewById<View>(R.id.buttonFilterApply).performClick()
        // The first ustadz's kajian {1, 2, 4, 5, 8, 11} narrowed to Masjid Salman ITB leaves {1,
        // 4}.
        waitUntil { results(activity).map { it.id }.toSet() == setOf("1", "4") }

        openFilter(activity).view!!.findViewById<View>(R.id.buttonFilterClear).performClick()
        // Clearing the filter brings back the unfiltered first page of five.
        waitUntil { results(activity).size == 5 }
    }

    @Test
    fun placeTypedInTheFilterNarrowsTheResultsWhoseDialogShowsBothButtons() {
        val activity = firstUstadzResults()

        val dialog = openFilter(activity)
        val apply = dialog.view!!.findViewById<TextView>(R.id.buttonFilterApply)
        val clear = dialog.view!!.findViewById<TextView>(R.id.buttonFilterClear)
        // Both buttons must be laid out with a width, and each label must fit on one line.
        assertTrue(apply.width > 0 && apply.lineCount == 1 && clear.lineCount == 1)
        dialog.view!!.findViewById<View>(R.id.linearLayoutFilterLocation).performClick()
        val request = shadowOf(activity).nextStartedActivityForResult

        // No city rows here, whose tap FilterActivity could not hand back: a typed place is the answer.
        val filter = Robolectric.buildActivity(FilterActivity::class.java, request.intent).setup().get()
        idle()
        assertEquals(0, filter.findViewById<RecyclerView>(R.id.recyclerViewSearchResultListAllItem).adapter?.itemCount ?: 0)
        // Submitting the typed place sets FilterActivity's result directly, with no row to tap.
        filter.findViewById<SearchView>(R.id.searchViewFilter).setQuery("Kota Jakarta Selatan", true)
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(filter).resultIntent)

        apply.performClick()
        // The first ustadz's kajian {1, 2, 4, 5, 8, 11} intersected with Jakarta Selatan's {7 to
        // 12} leaves {8, 11}.
        waitUntil { results(activity).map { it.id }.toSet() == setOf("8", "11") }
    }

    private fun open(key: Int): SearchResultActivity {
        // As SearchFilterFragment starts it
        val context = RuntimeEnvironment.getApplication()
        // The extra holds the localized label of the key, the same text the search tab sends.
        val intent = Intent(context, SearchResultActivity::class.java).putExtra("search-key-data", context.getString(key))
        return Robolectric.buildActivity(SearchResultActivity::class.java, intent).setup().get()
    }

    /** The ustadz search, with the first ustadz's five kajian listed. */
    private fun firstUstadzResults(): SearchResultActivity {
        val activity = open(R.string.search_filter_text_ustadz)
        // All eight ustadz choices are present before row 0 is tapped.
        waitUntil { choices(activity).size == 8 }
        activity.allItems().row(0).performClick()
        waitUntil { results(activity).size == 5 }
        return activity
    }

    /**
     * Advances the main looper's clock by 100 ms and runs every task due by then, including posted
     * delayed work.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))

    /**
     * Types "pusdai", then the text as soon as the first request has gone (300 ms after the last
     * keystroke): only the text's one suggestion is shown, whenever the first answer comes.
     */
    private fun suggestion(searchView: SearchView, text: String, adapter: CursorAdapter): View {
        for (typed in listOf("pusdai", text)) {
            searchView.setQuery(typed, false)
            // Each step idles 300 ms, the delay after the last keystroke before the request goes
            // out.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
        }
        letLateAnswersArrive()
        assertEquals(1, adapter.count)
        // Builds the suggestion row straight from the adapter (a null convertView gives a new
        // view) so the caller can click it.
        return adapter.getView(0, null, FrameLayout(searchView.context))
    }

    private fun SearchResultActivity.allItems() = findViewById<RecyclerView>(R.id.recyclerViewSearchResultListAllItem)

    /**
     * Gives an empty list until the list and its adapter exist, so waitUntil can start polling
     * right after opening.
     */
    private fun choices(activity: SearchResultActivity): List<Any> =
            (activity.allItems()?.adapter as RequestedAdapter?)?.requestedItems ?: listOf()

    /**
     * Only KajianModel entries are counted, so any other item the adapter holds does not change
     * the sizes.
     */
    private fun results(activity: SearchResultActivity): List<KajianModel> =
            (activity.findViewById<RecyclerView>(R.id.recyclerViewSearchResultList)?.adapter as KajianAdapter?)
                    ?.kajianItems?.filterIsInstance<KajianModel>() ?: listOf()

    private fun openFilter(activity: SearchResultActivity): DialogFragment {
        activity.findViewById<View>(R.id.linearLayoutSearchResultFilter).performClick()
        idle()
        // The dialog is found by its fragment tag, after idle() lets the show transaction finish.
        return activity.supportFragmentManager.findFragmentByTag("filter-dialog-fragment") as DialogFragment
    }

    private fun map(activity: SearchResultActivity): GoogleMap {
        activity.findViewById<View>(R.id.linearLayoutSearchResultMaps).performClick()
        idle()
        var map: GoogleMap? = null
        (activity.supportFragmentManager.findFragmentById(R.id.frameLayoutSearcResultMapsContainer) as SupportMapFragment).getMapAsync { map = it }
        waitUntil { map?.markers?.isNotEmpty() == true }
        return map!!
    }

    /**
     * Each call opens the map tab again and waits for markers, so it is meant for screens that
     * have results.
     */
    private fun markers(activity: SearchResultActivity) = map(activity).markers

    private fun RecyclerView.row(position: Int): View {
        layoutAt(1920)
        // Rows exist only once laid out. The 1920 px height fits the early rows, and a position
        // with no holder makes the !! throw.
        return findViewHolderForAdapterPosition(position)!!.itemView
    }

    private fun RecyclerView.scrollDown() {
        layoutAt(300)
        // The scroll of 100000 px is far more than any content height, so the list reaches its
        // last row.
        scrollBy(0, 100000)
    }

    private fun RecyclerView.layoutAt(height: Int) {
        measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY))
        // Measures the list at exactly 1080 wide and the given height, then lays it out, so its
        // rows are created and bound.
        layout(0, 0, 1080, height)
    }

    private fun AlertDialog.picked(tag: String): LocalDate =
            window!!.decorView.findViewWithTag<DatePicker>(tag).let { LocalDate.of(it.year, it.month + 1, it.dayOfMonth) }

    /**
     * Parses dates written as a two-digit day, the full English month name and a four-digit year.
     */
    private fun date(text: String) = LocalDate.parse(text, DateTimeFormatter.ofPattern("dd MMMM yyyy", Locale.ENGLISH))
}
