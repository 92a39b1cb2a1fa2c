/*
 * Shows the kajian feed for the saved coordinates one page at a time, with the same favorite,
 * reminder and share actions as the favorites list. loadFirstPage asks the presenter for page 1 on
 * each resume and each retry. The scroll listener asks for nextPage when the last row comes into
 * view. The presenter answers with showKajianData, passing the whole list so far and the page to
 * load next. That call replaces the adapter's rows and clears isLoading. Reminder taps are stored
 * in pendingKajianItem and pendingPosition and repeated from onActivityResult after an account
 * pick or an authorization.
 */
package id.pribeza.android.screen.home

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
import id.pribeza.android.util.LocationPreferenceUtils
import id.pribeza.android.util.SessionUtils
import id.pribeza.android.util.ViewUtils

import kotlinx.android.synthetic.main.fragment_home.*

import pub.devrel.easypermissions.AfterPermissionGranted
import pub.devrel.easypermissions.EasyPermissions

class HomeFragment :
        Fragment(),
        HomeContract.View,
        KajianAdapter.KajianItemListener {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_home, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // All three lateinit fields must be set here, before onResume runs loadFirstPage.
        setupPresenter()
        setupGoogleAccountCredential()
        setupRecyclerView()
    }

    /**
     * Every resume loads page 1 for the city saved in KajianPreferenceUtils, so the feed follows
     * the city chosen in SearchResultActivity and the flags changed on the detail screen.
     */
    override fun onResume() {
        super.onResume()
        // Each resume restarts at page 1, so pages added by scrolling are reloaded from the start.
        loadFirstPage()
    }

    override fun onDetach() {
        super.onDetach()
        presenter.unsubscribe()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            AppConstant.RequestCode.REQUEST_ACCOUNT_PICKER -> {
                // A cancelled picker brings no account back, and the pending reminder is not
                // repeated.
                if (resultCode == Activity.RESULT_OK && data != null && data.extras != null) {
                    val accountName = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME)
                    if (accountName != null) {
                        // Saved so that later credentials and chooseAccount start from this
                        // account.
                        SessionUtils.saveAccountName(getContextFromView(), accountName)
                        googleAccountCredential.setSelectedAccountName(accountName)
                        continuePendingReminder()
                    }
                }
            }
            AppConstant.RequestCode.REQUEST_AUTHORIZATION -> {
                // Only a granted authorization repeats the stored reminder tap.
                if (resultCode == Activity.RESULT_OK) {
                    continuePendingReminder()
                }
            }
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Runs chooseAccount again once GET_ACCOUNTS is granted.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this)
    }

    override fun getContextFromView(): Context {
        // Throws when the fragment is not attached, so the presenter's calls must arrive while it
        // is attached.
        return this.context!!
    }

    override fun getActivityFromFragment(): Activity {
        return this.activity!!
    }

    override fun showProgress(show: Boolean) {
        progressBarHome.visibility = if (show) View.VISIBLE else View.GONE
    }

    override fun showKajianData(kajianItems: List<Any>, nextPage: Int) {
        linearLayoutErrorContainer.visibility = View.GONE
        // A value of 0 here stops the scroll listener from asking for more pages.
        this.nextPage = nextPage
        // Cleared here so that the next scroll to the end can request another page.
        this.isLoading = false
        // Copied, because the presenter clears and refills its own list on the next page 1.
        this.kajianItems.clear()
        this.kajianItems.addAll(kajianItems)
        // The placeholder row added by the scroll listener disappears here, because the list is
        // rebuilt from the presenter's items.
        this.adapter.replaceData(this.kajianItems)
    }

    override fun updateKajianData(kajianItem: KajianModel, position: Int) {
        // Ignores a position that no longer exists, for example after a page-1 reload shortened
        // the list.
        if (position in 0 until kajianItems.size) {
            kajianItems[position] = kajianItem
            adapter.notifyItemChanged(position)
        }
    }

    override fun showErrorView() {
        // Clears the list the adapter shares, so no rows or placeholder remain behind the error
        // panel.
        this.kajianItems.clear()
        this.adapter.notifyDataSetChanged()
        linearLayoutErrorContainer.visibility = View.VISIBLE
        buttonErrorRetry.setOnClickListener {
            linearLayoutErrorContainer.visibility = View.GONE
            // A retry restarts from page 1, not from the page that failed.
            loadFirstPage()
        }
    }

    override fun showMessage(message: String) {
        Toast.makeText(activity, message, Toast.LENGTH_SHORT).show()
    }

    override fun showGetStartedDialogView(from: String, poster: String, title: String, content: String) {
        GetStartedDialog.newInstance(from, poster, title, content)
                .show(activity!!.supportFragmentManager, AppConstant.FragmentTag.GET_STARTED_DIALOG_TAG)
    }

    /**
     * Uses the account name saved earlier; without one (or when that account is no longer on the
     * device) the account picker opens. EasyPermissions calls this again once GET_ACCOUNTS is
     * granted.
     */
    @AfterPermissionGranted(AppConstant.RequestCode.REQUEST_PERMISSION_GET_ACCOUNTS)
    override fun chooseAccount() {
        if (EasyPermissions.hasPermissions(getContextFromView(), Manifest.permission.GET_ACCOUNTS)) {
            val accountName = SessionUtils.getAccountName(getContextFromView())
            if (accountName != null) {
                googleAccountCredential.setSelectedAccountName(accountName)
            }
            if (googleAccountCredential.selectedAccountName != null) {
                continuePendingReminder()
            } else {
                showAccountPickerView()
            }
        } else {
            EasyPermissions.requestPermissions(
                    this,
                    getString(R.string.message_permission_get_accounts),
                    AppConstant.RequestCode.REQUEST_PERMISSION_GET_ACCOUNTS,
                    Manifest.permission.GET_ACCOUNTS)
        }
    }

    override fun showAccountPickerView() {
        startActivityForResult(googleAccountCredential.newChooseAccountIntent(), AppConstant.RequestCode.REQUEST_ACCOUNT_PICKER)
    }

    override fun showAuthorizationView(exception: Exception) {
        // The presenter must pass a UserRecoverableAuthIOException; any other exception type
        // throws ClassCastException.
        startActivityForResult((exception as UserRecoverableAuthIOException).intent, AppConstant.RequestCode.REQUEST_AUTHORIZATION)
    }

    override fun onSearchLocationClicked() {
        // SearchResultActivity saves the chosen city itself; onResume then reloads the feed.
        val intent = Intent(activity, SearchResultActivity::class.java)
        // The label text from resources goes to the search screen as its search key.
        intent.putExtra(AppConstant.IntentData.SEARCH_KEY_DATA, getString(R.string.search_filter_text_location_home))
        startActivity(intent)
    }

    override fun onKajianItemClicked(kajianItem: KajianModel) {
        val intent = Intent(activity, KajianDetailActivity::class.java)
        // KajianDetailActivity decodes this JSON back into a KajianModel.
        intent.putExtra(AppConstant.IntentData.KAJIAN_DETAIL_DATA, Gson().toJson(kajianItem))
        startActivity(intent)
    }

    override fun onFavoriteButtonClicked(kajianItem: KajianModel, position: Int) {
        if (SessionUtils.isLoggedIn(getContextFromView())) {
            // Only the value 1 means favorited; any other value saves a new favorite.
            if (kajianItem.isFavorited == 1) {
                presenter.deleteFavorite(kajianItem, position)
            } else {
                presenter.saveFavorite(kajianItem, position)
            }
        } else {
            showGetStartedDialogView("favorite", kajianItem.poster,
                    getString(R.string.get_started_favorite_title), getString(R.string.get_started_favorite_content))
        }
    }

    override fun onReminderButtonClicked(kajianItem: KajianModel, position: Int) {
        if (SessionUtils.isLoggedIn(getContextFromView())) {
            // Stored before the call, so an account pick or authorization can repeat this exact
            // tap; a new tap overwrites both fields.
            pendingKajianItem = kajianItem
            pendingPosition = position
            toggleReminder(kajianItem, position)
        } else {
            showGetStartedDialogView("reminder", kajianItem.poster,
                    getString(R.string.get_started_reminder_title), getString(R.string.get_started_reminder_content))
        }
    }

    override fun onShareButtonClicked(kajianItem: KajianModel) {
        ViewUtils.shareKajian(getContextFromView(), kajianItem)
    }

    private fun toggleReminder(kajianItem: KajianModel, position: Int) {
        // The flag at tap time decides: 1 deletes the reminder, and anything else saves it.
        if (kajianItem.isReminderActive == 1) {
            presenter.deleteReminder(googleAccountCredential, kajianItem, position)
        } else {
            presenter.saveReminder(googleAccountCredential, kajianItem, position)
        }
    }

    // Repeats the reminder tap that waited for an account or an authorization.
    private fun continuePendingReminder() {
        val kajianItem = pendingKajianItem
        if (kajianItem != null) {
            toggleReminder(kajianItem, pendingPosition)
        }
    }

    private fun loadFirstPage() {
        // The coordinates are read from preferences on every call, so a city saved elsewhere takes
        // effect on the next load.
        presenter.loadKajian(
                LocationPreferenceUtils.getLatitude(getContextFromView()),
                LocationPreferenceUtils.getLongitude(getContextFromView()),
                1)
    }

    private fun setupPresenter() {
        this.presenter = HomePresenter()
        this.presenter.subscribe(this)
    }

    private fun setupGoogleAccountCredential() {
        googleAccountCredential = GoogleAccountCredential
                .usingOAuth2(getContextFromView(), listOf(CalendarScopes.CALENDAR))
                .setBackOff(ExponentialBackOff())
        googleAccountCredential.setSelectedAccountName(SessionUtils.getAccountName(getContextFromView()))
    }

    private fun setupRecyclerView() {
        val linearLayoutManager = LinearLayoutManager(activity)
        recyclerViewHome.layoutManager = linearLayoutManager
        // The adapter shares this list, so the placeholder row and replaced rows change what it
        // shows.
        adapter = KajianAdapter(kajianItems, this)
        recyclerViewHome.adapter = adapter

        recyclerViewHome.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                // Only downward scrolls can start a page load.
                if (dy > 0) {
                    val totalItemCount = linearLayoutManager.itemCount
                    // Example: with 10 rows, the last visible position at 9 and a threshold of 1,
                    // 10 <= 9 + 1 holds, so page nextPage is requested.
                    val lastVisibleItem = linearLayoutManager.findLastVisibleItemPosition()
                    // A nextPage of 0 means the last page is shown.
                    if (!isLoading && totalItemCount <= lastVisibleItem + visibleThreshold && nextPage != 0) {
                        // The "load-more-data" row shows until showKajianData replaces the list.
                        kajianItems.add("load-more-data")
                        // The placeholder is the last item, at index size - 1.
                        adapter.notifyItemInserted(kajianItems.size - 1)
                        presenter.loadKajian(
                                LocationPreferenceUtils.getLatitude(getContextFromView()),
                                LocationPreferenceUtils.getLongitude(getContextFromView()),
                                nextPage)
                        // Set after the request and cleared only by showKajianData, so further
                        // scrolling sends no duplicate request meanwhile.
                        isLoading = true
                    }
                }
            }
        })
    }

    private lateinit var presenter: HomePresenter
    private lateinit var adapter: KajianAdapter
    private lateinit var googleAccountCredential: GoogleAccountCredential
    /**
     * Holds KajianModel rows plus the placeholder string, which is why the element type is Any.
     */
    private var kajianItems = ArrayList<Any>()
    /**
     * How many rows from the end the last visible row may be before the next page loads.
     */
    private var visibleThreshold: Int = 1
    /**
     * Stays 0 until the first page arrives, so scrolling loads nothing before then.
     */
    private var nextPage: Int = 0
    private var isLoading: Boolean = false
    private var pendingKajianItem: KajianModel? = null
    /**
     * Stays -1 until the first reminder tap, which sets it together with pendingKajianItem.
     */
    private var pendingPosition: Int = -1

    companion object {
        fun newInstance(): HomeFragment {
            return HomeFragment()
        }
    }
}
