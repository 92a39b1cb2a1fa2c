/*
 * Fetches search suggestions for a query and type from the repository singleton on an IO thread
 * and hands them to the attached view on the main thread. subscribe attaches the view and sets up
 * the disposable container, the repository and the error text. It must run before loadSuggestions
 * or unsubscribe, because otherwise those hit uninitialized lateinit properties. Each load cancels
 * the previous request, and unsubscribe drops the view and cancels whatever is still pending.
 */
package id.pribeza.android.screen.search.search_result.filter

import id.pribeza.android.R
import id.pribeza.android.data.SuggestionModel
import id.pribeza.android.data.source.PribeZaRepository
import id.pribeza.android.util.AppConstant
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers

class FilterPresenter : FilterContract.Presenter {

    private lateinit var repository: PribeZaRepository

    private lateinit var compositeDisposable: CompositeDisposable

    private var view: FilterContract.View? = null

    private lateinit var errorGeneralMessage: String

    /**
     * The same list is reused for every load: its contents are replaced, and the field is never
     * reassigned.
     */
    private var suggestionItems: ArrayList<SuggestionModel> = arrayListOf()

    override fun subscribe(view: FilterContract.View) {
        this.view = view
        this.compositeDisposable = CompositeDisposable()

        repository = PribeZaRepository.getInstance()

        errorGeneralMessage = this.view!!.getContextFromView().getString(R.string.error_general)
    }

    override fun unsubscribe() {
        this.view = null
        this.compositeDisposable.clear()
    }

    override fun loadSuggestions(q: String, type: String) {
        // The list is cleared, and the previous query's pending request disposed, before each
        // request so the new results replace the previous query's. The same list instance goes to
        // the view every time.
        this.compositeDisposable.clear()
        suggestionItems.clear()
        val suggestionsDisposable = repository.getSearchSuggestion(q, type)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ result ->
                if (result.statusCode == AppConstant.StatusCode.SUCCESS) {
                    suggestionItems.addAll(result.results)
                    this.view!!.showSuggestionsData(suggestionItems)
                }
            }, { error ->

            })
        this.compositeDisposable.add(suggestionsDisposable)
    }

}
