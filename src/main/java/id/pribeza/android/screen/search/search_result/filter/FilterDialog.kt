/*
 * Lets the user narrow a search by ustadz, mosque, date range and location, starting from the
 * saved filter. Each choice is held in this dialog's fields. The ustadz, mosque and location come
 * back from FilterActivity through onActivityResult, and the date range comes from the range
 * picker through onDateSet; each change redraws the labels through showChoices. Nothing is saved
 * until Apply, which writes all five fields at once, while Clear deletes the saved filter. Either
 * button then has SearchResultActivity rebuild the result fragment that is showing, and closes the
 * dialog.
 */
package id.pribeza.android.screen.search.search_result.filter

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.borax12.materialdaterangepicker.date.DatePickerDialog

import id.pribeza.android.R
import id.pribeza.android.screen.search.search_result.SearchResultActivity
import id.pribeza.android.screen.search.search_result.list.SearchResultListFragment
import id.pribeza.android.screen.search.search_result.maps.SearchResultMapsFragment
import id.pribeza.android.util.AppConstant
import id.pribeza.android.util.DateUtils
import id.pribeza.android.util.FilterPreferenceUtils

import java.util.Calendar

import kotlinx.android.synthetic.main.dialog_filter.*

class FilterDialog : DialogFragment(), DatePickerDialog.OnDateSetListener {

    // Holds the kind of search that opened the dialog, compared below with the localized filter
    // labels.
    private var searchKey: String = ""
    private var ustadzFilter: String = ""
    private var mosqueFilter: String = ""
    private var startDateFilter: String = ""
    private var endDateFilter: String = ""
    private var locationFilter: String = ""

