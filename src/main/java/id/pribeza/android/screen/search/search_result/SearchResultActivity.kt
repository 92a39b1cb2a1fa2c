/*
 * Runs the search results screen. The search key from the launching intent is compared with
 * localized filter labels to pick a mode: a date range picker, suggestion search by ustadz or
 * mosque, or a home location search whose query is stored in preferences. `sendArgumentToFragment`
 * packs the key, the current `SearchView` text and the chosen dates into a Bundle and swaps the
 * list, all-item or maps fragment into one container. Typing posts a delayed suggestion request to
 * the presenter, which calls back `showSuggestionsData`. `onCreate` must subscribe the presenter
 * and set up the toolbar before the search view, because the search setup uses both.
 */
package id.pribeza.android.screen.search.search_result

import android.content.Context
import android.database.MatrixCursor
import android.os.Bundle
import android.os.Handler
import android.provider.BaseColumns
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.content.ContextCompat
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.CardView
import android.support.v7.widget.SearchView
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.AutoCompleteTextView
import android.widget.ImageView

import com.borax12.materialdaterangepicker.date.DatePickerDialog

import id.pribeza.android.R
import id.pribeza.android.data.SuggestionModel
import id.pribeza.android.screen.search.search_result.filter.FilterDialog
import id.pribeza.android.screen.search.search_result.list.SearchResultListFragment
import id.pribeza.android.screen.search.search_result.list_all_item.SearchResultListAllItemFragment
import id.pribeza.android.screen.search.search_result.maps.SearchResultMapsFragment
import id.pribeza.android.util.DateUtils
import id.pribeza.android.util.KajianPreferenceUtils
import id.pribeza.android.util.ViewUtils

import java.util.Calendar

import kotlinx.android.synthetic.main.activity_search_result.*

import org.joda.time.DateTime

/**
 * Acts as the View side of `SearchResultContract` and as the listener for the date range picker,
 * so both the presenter and the dialog call back into this activity.
 */
class SearchResultActivity : AppCompatActivity(), SearchResultContract.View, DatePickerDialog.OnDateSetListener {

