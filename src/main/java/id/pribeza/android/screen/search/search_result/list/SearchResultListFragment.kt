/*
 * Shows kajian search results as a paged list. Each item can be shared, favorited, given a Google
 * Calendar reminder, or opened. onCreate reads the search key, query and date range from the
 * arguments. onViewCreated sets up the presenter, a Calendar-scoped Google account credential and
 * the list, then searches page 1. The presenter answers through the view methods: showKajianData
 * replaces the list with every page so far and records the next page, which the scroll listener
 * asks for near the bottom. A reminder change can be interrupted by the GET_ACCOUNTS request, the
 * account picker or the authorization screen. Each of these resumes it with changeReminder, which
 * reads the kajian kept in preferences.
 */
package id.pribeza.android.screen.search.search_result.list

import android.Manifest
import android.accounts.AccountManager
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast

import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException
import com.google.api.client.util.ExponentialBackOff
import com.google.api.services.calendar.CalendarScopes
import com.google.gson.Gson

import id.pribeza.android.R
import id.pribeza.android.data.KajianModel
import id.pribeza.android.screen.kajian_detail.KajianDetailActivity
import id.pribeza.android.screen.search.search_result.SearchResultActivity
import id.pribeza.android.shared.dialog.GetStartedDialog
import id.pribeza.android.util.AppConstant
import id.pribeza.android.util.FilterPreferenceUtils
import id.pribeza.android.util.KajianPreferenceUtils
import id.pribeza.android.util.LocationPreferenceUtils
import id.pribeza.android.util.SessionUtils
import id.pribeza.android.util.ViewUtils

import kotlinx.android.synthetic.main.fragment_search_result_list.*

import pub.devrel.easypermissions.AfterPermissionGranted
import pub.devrel.easypermissions.EasyPermissions