    companion object {
        fun newInstance(searchKey: String): FilterDialog {
            val fragment = FilterDialog()
            val bundle = Bundle()
            bundle.putString(AppConstant.IntentData.SEARCH_KEY_DATA, searchKey)
            fragment.arguments = bundle
            return fragment
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.dialog_filter, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The key comes from newInstance; the !! throws if the dialog was built without arguments.
        searchKey = arguments!!.getString(AppConstant.IntentData.SEARCH_KEY_DATA)!!

        // The choices start from the saved filter; all are empty when none is applied.
        ustadzFilter = FilterPreferenceUtils.getUstadzFilter(context!!)
        mosqueFilter = FilterPreferenceUtils.getMosqueFilter(context!!)
        startDateFilter = FilterPreferenceUtils.getStartDateFilter(context!!)
        endDateFilter = FilterPreferenceUtils.getEndDateFilter(context!!)
        locationFilter = FilterPreferenceUtils.getLocationFilter(context!!)
        showChoices()

        // The search key already fixes its own criterion, so that choice is not offered.
        when (searchKey) {
            // A key that matches none of the labels hides no row. A row that is hidden still keeps
            // its saved value, which Apply writes back unchanged.
            getString(R.string.search_filter_text_ustadz) -> linearLayoutFilterUstadz.visibility = View.GONE
            getString(R.string.search_filter_text_mosque) -> linearLayoutFilterMosque.visibility = View.GONE
            getString(R.string.search_filter_text_date) -> linearLayoutFilterDate.visibility = View.GONE
            getString(R.string.search_filter_text_location) -> linearLayoutFilterLocation.visibility = View.GONE
        }

        linearLayoutFilterUstadz.setOnClickListener {
            showFilterActivity(getString(R.string.search_filter_text_ustadz), AppConstant.RequestCode.REQUEST_FILTER_USTADZ)
        }
        linearLayoutFilterMosque.setOnClickListener {
            showFilterActivity(getString(R.string.search_filter_text_mosque), AppConstant.RequestCode.REQUEST_FILTER_MOSQUE)
        }
        linearLayoutFilterLocation.setOnClickListener {
            showFilterActivity(getString(R.string.search_filter_text_location), AppConstant.RequestCode.REQUEST_FILTER_LOCATION)
        }
        linearLayoutFilterDate.setOnClickListener {
            val dateNow = Calendar.getInstance()
            // The picker opens on today for both ends, and Calendar's 0-based month is passed as
            // it is.
            val datePickerDialog = DatePickerDialog.newInstance(this, dateNow[Calendar.YEAR], dateNow[Calendar.MONTH], dateNow[Calendar.DAY_OF_MONTH])
            // Setting minDate to today keeps days before today from being picked.
            datePickerDialog.minDate = dateNow
            // The range picker is a framework dialog fragment, as in SearchResultActivity.
            datePickerDialog.show(activity!!.fragmentManager, AppConstant.FragmentTag.DATE_PICKER_DIALOG_TAG)
        }

        buttonFilterApply.setOnClickListener {
            // The search that is reloaded reads the filter from preferences, so the filter must be
            // saved before reloadSearchResult.
            FilterPreferenceUtils.saveFilter(context!!, ustadzFilter, mosqueFilter, startDateFilter, endDateFilter, locationFilter)
            reloadSearchResult()
            dismiss()
        }
        buttonFilterClear.setOnClickListener {
            // The same order applies here: the reloaded result finds no filter and searches by its
            // key alone.
            FilterPreferenceUtils.deleteFilter(context!!)
            reloadSearchResult()
            dismiss()
        }
    }

    /**
     * FilterActivity answers with the chosen name (or the typed place) under the key of its kind.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A cancelled FilterActivity, or one that returns no data, leaves the earlier choice and
        // the labels as they were.
        if (resultCode == Activity.RESULT_OK && data != null) {
            when (requestCode) {
                AppConstant.RequestCode.REQUEST_FILTER_USTADZ -> ustadzFilter = data.getStringExtra(AppConstant.IntentData.USTADZ_DETAIL_DATA)
                AppConstant.RequestCode.REQUEST_FILTER_MOSQUE -> mosqueFilter = data.getStringExtra(AppConstant.IntentData.MOSQUE_DETAIL_DATA)
                AppConstant.RequestCode.REQUEST_FILTER_LOCATION -> locationFilter = data.getStringExtra(AppConstant.IntentData.LOCATION_DETAIL_DATA)
            }
            showChoices()
        }
    }

    override fun onDateSet(view: DatePickerDialog?, year: Int, monthOfYear: Int, dayOfMonth: Int, yearEnd: Int, monthOfYearEnd: Int, dayOfMonthEnd: Int) {
        // The same unpadded "yyyy-M-d" form that SearchResultActivity sends for a date search.
        startDateFilter = "$year-${monthOfYear + 1}-$dayOfMonth"
        endDateFilter = "$yearEnd-${monthOfYearEnd + 1}-$dayOfMonthEnd"
        showChoices()
    }

    private fun showChoices() {
        val choose = getString(R.string.filter_choose)
        // An empty value means no choice has been made, so the label shows the prompt instead.
        textViewFilterUstadz.text = if (ustadzFilter == "") choose else ustadzFilter
        textViewFilterMosque.text = if (mosqueFilter == "") choose else mosqueFilter
        textViewFilterLocation.text = if (locationFilter == "") choose else locationFilter
        // A range is shown only when both ends are set. Each end is converted from the stored
        // "yyyy-M-d" form to "dd MMM yyyy" for display.
        textViewFilterDate.text = if (startDateFilter == "" || endDateFilter == "") choose
            else "${DateUtils.convertDate(startDateFilter, "yyyy-M-d", "dd MMM yyyy")} - ${DateUtils.convertDate(endDateFilter, "yyyy-M-d", "dd MMM yyyy")}"
    }

    private fun showFilterActivity(searchKey: String, requestCode: Int) {
        val intent = Intent(activity, FilterActivity::class.java)
        intent.putExtra(AppConstant.IntentData.SEARCH_KEY_DATA, searchKey)
        // It is started from the dialog fragment, so the result comes back to this fragment's
        // onActivityResult and the request code tells it which field to fill.
        startActivityForResult(intent, requestCode)
    }

    /**
     * Shows the list or the map again, whichever is shown now, so that it searches with the
     * filter as it is saved now.
     */
    private fun reloadSearchResult() {
        // The cast throws if the dialog is shown over any other activity.
        val searchResultActivity = activity as SearchResultActivity
        val searchResultMapsFragment = searchResultActivity.supportFragmentManager.findFragmentByTag(AppConstant.FragmentTag.SEARCH_RESULT_MAPS_TAG)
        // The map counts only when it was added and is visible now; in every other case, including
        // when no map fragment exists, the list is rebuilt.
        if (searchResultMapsFragment != null && searchResultMapsFragment.isVisible) {
            // A new fragment is sent rather than the old one reused, so it runs its search again
            // from the first page.
            searchResultActivity.sendArgumentToFragment(SearchResultMapsFragment.newInstance())
        } else {
            searchResultActivity.sendArgumentToFragment(SearchResultListFragment.newInstance())
        }
    }
}
