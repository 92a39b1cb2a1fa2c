/*
 * Fetches search suggestions from the repository on an IO thread and hands them to the attached
 * view on the main thread. subscribe must run before loadSuggestions, because it sets up the
 * disposable container and the repository that the load uses. unsubscribe detaches the view and
 * drops pending requests.
 */
package id.pribeza.android.screen.search.search_result

import id.pribeza.android.R
import id.pribeza.android.data.SuggestionModel
import id.pribeza.android.data.source.PribeZaRepository
import id.pribeza.android.util.AppConstant
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

class SearchResultPresenter : SearchResultContract.Presenter {

    private var view: SearchResultContract.View? = null
    private lateinit var compositeDisposable: CompositeDisposable
    private lateinit var repository: PribeZaRepository
    private lateinit var errorGeneralMessage: String
    private var suggestionItems: ArrayList<SuggestionModel> = ArrayList()

    override fun subscribe(view: SearchResultContract.View) {
        this.view = view
        this.compositeDisposable = CompositeDisposable()
        repository = PribeZaRepository.getInstance()
        // This is read here, while a view is attached, because getting the string needs the view's
        // context.
        errorGeneralMessage = this.view!!.getContextFromView().getString(R.string.error_general)
    }

    override fun unsubscribe() {
        view = null
        // Clearing disposes any pending request, so its result is not delivered after the view has
        // been set to null.
        compositeDisposable.clear()
    }

    override fun loadSuggestions(q: String, type: String) {
        // Each query starts from an empty list, and the earlier query's pending request is
        // disposed, so earlier results are not carried over.
        compositeDisposable.clear()
        suggestionItems.clear()
        val disposable: Disposable = repository.getSearchSuggestion(q, type)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ suggestionResourceModel ->
                    if (suggestionResourceModel.statusCode == AppConstant.StatusCode.SUCCESS) {
                        suggestionItems.addAll(suggestionResourceModel.results)
                        // The view receives this same list instance, so the next loadSuggestions
                        // call clears the list the view holds.
                        view!!.showSuggestionsData(suggestionItems)
                    }
                }, {})
        compositeDisposable.add(disposable)
    }

}
