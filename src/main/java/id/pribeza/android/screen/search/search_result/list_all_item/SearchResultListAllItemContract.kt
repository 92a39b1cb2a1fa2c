/*
 * Defines the view and presenter interfaces for the all-items search result screen. The presenter
 * loads ustadz, mosque or city pages, and the view shows progress, items with the next page,
 * errors or messages.
 */
package id.pribeza.android.screen.search.search_result.list_all_item

import id.pribeza.android.BasePresenter
import id.pribeza.android.BaseView

class SearchResultListAllItemContract {
    interface View : BaseView {
        fun showProgress(show: Boolean)
        fun showRequestedData(requestedItems: List<Any>, nextPage: Int)
        fun showErrorView()
        fun showMessage(message: String)
    }

    interface Presenter : BasePresenter<View> {
        fun loadUstadz(searchQuery: String, page: Int)
        fun loadMosque(searchQuery: String, page: Int)
        fun loadCities(page: Int)
    }
}
