/*
 * Runs a search screen scoped to one category, which is picked by the "search-key-data" intent
 * extra and matched against localized ustadz, mosque and location labels. The menu item and the
 * SearchView submit both use isSearchShown as a toggle. When the search view is hidden, they show
 * it. When it is shown, they either hand the typed text back to the caller as a result (location)
 * or put it in the title and rebuild the result list fragment with the key and query as arguments.
 * In ustadz or mosque mode, typing asks the presenter for suggestions after a 300 ms pause, and
 * the presenter answers through showSuggestionsData, which refills the adapter's cursor.
 */
package id.pribeza.android.screen.search.search_result.filter

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.database.MatrixCursor
import android.os.Bundle
import android.os.Handler
import android.provider.BaseColumns
import android.support.v4.app.Fragment
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.SearchView
import android.support.v7.widget.Toolbar
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.AutoCompleteTextView

import id.pribeza.android.R
import id.pribeza.android.data.SuggestionModel
import id.pribeza.android.screen.search.search_result.list_all_item.SearchResultListAllItemFragment
import id.pribeza.android.util.ViewUtils

class FilterActivity : AppCompatActivity(), FilterContract.View{
  override fun getContextFromView(): Context{
    return this
  }

  private var searchQuery: String = ""
  private var fragmentPosition = 0
  private var searchKey: String = ""
  /**
   * These three are filled from string resources in onCreate. searchKey is compared with them to
   * pick the title, the hint, the suggestion type and whether a submit returns a result.
   */
  private var searchKeyUstadz = ""
  private var searchKeyMosque = ""
  private var searchKeyLocation = ""
  /**
   * True while the SearchView is visible and the toolbar title is hidden. It decides which branch
   * the menu item and the submit listener take.
   */
  private var isSearchShown = false

