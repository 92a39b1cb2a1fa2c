/*
 * Defines the contract between a map view of kajian search results and its presenter. The
 * presenter runs searches by combined filters, date range, location, mosque or ustadz, each
 * anchored on a latitude and longitude. It reports back only through the view's three callbacks:
 * results, a message text, and a progress on/off state.
 */
package id.pribeza.android.screen.search.search_result.maps

import id.pribeza.android.BasePresenter
import id.pribeza.android.BaseView
import id.pribeza.android.data.KajianModel

class SearchResultMapsContract {
    interface View : BaseView {
        /**
         * Receives the found items to display on the map.
         */
        fun showKajianData(kajianItems: List<KajianModel>)

        fun showMessage(message: String)

        fun showProgress(show: Boolean)
    }

    interface Presenter : BasePresenter<View> {
        /**
         * Combined filter search: every query string plus the date range, type, map and page is
         * taken in one call, with page selecting which slice of results to fetch.
         */
        fun searchFilterKajian(
                latitude: Double, longitude: Double, searchQuery: String,
                startDate: String, endDate: String, searchUstadzQuery: String,
                searchMosqueQuery: String, searchStartDateQuery: String,
                searchEndDateQuery: String, searchLocationQuery: String, type: String,
                map: String, page: Int
        )

        fun searchKajianByDate(latitude: Double, longitude: Double, startDate: String, endDate: String)

        fun searchKajianByLocation(latitude: Double, longitude: Double, searchQuery: String)

        fun searchKajianByMosque(latitude: Double, longitude: Double, searchQuery: String)

        fun searchKajianByUstadz(latitude: Double, longitude: Double, searchQuery: String)
    }
}
