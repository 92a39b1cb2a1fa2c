/*
 * Defines the two sides of the search-result screen: the presenter fetches suggestions for a query
 * and type, and the view displays them.
 */
package id.pribeza.android.screen.search.search_result

import id.pribeza.android.BasePresenter
import id.pribeza.android.BaseView
import id.pribeza.android.data.SuggestionModel

class SearchResultContract {
    interface View : BaseView {
        fun showSuggestionsData(suggestionItems: List<SuggestionModel>)
    }

    interface Presenter : BasePresenter<View> {
        fun loadSuggestions(q: String, type: String)
    }
}
