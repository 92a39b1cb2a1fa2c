/*
 * Pairs the filter screen with its presenter: the presenter loads suggestions by query and type,
 * and the view displays the returned list.
 */
package id.pribeza.android.screen.search.search_result.filter

import id.pribeza.android.BasePresenter
import id.pribeza.android.BaseView
import id.pribeza.android.data.SuggestionModel

class FilterContract{
  interface Presenter: BasePresenter<View>{
    fun loadSuggestions(q:String, type:String)
  }

  interface View: BaseView{
    fun showSuggestionsData(suggestionItems: List<SuggestionModel>)
  }
}
