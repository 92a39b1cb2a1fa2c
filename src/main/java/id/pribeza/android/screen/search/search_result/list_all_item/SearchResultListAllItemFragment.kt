/*
 * Shows a paged, pull-to-refresh list of ustadz, mosques or cities, picked by a search key from
 * the fragment arguments that is matched against localized filter strings. onCreate must read the
 * arguments before onViewCreated builds the presenter, RecyclerView and refresh layout, and
 * onResume then asks the presenter for page 1. Results come back through the View contract
 * methods, which rewrite the shared requestedItems list that the adapter displays. Scrolling near
 * the end adds a placeholder row and requests nextPage, and isLoading blocks repeat requests until
 * data arrives. Item taps either fill the host's search view or return the chosen name as an
 * activity result.
 */
package id.pribeza.android.screen.search.search_result.list_all_item

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.Toast

import id.pribeza.android.R
import id.pribeza.android.data.CityModel
import id.pribeza.android.data.MosqueModel
import id.pribeza.android.data.UstadzModel
import id.pribeza.android.screen.search.search_result.SearchResultActivity
import id.pribeza.android.screen.search.search_result.filter.FilterActivity
import id.pribeza.android.util.FilterPreferenceUtils

class SearchResultListAllItemFragment :
        Fragment(),
        SearchResultListAllItemContract.View,
        RequestedAdapter.RequestedItemListener {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without arguments every key stays empty, so setupPresenter never subscribes and
        // onResume, paging and refresh start no loads.
        if (arguments != null) {
            searchKey = arguments!!.getString("search-key-data")
            // The when branches compare searchKey with these resource strings, so the argument
            // must carry exactly the same localized text to select a list.
            searchKeyUstadz = getString(R.string.search_filter_text_ustadz)
            searchKeyMosque = getString(R.string.search_filter_text_mosque)
            searchKeyLocation = getString(R.string.search_filter_text_location)
            searchQuery = arguments!!.getString("search-query-data")
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_search_result_list_all_item, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupPresenter()
        setupRecyclerView()
        setupSwipeRefreshLayout()
    }

    override fun onResume() {
        super.onResume()
        if (activity is SearchResultActivity) {
            // Each time the fragment resumes inside SearchResultActivity, the stored filter
            // preferences are cleared and the bottom menu is hidden.
            FilterPreferenceUtils.deleteFilter(getContextFromView())
            (activity as SearchResultActivity).getBottomMenuView().visibility = View.GONE
        }
        // Page 1 is requested again on every resume, and its result replaces the whole list in
        // showRequestedData.
        if (this.searchKey != "") {
            when (this.searchKey) {
                searchKeyUstadz -> {
                    presenter.loadUstadz(this.searchQuery, 1)
                }
                searchKeyMosque -> {
                    presenter.loadMosque(this.searchQuery, 1)
                }
                // The location key brings up the host's search view, so a place can be typed.
                // The cities are listed only in SearchResultActivity, which handles their tap.
                searchKeyLocation -> {
                    if (activity is SearchResultActivity) {
                        presenter.loadCities(1)
                        (activity as SearchResultActivity).showSearchView()
                    } else if (activity is FilterActivity) {
                        (activity as FilterActivity).showSearchView()
                    }
                }
            }
        }
    }

    override fun onDetach() {
        super.onDetach()
        // The same non-empty check as in setupPresenter keeps unsubscribe paired with subscribe.
        if (this.searchKey != "") {
            presenter.unsubscribe()
        }
    }

    override fun getContextFromView(): Context {
        // The non-null assertion throws if this is called while the fragment has no context.
        return this.context!!
    }

    override fun showErrorView() {
        // Emptying the list first leaves only the error container visible in place of stale rows.
        this.requestedItems.clear()
        this.adapter.notifyDataSetChanged()
        view!!.findViewById<LinearLayout>(R.id.linearLayoutErrorContainer).visibility = View.VISIBLE
        val buttonErrorRetry = view!!.findViewById<Button>(R.id.buttonErrorRetry)
        // A retry hides the error and reloads page 1 for the ustadz and mosque keys; the location
        // key has no branch here, so a retry for it only hides the error.
        buttonErrorRetry.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                this@SearchResultListAllItemFragment.view!!.findViewById<LinearLayout>(R.id.linearLayoutErrorContainer).visibility = View.GONE
                if (this@SearchResultListAllItemFragment.searchKey != "") {
                    when (this@SearchResultListAllItemFragment.searchKey) {
                        this@SearchResultListAllItemFragment.searchKeyUstadz -> {
                            presenter.loadUstadz(this@SearchResultListAllItemFragment.searchQuery, 1)
                        }
                        this@SearchResultListAllItemFragment.searchKeyMosque -> {
                            presenter.loadMosque(this@SearchResultListAllItemFragment.searchQuery, 1)
                        }
                    }
                }
            }
        })
    }

    override fun showMessage(message: String) {
        Toast.makeText(activity, message, Toast.LENGTH_SHORT).show()
    }

    override fun showProgress(show: Boolean) {
        // Once a swipe refresh has set isRefresh, every later call drives the swipe spinner
        // instead of the ProgressBar, because nothing in this class sets it back to false.
        if (this.isRefresh) {
            // Posting defers the change until the view's message queue runs the Runnable.
            view!!.findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayoutSearchResultListAllItem).post(
                    object : Runnable {
                        override fun run() {
                            if (view!!.findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayoutSearchResultListAllItem) != null) {
                                view!!.findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayoutSearchResultListAllItem).isRefreshing = show
                            }
                        }
                    })
        } else {
            if (show) {
                view!!.findViewById<ProgressBar>(R.id.progressBarSearchResultListAllItem).visibility = View.VISIBLE
            } else {
                view!!.findViewById<ProgressBar>(R.id.progressBarSearchResultListAllItem).visibility = View.GONE
            }
        }
    }

    /**
     * A nextPage of 0 stops the scroll listener from requesting further pages.
     */
    override fun showRequestedData(requestedItems: List<Any>, nextPage: Int) {
        view!!.findViewById<LinearLayout>(R.id.linearLayoutErrorContainer).visibility = View.GONE
        this.nextPage = nextPage
        this.isLoading = false
        // Clearing before addAll drops the "load-more-data" placeholder that the scroll listener
        // added, so the list ends up exactly as the presenter sent it.
        this.requestedItems.clear()
        this.requestedItems.addAll(requestedItems)
        this.adapter.replaceData(this.requestedItems)
    }

    /**
     * In any host other than SearchResultActivity a city tap does nothing.
     */
    override fun onCityItemClicked(cityItem: CityModel) {
        if (activity is SearchResultActivity) {
            (activity as SearchResultActivity).setSearchViewQuery(cityItem.city)
        }
    }

    override fun onMosqueItemClicked(mosqueItem: MosqueModel) {
        if (activity is SearchResultActivity) {
            (activity as SearchResultActivity).setSearchViewQuery(mosqueItem.name)
        } else if (activity is FilterActivity) {
            // In FilterActivity the mosque name goes back to the caller under "mosque-detail-data"
            // with RESULT_OK, and the activity closes.
            val resultIntent = Intent()
            resultIntent.putExtra("mosque-detail-data", mosqueItem.name)
            activity?.setResult(Activity.RESULT_OK, resultIntent)
            activity?.finish()
        }
    }

    override fun onUstadzItemClicked(ustadzItem: UstadzModel) {
        if (activity is SearchResultActivity) {
            (activity as SearchResultActivity).setSearchViewQuery(ustadzItem.name)
        } else if (activity is FilterActivity) {
            // The ustadz name is returned the same way, under "ustadz-detail-data".
            val resultIntent = Intent()
            resultIntent.putExtra("ustadz-detail-data", ustadzItem.name)
            activity?.setResult(Activity.RESULT_OK, resultIntent)
            activity?.finish()
        }
    }

    private fun setupPresenter() {
        // A new presenter is made each time the view is created, but it subscribes only when a
        // search key is set.
        this.presenter = SearchResultListAllItemPresenter()
        if (this.searchKey != "") {
            this.presenter.subscribe(this)
        }
    }

    private fun setupRecyclerView() {
        // The override makes each item default to full width and wrap-content height.
        val linearLayoutManager = object : LinearLayoutManager(activity) {
            override fun generateDefaultLayoutParams(): RecyclerView.LayoutParams {
                return RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT)
            }
        }
        view!!.findViewById<RecyclerView>(R.id.recyclerViewSearchResultListAllItem).layoutManager = linearLayoutManager
        adapter = RequestedAdapter(requestedItems, this)
        view!!.findViewById<RecyclerView>(R.id.recyclerViewSearchResultListAllItem).adapter = adapter

        view!!.findViewById<RecyclerView>(R.id.recyclerViewSearchResultListAllItem).addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                // Only downward scrolls are checked; for example, with 10 items and the last
                // visible at position 9, 10 <= 9 + 1 holds, so a load starts if none is running
                // and nextPage is non-zero, while at position 8 it does not.
                if (dy > 0) {
                    totalItemCount = linearLayoutManager.itemCount
                    lastVisibleItem = linearLayoutManager.findLastVisibleItemPosition()
                    if (!isLoading && totalItemCount <= lastVisibleItem + visibleThreshold && nextPage != 0) {
                        // Add placeholder entry so the adapter shows the "load more" row
                        requestedItems.add("load-more-data")
                        adapter.notifyDataSetChanged()

                        if (searchKey != "") {
                            when (searchKey) {
                                searchKeyUstadz -> {
                                    presenter.loadUstadz(searchQuery, nextPage)
                                }
                                searchKeyMosque -> {
                                    presenter.loadMosque(searchQuery, nextPage)
                                }
                                searchKeyLocation -> {
                                    presenter.loadCities(nextPage)
                                }
                            }
                        }
                        // isLoading stays true until showRequestedData clears it, so further
                        // scrolling adds no second placeholder or request.
                        isLoading = true
                    }
                }
            }
        })
    }

    private fun setupSwipeRefreshLayout() {
        view!!.findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayoutSearchResultListAllItem).setOnRefreshListener(
                object : SwipeRefreshLayout.OnRefreshListener {
                    override fun onRefresh() {
                        // The flag sends this and all later progress updates to the swipe spinner.
                        this@SearchResultListAllItemFragment.isRefresh = true
                        if (searchKey != "") {
                            when (searchKey) {
                                searchKeyUstadz -> {
                                    presenter.loadUstadz(searchQuery, 1)
                                }
                                searchKeyMosque -> {
                                    presenter.loadMosque(searchQuery, 1)
                                }
                            }
                        } else {
                            this@SearchResultListAllItemFragment.showProgress(false)
                        }
                    }
                })
        // The spinner takes the app's primary color.
        view!!.findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayoutSearchResultListAllItem).setColorSchemeResources(R.color.colorPrimary)
    }

    private lateinit var adapter: RequestedAdapter
    /**
     * This is the same list object handed to the adapter, so changes made here show up after
     * notifyDataSetChanged.
     */
    private var requestedItems = ArrayList<Any>()
    private var totalItemCount: Int = 0
    private var lastVisibleItem: Int = 0
    /**
     * A threshold of 1 starts loading when the last visible row is within one position of the end.
     */
    private var visibleThreshold: Int = 1
    /**
     * It stays 0 until the first result arrives, so no paging happens before then.
     */
    private var nextPage: Int = 0
    private var isLoading: Boolean = false
    /**
     * It is set only by the swipe-refresh listener and read by showProgress.
     */
    private var isRefresh: Boolean = false
    // Selects which kind of data (ustadz, mosque or location) this list shows.
    private var searchKey: String = ""
    /**
     * These hold the localized key texts filled in onCreate; they stay empty when there are no
     * arguments.
     */
    private var searchKeyUstadz: String = ""
    private var searchKeyMosque: String = ""
    private var searchKeyLocation: String = ""
    private var searchQuery: String = ""
    private lateinit var presenter: SearchResultListAllItemPresenter

    companion object {
        /**
         * No arguments are set here, so an instance made this way keeps an empty search key unless
         * the caller adds arguments before use.
         */
        fun newInstance(): SearchResultListAllItemFragment {
            return SearchResultListAllItemFragment()
        }
    }

}