    /**
     * Created in `setupSearchView`. If `showSuggestionsData` ran before that, reading this
     * lateinit property would throw.
     */
    lateinit var searchSuggestionAdapter: SearchSuggestionAdapter
    private lateinit var presenter: SearchResultPresenter
    /**
     * Rows hold an id and the suggestion text. The whole cursor is replaced each time new
     * suggestions arrive, not appended to.
     */
    private var cursorSuggestionsData = MatrixCursor(arrayOf(BaseColumns._ID, "content"))
    /**
     * True while the search field is open and the toolbar title is hidden. Submit handling checks
     * it to decide whether a tap opens the field or applies the query.
     */
    private var isSearchShown: Boolean = false
    /**
     * 0 means the list tab and 1 means the maps tab. A submitted query opens the fragment for this
     * tab.
     */
    private var fragmentPosition: Int = 0
    /**
     * Holds at most one pending suggestion request, since each keystroke clears earlier callbacks
     * before posting a new one.
     */
    private val handler: Handler = Handler()
    /**
     * Compared by string equality with the localized labels below to choose the screen's mode.
     */
    private var searchKey: String = ""
    /**
     * Last text typed, updated on every text change. In home location mode it is what gets written
     * to preferences.
     */
    private var searchQuery: String = ""
    private var searchKeyUstadz: String = ""
    private var searchKeyMosque: String = ""
    private var searchKeyDate: String = ""
    private var searchKeyLocation: String = ""
    private var searchKeyLocationHome: String = ""
    /**
     * Set only by `onDateSet` in `yyyy-M-d` form without zero padding, e.g. "2020-1-5", and empty
     * until a range is picked. Sent to every fragment that is shown.
     */
    private var startDate: String = ""
    private var endDate: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_search_result)
        ViewUtils.setStatusBarColor(this, R.color.grey_300)

        // The launching intent must carry this extra, since the result is stored in a non-null
        // String.
        searchKey = intent.getStringExtra("search-key-data")
        // These labels must be loaded before `setupSearchView` and `onCreateOptionsMenu` compare
        // `searchKey` against them.
        searchKeyUstadz = getString(R.string.search_filter_text_ustadz)
        searchKeyMosque = getString(R.string.search_filter_text_mosque)
        searchKeyDate = getString(R.string.search_filter_text_date)
        searchKeyLocation = getString(R.string.search_filter_text_location)
        searchKeyLocationHome = getString(R.string.search_filter_text_location_home)

        /**
         * setup all view and presenter
         */
        setupPresenter()
        // Must run before `setupSearchView`, which uses `supportActionBar!!`.
        setupToolbar()
        setupSearchView()

        // Only on first creation; after recreation the FragmentManager restores the fragment that
        // was showing.
        if (savedInstanceState == null) {
            sendArgumentToFragment(SearchResultListAllItemFragment.newInstance())
        }

        // Hides the bottom menu while no query has been typed.
        if (searchQuery == "") {
            getBottomMenuView().visibility = View.GONE
        }

        /**
         * show SearchResultListFragment
         */
        linearLayoutSearchResultList.setOnClickListener {
            // Remembers the list tab so later submits reopen it.
            fragmentPosition = 0
            sendArgumentToFragment(SearchResultListFragment.newInstance())
        }
        /**
         * show FilterDialog
         */
        linearLayoutSearchResultFilter.setOnClickListener {
            val fragmentManager: FragmentManager = supportFragmentManager
            // The dialog receives the same search key the fragments get.
            val filterDialog: FilterDialog = FilterDialog.newInstance(searchKey)
            filterDialog.show(fragmentManager, "filter-dialog-fragment")
        }
        /**
         * show SearchResultMapsFragment
         */
        linearLayoutSearchResultMaps.setOnClickListener {
            fragmentPosition = 1
            sendArgumentToFragment(SearchResultMapsFragment.newInstance())
        }
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        // Date mode uses the date menu and opens the range picker right away, with today as both
        // the start and the earliest selectable date.
        if (searchKey == searchKeyDate) {
            menuInflater.inflate(R.menu.menu_date, menu)
            val dateNow = Calendar.getInstance()
            // `Calendar.MONTH` is zero-based, which is why `onDateSet` adds 1.
            val datePickerDialog = DatePickerDialog.newInstance(this, dateNow[Calendar.YEAR], dateNow[Calendar.MONTH], dateNow[Calendar.DAY_OF_MONTH])
            datePickerDialog.minDate = dateNow
            datePickerDialog.setAutoHighlight(true)
            datePickerDialog.setAccentColor(ContextCompat.getColor(this, R.color.black_opacity_87))
            // A picker restored after recreation is not opened a second time.
            if (fragmentManager.findFragmentByTag("date-picker-dialog-fragment") == null)
                datePickerDialog.show(fragmentManager, "date-picker-dialog-fragment")
        } else {
            menuInflater.inflate(R.menu.menu_search, menu)
        }
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        Log.d("NGDIMANA", searchKey)
        // The submit icon toggles: while the field is closed it opens it, and while it is open it
        // applies the query and closes it.
        when (item!!.itemId) {
            R.id.menuSearchSubmitSearch -> {
                if (isSearchShown) {
                    isSearchShown = false
                    supportActionBar!!.setDisplayShowTitleEnabled(true)

                    if (searchViewSearchResult.query.toString().isNotEmpty()) {
                        Log.d("NGDIMANA", "is not empty")
                        supportActionBar!!.title = searchViewSearchResult.query.toString()

                        // Home location mode stores the query and closes the screen instead of
                        // showing results.
                        if (searchKey == searchKeyLocationHome) {
                            KajianPreferenceUtils.saveKajianSearch(getContextFromView(), searchQuery)
                            finish()
                        }

                        // Reopens the tab the user was on, list or maps.
                        if (fragmentPosition == 0) {
                            sendArgumentToFragment(SearchResultListFragment.newInstance())
                        } else if (fragmentPosition == 1) {
                            sendArgumentToFragment(SearchResultMapsFragment.newInstance())
                        }
                    } else {
                        Log.d("NGDIMANA", "is empty")

                        if (searchKey == searchKeyLocationHome) {
                            Log.d("NGDIMANA", "add here")
                            KajianPreferenceUtils.deleteKajianSearch(getContextFromView())
                            finish()
                        }

                        // An empty query resets the title to the mode's heading and returns to the
                        // full list.
                        supportActionBar!!.title = when {
                            searchKey == searchKeyUstadz -> getString(R.string.search_by_ustadz_title)
                            searchKey == searchKeyMosque -> getString(R.string.search_by_mosque_title)
                            searchKey == searchKeyDate -> getString(R.string.search_by_date_title)
                            searchKey == searchKeyLocation -> getString(R.string.search_by_location_title)
                            searchKey == searchKeyLocationHome -> getString(R.string.search_by_location_title_home)
                            else -> getString(R.string.search_title)
                        }
                        sendArgumentToFragment(SearchResultListAllItemFragment.newInstance())
                    }
                    searchViewSearchResult.visibility = View.GONE
                } else {
                    showSearchView()
                }
            }
            // Lets the user open the range picker again after dismissing it.
            R.id.menuDateSelectDate -> {
                val dateNow = Calendar.getInstance()
                val datePickerDialog = DatePickerDialog.newInstance(this, dateNow[Calendar.YEAR], dateNow[Calendar.MONTH], dateNow[Calendar.DAY_OF_MONTH])
                datePickerDialog.minDate = dateNow
                datePickerDialog.setAutoHighlight(true)
                datePickerDialog.setAccentColor(ContextCompat.getColor(this, R.color.black_opacity_87))
                datePickerDialog.show(fragmentManager, "date-picker-dialog-fragment")
            }
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * When a list or maps result is on screen, outside date and location modes, back clears the
     * query and returns to the all-items list. In every other case the activity finishes.
     */
    override fun onBackPressed() {
        /**
         * check to implement custom onBackPressed
         */

        // Leaving without typing keeps the saved home location search.
        if (searchKey == searchKeyLocationHome) {
            // Only a non-empty query replaces the stored one.
            if (searchQuery != "") KajianPreferenceUtils.saveKajianSearch(getContextFromView(), searchQuery)
            finish()
        }

        val searchResultListFragment = supportFragmentManager.findFragmentByTag("search-result-list-fragment")
        val searchResultMapsFragment = supportFragmentManager.findFragmentByTag("search-result-maps-fragment")
        // Date and location modes are excluded, so back from their results closes the screen.
        // Lookups use the tags given in `sendArgumentToFragment`.
        if ((searchResultListFragment != null && searchResultListFragment.isVisible || searchResultMapsFragment != null && searchResultMapsFragment.isVisible) && searchKey != searchKeyDate && searchKey != searchKeyLocation) {
            supportActionBar!!.setDisplayShowTitleEnabled(true)
            // Passing false clears the text without triggering `onQueryTextSubmit`.
            // `sendArgumentToFragment` then reads an empty query.
            searchViewSearchResult.setQuery("", false)
            searchViewSearchResult.visibility = View.GONE
            supportActionBar!!.title = when {
                searchKey == searchKeyUstadz -> getString(R.string.search_by_ustadz_title)
                searchKey == searchKeyMosque -> getString(R.string.search_by_mosque_title)
                searchKey == searchKeyDate -> getString(R.string.search_by_date_title)
                searchKey == searchKeyLocation -> getString(R.string.search_by_location_title)
                else -> getString(R.string.search_title)
            }
            sendArgumentToFragment(SearchResultListAllItemFragment.newInstance())
        } else {
            finish()
        }
    }

    /**
     * Repeats the back handling for the toolbar up arrow, then returns the superclass result.
     */
    override fun onSupportNavigateUp(): Boolean {

        /**
         * check to implement custom onBackPressed
         */

        if (searchKey == searchKeyLocationHome) {
            if (searchQuery != "") KajianPreferenceUtils.saveKajianSearch(getContextFromView(), searchQuery)
            finish()
        }

        val searchResultListFragment = supportFragmentManager.findFragmentByTag("search-result-list-fragment")
        val searchResultMapsFragment = supportFragmentManager.findFragmentByTag("search-result-maps-fragment")
        if ((searchResultListFragment != null && searchResultListFragment.isVisible || searchResultMapsFragment != null && searchResultMapsFragment.isVisible) && searchKey != searchKeyDate && searchKey != searchKeyLocation) {
            supportActionBar!!.setDisplayShowTitleEnabled(true)
            searchViewSearchResult.setQuery("", false)
            searchViewSearchResult.visibility = View.GONE
            supportActionBar!!.title = when {
                searchKey == searchKeyUstadz -> getString(R.string.search_by_ustadz_title)
                searchKey == searchKeyMosque -> getString(R.string.search_by_mosque_title)
                searchKey == searchKeyDate -> getString(R.string.search_by_date_title)
                searchKey == searchKeyLocation -> getString(R.string.search_by_location_title)
                else -> getString(R.string.search_title)
            }
            sendArgumentToFragment(SearchResultListAllItemFragment.newInstance())
        } else {
            finish()
        }

        return super.onSupportNavigateUp()
    }

    /**
     * Gives the presenter and the preference helpers this activity as their Context.
     */
    override fun getContextFromView(): Context {
        return this
    }

    /**
     * Builds a new cursor from the presenter's items and swaps it into the adapter, so old rows
     * never mix with new ones.
     */
    override fun showSuggestionsData(suggestionItems: List<SuggestionModel>) {
        /**
         * add new row to suggestion cursor and update the adapter
         */

        cursorSuggestionsData = MatrixCursor(arrayOf(BaseColumns._ID, "content"))
        suggestionItems.forEach {
            cursorSuggestionsData.addRow(arrayOf(it.id, it.content))
        }
        searchSuggestionAdapter.swapCursor(cursorSuggestionsData)
        searchSuggestionAdapter.notifyDataSetChanged()
    }

    /**
     * Receives zero-based months. Example: start 2020/0/5 and end 2020/0/9 become "2020-1-5" and
     * "2020-1-9". If the start comes after the end, the end is set equal to the start, giving a
     * one-day range.
     */
    override fun onDateSet(view: DatePickerDialog?, year: Int, monthOfYear: Int, dayOfMonth: Int, yearEnd: Int, monthOfYearEnd: Int, dayOfMonthEnd: Int) {
        startDate = "$year-${monthOfYear + 1}-$dayOfMonth"
        endDate = "$yearEnd-${monthOfYearEnd + 1}-$dayOfMonthEnd"

        if (DateTime(startDate).isAfter(DateTime(endDate))) {
            endDate = startDate
        }

        supportActionBar!!.setDisplayShowTitleEnabled(true)

        // A single day is shown with a full month pattern. A range shows two short-month dates
        // joined by " - ", formatted through `DateUtils.convertDate` from the same `yyyy-M-d`
        // input.
        if (startDate == endDate) {
            supportActionBar!!.title = DateUtils.convertDate(startDate, "yyyy-M-d", "dd MMMM")
        } else {
            supportActionBar!!.title = "${DateUtils.convertDate(startDate, "yyyy-M-d", "dd MMM")} - ${DateUtils.convertDate(endDate, "yyyy-M-d", "dd MMM")}"
        }

        searchViewSearchResult.visibility = View.GONE
        // Shows the list, whose arguments now carry the chosen start and end dates.
        sendArgumentToFragment(SearchResultListFragment.newInstance())
    }

    /**
     * get view in this Activity
     */
    fun getBottomMenuView(): CardView = cardViewSearchResultBottomMenu

    /**
     * Exposes the filter icon view, as `getBottomMenuView` does for the bottom menu card.
     */
    fun getFilterIconView(): ImageView = imageViewSearchResultFilterIcon

    /**
     * set query to searchView and submit it, the default fragment (first tab) is shown
     */
    fun setSearchViewQuery(searchQuery: String) {
        // Setting `isSearchShown` first means the submit fired by `setQuery(..., true)` takes the
        // branch that applies the query. Resetting the tab to 0 makes that branch open the list
        // fragment.
        isSearchShown = true
        fragmentPosition = 0
        searchViewSearchResult.setQuery(searchQuery, true)
    }

    /**
     * set argument to be send into fragment selected
     */
    fun sendArgumentToFragment(fragment: Fragment) {

        /**
         * set searchQuery argument
         */
        val searchQuery = if (searchViewSearchResult.query.toString().isEmpty()) "" else searchViewSearchResult.query.toString()

        /**
         * set argument in here
         */
        val bundle = Bundle()
        // These four keys are the arguments each result fragment receives.
        bundle.putString("search-key-data", searchKey)
        bundle.putString("search-query-data", searchQuery)
        bundle.putString("start-date-data", startDate)
        bundle.putString("end-date-data", endDate)
        fragment.arguments = bundle

        /**
         * show fragment selected
         */
        when (fragment) {
            is SearchResultListFragment -> showFragment(fragment, "search-result-list-fragment")
            is SearchResultListAllItemFragment -> showFragment(fragment, "search-result-list-all-item-fragment")
            is SearchResultMapsFragment -> showFragment(fragment, "search-result-maps-fragment")
        }

    }

    /**
     * show fragment
     */
    private fun showFragment(fragment: Fragment, tag: String) {
        // Replacing, rather than adding, keeps a single result fragment in the container. The
        // commit runs asynchronously.
        supportFragmentManager
                .beginTransaction()
                .replace(R.id.frameLayoutSearchContainer, fragment, tag)
                .commit()
    }

    /**
     * setup presenter
     */
    private fun setupPresenter() {
        // Subscribed before `setupSearchView`, whose text listener calls
        // `presenter.loadSuggestions`.
        presenter = SearchResultPresenter()
        presenter.subscribe(this)
    }

    /**
     * setup searchView
     */
    private fun setupSearchView() {

        Log.d("NGDIMANA", searchKey)

        // Date mode has no text search, so only the date heading is set.
        if (searchKey == searchKeyDate) {
            searchViewSearchResult.visibility = View.GONE
            supportActionBar!!.title = getString(R.string.search_by_date_title)
        } else {
            // Reads the previously saved home location query, used below to override the title.
            val kajianSearch = KajianPreferenceUtils.getKajianSearch(getContextFromView())

            supportActionBar!!.setDisplayShowTitleEnabled(true)
            searchViewSearchResult.visibility = View.GONE
            supportActionBar!!.title = when {
                searchKey == searchKeyUstadz -> getString(R.string.search_by_ustadz_title)
                searchKey == searchKeyMosque -> getString(R.string.search_by_mosque_title)
                searchKey == searchKeyDate -> getString(R.string.search_by_date_title)
                searchKey == searchKeyLocation -> getString(R.string.search_by_location_title)
                searchKey == searchKeyLocationHome -> getString(R.string.search_by_location_title_home)
                searchKey == searchKeyLocationHome -> "Pilih Lokasi"
                else -> getString(R.string.search_title)
            }

            // A stored home location query takes the place of the mode heading as the title.
            if ((searchKey == searchKeyLocationHome) && (kajianSearch != "")) {
                supportActionBar!!.setTitle(kajianSearch)
            }
        }

        searchViewSearchResult.queryHint = when {
            searchKey == searchKeyUstadz -> getString(R.string.hint_search_ustadz)
            searchKey == searchKeyMosque -> getString(R.string.hint_search_mosque)
            searchKey == searchKeyDate -> getString(R.string.hint_search_date)
            searchKey == searchKeyLocation -> getString(R.string.hint_search_location)
            else -> getString(R.string.hint_search)
        }

        // Starts on the empty cursor; `showSuggestionsData` swaps in filled ones later.
        searchSuggestionAdapter = SearchSuggestionAdapter(getContextFromView(), cursorSuggestionsData, searchViewSearchResult)
        val autoCompleteTextView = searchViewSearchResult.findViewById<AutoCompleteTextView>(android.support.v7.appcompat.R.id.search_src_text)
        // Shows suggestions after the first typed character instead of the default two.
        autoCompleteTextView.threshold = 1
        searchViewSearchResult.suggestionsAdapter = searchSuggestionAdapter
        searchViewSearchResult.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            // Works like the toolbar submit icon. With the field closed, a submit opens and
            // focuses it; with it open, the query is applied and the field is hidden. Empty text
            // does nothing.
            override fun onQueryTextSubmit(query: String): Boolean {
                if (searchViewSearchResult.query.toString().isNotEmpty()) {
                    if (isSearchShown) {

                        if (searchKey == searchKeyLocationHome) {
                            KajianPreferenceUtils.saveKajianSearch(getContextFromView(), searchQuery)
                            finish()
                        }

                        // Any tab value other than 0 opens maps.
                        if (fragmentPosition == 0) {
                            sendArgumentToFragment(SearchResultListFragment.newInstance())
                        } else {
                            sendArgumentToFragment(SearchResultMapsFragment.newInstance())
                        }
                        isSearchShown = false
                        supportActionBar!!.setDisplayShowTitleEnabled(true)
                        supportActionBar!!.title = searchViewSearchResult.query.toString()
                        searchViewSearchResult.visibility = View.GONE
                    } else {
                        supportActionBar!!.setDisplayShowTitleEnabled(false)
                        isSearchShown = true
                        searchViewSearchResult.visibility = View.VISIBLE
                        searchViewSearchResult.requestFocus()
                    }
                }
                return true
            }

            override fun onQueryTextChange(newText: String): Boolean {
                // Debounce: each change cancels the pending request and schedules a new one 300 ms
                // later. Typing "abc" quickly therefore loads suggestions once, for "abc". Only
                // ustadz and mosque modes request suggestions, with type "ustadz" or "masjid".
                searchQuery = newText
                handler.removeCallbacksAndMessages(null)
                val type = when (searchKey) {
                    searchKeyUstadz -> "ustadz"
                    searchKeyMosque -> "masjid"
                    else -> ""
                }
                if (searchKey == searchKeyUstadz || searchKey == searchKeyMosque)
                    handler.postDelayed({ presenter.loadSuggestions(newText, type) }, 300)
                return true
            }
        })
    }

    /**
     * setup toolbar
     */
    private fun setupToolbar() {
        // Must precede every `supportActionBar!!` use in this class.
        setSupportActionBar(toolBarSearchResult)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
    }

    /**
     * Hides the title and expands and focuses the search field. `isSearchShown` is set so the next
     * submit applies the query.
     */
    fun showSearchView() {
        supportActionBar!!.setDisplayShowTitleEnabled(false)
        isSearchShown = true
        searchViewSearchResult.visibility = View.VISIBLE
        // Expands the field from its icon form so the text box is visible at once.
        searchViewSearchResult.isIconified = false
        searchViewSearchResult.isFocusable = true
        searchViewSearchResult.requestFocusFromTouch()
    }

}
