/*
 * Defines the MVP pairing for the search result list. The presenter runs the searches and the
 * reminder and favorite changes. The view shows progress, errors, empty results, account and
 * authorization prompts, and pages of results.
 */
package id.pribeza.android.screen.search.search_result.list

import android.app.Activity

import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential

import id.pribeza.android.BasePresenter
import id.pribeza.android.BaseView
import id.pribeza.android.data.KajianModel

class SearchResultListContract {

    interface View : BaseView {
        fun showProgress(show: Boolean)
        fun showErrorView()
        fun showNoResultView()
        fun showAuthorizationView(exception: Exception)
        fun chooseAccount()
        fun showAccountPickerView()
        fun updateKajianData(kajianItem: KajianModel, position: Int)
        fun getActivityFromFragment(): Activity
        /**
         * Items are typed as Any so the list can carry both KajianModel entries and the progress
         * entry that KajianAdapter renders; nextPage is passed along with them.
         */
        fun showKajianData(kajianItems: List<Any>, nextPage: Int)
        fun showGetStartedDialogView(from: String, poster: String, title: String, content: String)
        fun showMessage(message: String)
    }

    interface Presenter : BasePresenter<View> {
        /**
         * Each search mode takes the user's coordinates, a map argument and a page number, so
         * results can be fetched page by page.
         */
        fun searchKajianByUstadz(latitude: Double, longitude: Double, searchQuery: String, map: String, page: Int)
        fun searchKajianByMosque(latitude: Double, longitude: Double, searchQuery: String, map: String, page: Int)
        fun searchKajianByDate(latitude: Double, longitude: Double, startDate: String, endDate: String, map: String, page: Int)
        fun searchKajianByLocation(latitude: Double, longitude: Double, searchQuery: String, map: String, page: Int)
        /**
         * Combines a free query and a date range with per-field queries; type and map are passed
         * through as given.
         */
        fun searchFilterKajian(latitude: Double, longitude: Double, searchQuery: String, startDate: String, endDate: String,
                               searchUstadzQuery: String, searchMosqueQuery: String,
                               searchStartDateQuery: String, searchEndDateQuery: String, searchLocationQuery: String,
                               type: String, map: String, page: Int)
        /**
         * Reminder calls also need a GoogleAccountCredential. Their position argument matches
         * updateKajianData's, so the changed row can be refreshed.
         */
        fun saveReminder(googleAccountCredential: GoogleAccountCredential, kajianItem: KajianModel, position: Int)
        fun deleteReminder(googleAccountCredential: GoogleAccountCredential, kajianItem: KajianModel, position: Int)
        fun saveFavorite(kajianItem: KajianModel, position: Int)
        fun deleteFavorite(kajianItem: KajianModel, position: Int)
    }

}