  private lateinit var presenter: FilterPresenter
  /**
   * Holds an _ID and a "content" column to match the suggestion adapter. It is replaced with a new
   * cursor on each update rather than cleared.
   */
  private var cursorSuggestionsData: MatrixCursor = MatrixCursor(arrayOf(BaseColumns._ID, "content"))
  lateinit var searchSuggestionAdapter: SearchSuggestionAdapter
  /**
   * Used only to delay and cancel suggestion loads.
   */
  private val handler = Handler()

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.activity_filter)
    ViewUtils.setStatusBarColor(this, R.color.grey_300)
    // The caller must supply this extra, because searchKey is a non-null String and a missing
    // value fails here.
    searchKey = intent.getStringExtra("search-key-data")
    searchKeyUstadz = getString(R.string.search_filter_text_ustadz)
    searchKeyMosque = getString(R.string.search_filter_text_mosque)
    searchKeyLocation = getString(R.string.search_filter_text_location)
    // The order matters: the toolbar must exist before setupSearchView uses supportActionBar!!,
    // and the presenter must exist before the text listener can call it.
    setupPresenter()
    setupToolbar()
    setupSearchView()
    // On recreation the fragment manager restores the existing list, so it is only added on a
    // fresh start, with an empty query.
    if(savedInstanceState == null){
      sendArgumentToFragment(fragment = SearchResultListAllItemFragment.newInstance())
    }
  }

  override fun onCreateOptionsMenu(menu: Menu?): Boolean{
    menuInflater.inflate(R.menu.menu_search, menu)
    return super.onCreateOptionsMenu(menu)
  }

  override fun onOptionsItemSelected(item: MenuItem?): Boolean{
    // While the search view is open, this item applies the query and hides the view. Otherwise it
    // opens the search view.
    if(item!!.itemId == R.id.menuSearchSubmitSearch){
      if (isSearchShown){
        isSearchShown = false
        supportActionBar!!.setDisplayShowTitleEnabled(true)
        val searchViewFilter = findViewById<SearchView>(R.id.searchViewFilter)
        // A non-empty query either ends the screen or becomes the title. An empty one restores the
        // category title and reloads the list with "" as the query.
        if (searchViewFilter.query.toString().isNotEmpty()){
          // Location searches do not list results here. The text goes back to the caller under
          // "location-detail-data".
          if (searchKey == searchKeyLocation){
            val locationIntent = Intent()
            val searchFilterView = findViewById<SearchView>(R.id.searchViewFilter)
            locationIntent.putExtra("location-detail-data", searchFilterView.query.toString())
            setResult(Activity.RESULT_OK, locationIntent)
            finish()
          } else {
            supportActionBar!!.title = findViewById<SearchView>(R.id.searchViewFilter).query.toString()
            sendArgumentToFragment(fragment = SearchResultListAllItemFragment.newInstance())
          }
        } else {
          supportActionBar!!.title = when (searchKey){
            searchKeyUstadz -> getString(R.string.search_by_ustadz_title)
            searchKeyMosque -> getString(R.string.search_by_mosque_title)
            searchKeyLocation -> getString(R.string.search_by_location_title)
            else -> getString(R.string.search_title)
          }
          sendArgumentToFragment(fragment = SearchResultListAllItemFragment.newInstance())
        }
        val searchViewNewFilter = findViewById<SearchView>(R.id.searchViewFilter)
        searchViewNewFilter.visibility = View.GONE
      } else {
        showSearchView()
      }
    }
    return super.onOptionsItemSelected(item)
  }

  /**
   * Finishing without setResult gives the caller RESULT_CANCELED unless a result was already set.
   */
  override fun onBackPressed(){
    finish()
  }

  override fun onSupportNavigateUp(): Boolean{
    finish()
    return super.onSupportNavigateUp()
  }

  /**
   * For example, two suggestion models become rows (id, content) in a fresh two-row cursor that is
   * swapped into the adapter.
   */
  override fun showSuggestionsData(suggestionItems: List<SuggestionModel>){
    cursorSuggestionsData = MatrixCursor(arrayOf(BaseColumns._ID, "content"))
    suggestionItems.forEach {
      cursorSuggestionsData.addRow(arrayOf(it.id, it.content))
    }
    searchSuggestionAdapter.swapCursor(cursorSuggestionsData)
    searchSuggestionAdapter.notifyDataSetChanged()
  }

  fun sendArgumentToFragment(fragment: Fragment){
    // Both branches yield the current query text, so the fragment gets "" when the box is empty.
    val query = if(findViewById<SearchView>(R.id.searchViewFilter).query.toString().isEmpty()) "" else findViewById<SearchView>(R.id.searchViewFilter).query.toString()
    val args = Bundle()
    args.putString("search-key-data", searchKey)
    args.putString("search-query-data", query)
    fragment.arguments = args
    // Every list uses the same tag, and replace discards the previous list fragment.
    showFragment(fragment, "search-result-list-all-item-fragment")
  }

  private fun showFragment(fragment: Fragment, tag: String) {
    // commit() is asynchronous, so the new fragment is attached on a later main-thread pass.
    supportFragmentManager.beginTransaction().replace(R.id.frameLayoutSearchContainer, fragment, tag).commit()
  }

  private fun setupPresenter() {
    presenter = FilterPresenter()
    presenter.subscribe(this)
  }

  private fun setupSearchView() {
    supportActionBar!!.setDisplayShowTitleEnabled(true)
    findViewById<SearchView>(R.id.searchViewFilter).visibility = View.GONE
    supportActionBar!!.title = when (searchKey){
      searchKeyUstadz -> getString(R.string.search_by_ustadz_title)
      searchKeyMosque -> getString(R.string.search_by_mosque_title)
      searchKeyLocation -> getString(R.string.search_by_location_title)
      else -> getString(R.string.search_title)
    }
    findViewById<SearchView>(R.id.searchViewFilter).queryHint = when (searchKey){
      searchKeyUstadz -> getString(R.string.hint_search_ustadz)
      searchKeyMosque -> getString(R.string.hint_search_mosque)
      searchKeyLocation -> getString(R.string.hint_search_location)
      else -> getString(R.string.hint_search)
    }
    // The adapter starts with the empty cursor. Its data arrives later through
    // showSuggestionsData.
    searchSuggestionAdapter = SearchSuggestionAdapter(getContextFromView(), cursorSuggestionsData, findViewById<SearchView>(R.id.searchViewFilter))
    // This is the SearchView's inner text field. A threshold of 1 shows suggestions after the
    // first character instead of AutoCompleteTextView's default of 2.
    val editText:AutoCompleteTextView = findViewById<SearchView>(R.id.searchViewFilter).findViewById(R.id.search_src_text)
    editText.setThreshold(1)
    findViewById<SearchView>(R.id.searchViewFilter).suggestionsAdapter = searchSuggestionAdapter
    findViewById<SearchView>(R.id.searchViewFilter).setOnQueryTextListener(object : SearchView.OnQueryTextListener {
      override fun onQueryTextSubmit(query: String): Boolean {
        // Submitting empty text does nothing, but the event is still consumed.
        if (findViewById<SearchView>(R.id.searchViewFilter).query.toString().isNotEmpty()){
          if (isSearchShown) {
            if (searchKey == searchKeyLocation){
              val locationIntent = Intent()
              val searchFilterView = findViewById<SearchView>(R.id.searchViewFilter)
              locationIntent.putExtra("location-detail-data", searchFilterView.query.toString())
              setResult(Activity.RESULT_OK, locationIntent)
              finish()
            } else {
              sendArgumentToFragment(fragment = SearchResultListAllItemFragment.newInstance())
              isSearchShown = false
              supportActionBar!!.setDisplayShowTitleEnabled(true)
              supportActionBar!!.title = findViewById<SearchView>(R.id.searchViewFilter).query.toString()
              findViewById<SearchView>(R.id.searchViewFilter).visibility = View.GONE
            }
          } else {
            // A submit while the view is hidden only reveals and focuses it. Unlike
            // showSearchView, it does not change isIconified.
            supportActionBar!!.setDisplayShowTitleEnabled(false)
            isSearchShown = true
            findViewById<SearchView>(R.id.searchViewFilter).visibility = View.VISIBLE
            findViewById<SearchView>(R.id.searchViewFilter).requestFocus()
          }
        }
        // Returning true stops SearchView's default submit handling.
        return true
      }
      override fun onQueryTextChange(newText: String): Boolean {
        searchQuery = newText
        // This cancels the load scheduled for the previous keystroke, so only text left unchanged
        // for 300 ms is sent. For example, typing "a" then "ab" within 300 ms loads only "ab".
        handler.removeCallbacksAndMessages(null)
        // The type is the value passed to the presenter. Other categories get "" but never reach
        // the call below.
        val type = when (searchKey){
          searchKeyUstadz -> "ustadz"
          searchKeyMosque -> "masjid"
          else -> ""
        }
        // Debounce suggestion requests while the user is typing
        if (searchKey == searchKeyUstadz || searchKey == searchKeyMosque){
          handler.postDelayed({ presenter.loadSuggestions(newText, type) }, 300)
        }
        return true
      }

    })
  }

  private fun setupToolbar(){
    setSupportActionBar(findViewById<Toolbar>(R.id.toolBarFilter))
    // The up arrow is handled by onSupportNavigateUp, which finishes the screen.
    supportActionBar!!.setDisplayHomeAsUpEnabled(true)
  }

  /**
   * Setting isIconified to false expands the SearchView, and requestFocusFromTouch puts the cursor
   * in the field right away.
   */
  fun showSearchView(){
    supportActionBar!!.setDisplayShowTitleEnabled(false)
    isSearchShown = true
    findViewById<SearchView>(R.id.searchViewFilter).visibility = View.VISIBLE
    findViewById<SearchView>(R.id.searchViewFilter).isIconified = false
    findViewById<SearchView>(R.id.searchViewFilter).isFocusable = true
    findViewById<SearchView>(R.id.searchViewFilter).requestFocusFromTouch()
  }
}