class SearchResultListFragment :
        Fragment(),
        SearchResultListContract.View,
        KajianAdapter.KajianItemListener {

    /**
     * The keys are compared with the localized filter labels, as in the other result fragments.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without arguments every field stays empty, and searchKajian then returns at once.
        if (arguments != null) {
            searchKey = arguments!!.getString("search-key-data")
            // The labels are read here, where the fragment is attached and getString has a
            // context.
            searchKeyUstadz = getString(R.string.search_filter_text_ustadz)
            searchKeyMosque = getString(R.string.search_filter_text_mosque)
            searchKeyDate = getString(R.string.search_filter_text_date)
            searchKeyLocation = getString(R.string.search_filter_text_location)
            searchQuery = arguments!!.getString("search-query-data")
            startDate = arguments!!.getString("start-date-data")
            endDate = arguments!!.getString("end-date-data")
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_search_result_list, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupPresenter()
        setupGoogleAccountCredential()
        setupRecyclerView()

        // The list, filter and map switches show while a result is shown.
        if (activity is SearchResultActivity) {
            (activity as SearchResultActivity).getBottomMenuView().visibility = View.VISIBLE
        }

        buttonErrorRetry.setOnClickListener {
            // The error view is hidden before the retry, and the search starts over from page 1.
            linearLayoutErrorContainer.visibility = View.GONE
            searchKajian(1)
        }

        searchKajian(1)
    }

    override fun onDetach() {
        super.onDetach()
        presenter.unsubscribe()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            AppConstant.RequestCode.REQUEST_ACCOUNT_PICKER -> {
                // If the picker is cancelled or returns no account, nothing is saved and no
                // reminder is changed.
                if (resultCode == Activity.RESULT_OK && data != null && data.extras != null) {
                    val accountName = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME)
                    if (accountName != null) {
                        // The name is saved so that later reminders, and chooseAccount, find the
                        // account without opening the picker again.
                        SessionUtils.saveAccountName(getContextFromView(), accountName)
                        googleAccountCredential.setSelectedAccountName(accountName)
                        changeReminder()
                    }
                }
            }
            AppConstant.RequestCode.REQUEST_AUTHORIZATION -> {
                if (resultCode == Activity.RESULT_OK) {
                    // Once access is granted, the kept kajian is tried again; a refusal leaves its
                    // reminder unchanged.
                    changeReminder()
                }
            }
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // A granted GET_ACCOUNTS runs chooseAccount again through its annotation.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this)
    }

    override fun getContextFromView(): Context {
        return this.context!!
    }

    override fun getActivityFromFragment(): Activity {
        return activity!!
    }

    override fun showProgress(show: Boolean) {
        progressBarSearchResultList.visibility = if (show) View.VISIBLE else View.GONE
    }

    override fun showErrorView() {
        // Clearing the items also drops any load-more row. Only showKajianData or a retry hides
        // the error view again.
        kajianItems.clear()
        adapter.notifyDataSetChanged()
        linearLayoutErrorContainer.visibility = View.VISIBLE
    }

    override fun showNoResultView() {
        kajianItems.clear()
        adapter.notifyDataSetChanged()
        linearLayoutSearchResultListNoResult.visibility = View.VISIBLE
    }

    override fun showKajianData(kajianItems: List<Any>, nextPage: Int) {
        linearLayoutErrorContainer.visibility = View.GONE
        linearLayoutSearchResultListNoResult.visibility = View.GONE
        // A nextPage of 0 stops the scroll listener from loading more, and resetting isLoading
        // lets the next page start.
        this.nextPage = nextPage
        this.isLoading = false
        // The presenter hands over every page so far; this also drops the load-more row.
        this.kajianItems.clear()
        this.kajianItems.addAll(kajianItems)
        adapter.replaceData(this.kajianItems)
    }

    override fun updateKajianData(kajianItem: KajianModel, position: Int) {
        // The item at the clicked adapter position is replaced by the presenter's copy, so its box
        // shows the new state.
        kajianItems[position] = kajianItem
        adapter.notifyItemChanged(position)
    }

    override fun showAccountPickerView() {
        startActivityForResult(googleAccountCredential.newChooseAccountIntent(), AppConstant.RequestCode.REQUEST_ACCOUNT_PICKER)
    }

    override fun showAuthorizationView(exception: Exception) {
        // Only a UserRecoverableAuthIOException carries the authorization intent; an exception of
        // any other type makes this cast throw.
        startActivityForResult((exception as UserRecoverableAuthIOException).intent, AppConstant.RequestCode.REQUEST_AUTHORIZATION)
    }

    /**
     * Uses the saved account when there is one, else opens the account picker; without the
     * GET_ACCOUNTS permission it asks for it first.
     */
    @AfterPermissionGranted(AppConstant.RequestCode.REQUEST_PERMISSION_GET_ACCOUNTS)
    override fun chooseAccount() {
        if (EasyPermissions.hasPermissions(getContextFromView(), Manifest.permission.GET_ACCOUNTS)) {
            // A saved account that is no longer on the device is selected as none.
            googleAccountCredential.setSelectedAccountName(SessionUtils.getAccountName(getContextFromView()))
            // A name that is still null means no saved account was found on the device.
            if (googleAccountCredential.selectedAccountName != null) {
                changeReminder()
            } else {
                showAccountPickerView()
            }
        } else {
            // The rationale text is shown with the request; a grant reruns this method through the
            // annotation.
            EasyPermissions.requestPermissions(this, getString(R.string.message_permission_get_accounts),
                    AppConstant.RequestCode.REQUEST_PERMISSION_GET_ACCOUNTS, Manifest.permission.GET_ACCOUNTS)
        }
    }

    override fun showGetStartedDialogView(from: String, poster: String, title: String, content: String) {
        GetStartedDialog.newInstance(from, poster, title, content)
                .show(activity!!.supportFragmentManager, AppConstant.FragmentTag.GET_STARTED_DIALOG_TAG)
    }

    override fun showMessage(message: String) {
        Toast.makeText(activity, message, Toast.LENGTH_SHORT).show()
    }

    override fun onShareButtonClicked(kajianItem: KajianModel) {
        ViewUtils.shareKajian(getContextFromView(), kajianItem)
    }

    override fun onReminderButtonClicked(kajianItem: KajianModel, position: Int) {
        if (SessionUtils.isLoggedIn(getContextFromView())) {
            // Kept so that the account picker and authorization results can carry on with it;
            // the reminder tasks delete it when they end.
            KajianPreferenceUtils.saveKajian(getContextFromView(), kajianItem)
            // The position is kept in a field because the results that come back through
            // onActivityResult do not carry it.
            reminderPosition = position
            changeReminder()
        } else {
            // Puts the box back as the item says.
            adapter.notifyItemChanged(position)
            showGetStartedDialogView("reminder", kajianItem.poster,
                    getString(R.string.get_started_reminder_title), getString(R.string.get_started_reminder_content))
        }
    }

    override fun onFavoriteButtonClicked(kajianItem: KajianModel, position: Int) {
        if (SessionUtils.isLoggedIn(getContextFromView())) {
            // The box acts as a toggle: an item marked 1 is already a favorite, so it is deleted;
            // any other value saves it.
            if (kajianItem.isFavorited == 1) {
                presenter.deleteFavorite(kajianItem, position)
            } else {
                presenter.saveFavorite(kajianItem, position)
            }
        } else {
            adapter.notifyItemChanged(position)
            showGetStartedDialogView("favorite", kajianItem.poster,
                    getString(R.string.get_started_favorite_title), getString(R.string.get_started_favorite_content))
        }
    }

    override fun onKajianItemClicked(kajianItem: KajianModel) {
        val intent = Intent(activity, KajianDetailActivity::class.java)
        // The item is handed over as a JSON string under the detail key.
        intent.putExtra(AppConstant.IntentData.KAJIAN_DETAIL_DATA, Gson().toJson(kajianItem))
        startActivity(intent)
    }

    /**
     * Adds or deletes the reminder of the kajian kept by onReminderButtonClicked, by its current
     * flag.
     */
    private fun changeReminder() {
        val kajianItem = KajianPreferenceUtils.getKajian(getContextFromView())
        // Nothing happens when no kajian is kept, such as after the reminder tasks have deleted
        // it.
        if (kajianItem != null) {
            // Like favorites, a flag of 1 means a reminder already exists, so it is deleted; any
            // other value adds one.
            if (kajianItem.isReminderActive == 1) {
                presenter.deleteReminder(googleAccountCredential, kajianItem, reminderPosition)
            } else {
                presenter.saveReminder(googleAccountCredential, kajianItem, reminderPosition)
            }
        }
    }

    /**
     * Searches by the key, or with the saved filter when one is applied. Nothing is searched
     * without a query or a date range.
     */
    private fun searchKajian(page: Int) {
        // For example, a date search with an empty query still runs when both dates are set. A key
        // search with an empty query and no dates returns here.
        if (searchQuery == "" && (startDate == "" || endDate == "")) return

        val latitude = LocationPreferenceUtils.getLatitude(getContextFromView())
        val longitude = LocationPreferenceUtils.getLongitude(getContextFromView())

        // With a filter applied, a single filtered call carries the key, the query, the range and
        // all five saved filter values. Without one, the key picks the search, and a key that
        // matches no label searches nothing.
        if (FilterPreferenceUtils.isFilterApplied(getContextFromView())) {
            presenter.searchFilterKajian(latitude,
                    longitude,
                    searchQuery,
                    startDate,
                    endDate,
                    FilterPreferenceUtils.getUstadzFilter(getContextFromView()),
                    FilterPreferenceUtils.getMosqueFilter(getContextFromView()),
                    FilterPreferenceUtils.getStartDateFilter(getContextFromView()),
                    FilterPreferenceUtils.getEndDateFilter(getContextFromView()),
                    FilterPreferenceUtils.getLocationFilter(getContextFromView()),
                    searchKey,
                    "false",
                    page)
        } else {
            when (searchKey) {
                searchKeyUstadz -> presenter.searchKajianByUstadz(latitude, longitude, searchQuery, "false", page)
                searchKeyMosque -> presenter.searchKajianByMosque(latitude, longitude, searchQuery, "false", page)
                searchKeyDate -> presenter.searchKajianByDate(latitude, longitude, startDate, endDate, "false", page)
                searchKeyLocation -> presenter.searchKajianByLocation(latitude, longitude, searchQuery, "false", page)
            }
        }
    }

    private fun setupPresenter() {
        presenter = SearchResultListPresenter()
        presenter.subscribe(this)
    }

    private fun setupGoogleAccountCredential() {
        // The credential uses the application context, so it does not hold on to this fragment's
        // activity. ExponentialBackOff sets how it waits between retries.
        googleAccountCredential = GoogleAccountCredential
                .usingOAuth2(getContextFromView().applicationContext, listOf(CalendarScopes.CALENDAR))
                .setBackOff(ExponentialBackOff())
        // The saved account is selected from the start. Without one, the credential has no account
        // until chooseAccount or the picker supplies it.
        googleAccountCredential.setSelectedAccountName(SessionUtils.getAccountName(getContextFromView()))
    }

    private fun setupRecyclerView() {
        val linearLayoutManager = LinearLayoutManager(activity)
        recyclerViewSearchResultList.layoutManager = linearLayoutManager
        adapter = KajianAdapter(kajianItems, this)
        recyclerViewSearchResultList.adapter = adapter

        recyclerViewSearchResultList.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                // Only a downward scroll can trigger a load.
                if (dy > 0) {
                    totalItemCount = linearLayoutManager.itemCount
                    lastVisibleItem = linearLayoutManager.findLastVisibleItemPosition()
                    // A nextPage of 0 means the last page is shown.
                    if (!isLoading && totalItemCount <= lastVisibleItem + visibleThreshold && nextPage != 0) {
                        // A string entry is added as the load-more row; the clear in
                        // showKajianData removes it again.
                        kajianItems.add("load-more-data")
                        adapter.notifyDataSetChanged()
                        searchKajian(nextPage)
                        // While isLoading is true, further scrolling asks for no more pages;
                        // showKajianData sets it back to false.
                        isLoading = true
                    }
                }
            }
        })
    }

    private lateinit var adapter: KajianAdapter
    private lateinit var presenter: SearchResultListPresenter
    private lateinit var googleAccountCredential: GoogleAccountCredential
    /**
     * The list holds KajianModel items and, while a page loads, the load-more string, which is why
     * its type is Any.
     */
    private var kajianItems = ArrayList<Any>()
    private var totalItemCount: Int = 0
    private var lastVisibleItem: Int = 0
    private var visibleThreshold: Int = 1
    /**
     * Stays 0 until the first result arrives, so no paging can happen before then.
     */
    private var nextPage: Int = 0
    private var isLoading: Boolean = false
    /**
     * Stays -1 until a reminder button is clicked.
     */
    private var reminderPosition: Int = -1
    private var searchKey: String = ""
    /**
     * These four labels are filled in onCreate and compared with searchKey in searchKajian.
     */
    private var searchKeyUstadz: String = ""
    private var searchKeyMosque: String = ""
    private var searchKeyDate: String = ""
    private var searchKeyLocation: String = ""
    private var searchQuery: String = ""
    private var startDate: String = ""
    private var endDate: String = ""

    companion object {
        /**
         * Sets no arguments; SearchResultActivity supplies "search-key-data", "search-query-data",
         * "start-date-data" and "end-date-data".
         */
        fun newInstance(): SearchResultListFragment {
            return SearchResultListFragment()
        }
    }

}
