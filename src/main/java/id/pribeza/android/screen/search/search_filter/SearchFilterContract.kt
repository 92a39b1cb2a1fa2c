/*
 * Links the search filter screen's parts: the presenter's loadSearchFilter builds the items and
 * passes them to the view's showSearchFilterData.
 */
package id.pribeza.android.screen.search.search_filter

import id.pribeza.android.BasePresenter
import id.pribeza.android.BaseView
import id.pribeza.android.data.SearchFilterModel

class SearchFilterContract {

  interface View : BaseView {

    fun showSearchFilterData(searchFilterItems: List<SearchFilterModel>)

  }

  interface Presenter : BasePresenter<View> {

    fun loadSearchFilter()

  }

}
