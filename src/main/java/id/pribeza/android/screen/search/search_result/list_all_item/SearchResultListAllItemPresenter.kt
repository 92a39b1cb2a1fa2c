/*
 * Loads paged lists of cities, mosques and ustadz from the repository on an IO thread and hands
 * each accumulated list to the view on the main thread. subscribe must run before any load call,
 * since it sets the view, the error text, the disposable container and the repository. unsubscribe
 * drops the view and clears pending requests. Each load method keeps its own list, empties it on
 * page 1 and appends later pages, so the view receives every item loaded so far together with the
 * response's next page value.
 */
package id.pribeza.android.screen.search.search_result.list_all_item

import id.pribeza.android.R
import id.pribeza.android.data.CityModel
import id.pribeza.android.data.MosqueModel
import id.pribeza.android.data.UstadzModel
import id.pribeza.android.data.source.PribeZaRepository
import id.pribeza.android.util.AppConstant
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers

class SearchResultListAllItemPresenter : SearchResultListAllItemContract.Presenter {
    private lateinit var errorGeneralMessage: String
    private var view: SearchResultListAllItemContract.View? = null
    private lateinit var compositeDisposable: CompositeDisposable
    private lateinit var repository: PribeZaRepository
    /**
     * Each list holds results across pages for one kind of item, and the view is handed this list
     * object itself on each success.
     */
    private var cityItems = ArrayList<CityModel>()
    private var mosqueItems = ArrayList<MosqueModel>()
    private var ustadzItems = ArrayList<UstadzModel>()

    override fun subscribe(view: SearchResultListAllItemContract.View) {
        this.view = view
        // The general error text is read once here, so later callbacks can build messages without
        // a context.
        errorGeneralMessage = this.view!!.getContextFromView().getString(R.string.error_general)
        compositeDisposable = CompositeDisposable()
        repository = PribeZaRepository.getInstance()
    }

    override fun unsubscribe() {
        this.view = null
        // clear() disposes pending requests so their callbacks stop, while the container stays
        // usable for later adds.
        compositeDisposable.clear()
    }

    override fun loadCities(page: Int) {
        // Page 1 starts a fresh listing: the list is emptied and progress shown. Later pages
        // append, so 10 items from page 1 plus 10 from page 2 give the view 20.
        if (page == 1) {
            cityItems.clear()
            view!!.showProgress(true)
        }
        val disposable = repository.getCities(page)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ model ->
                    if (model.statusCode == AppConstant.StatusCode.SUCCESS) {
                        cityItems.addAll(model.results)
                        view!!.showRequestedData(cityItems, model.nextPage)
                    } else {
                        // A response with a non-success status still arrives here; its message is
                        // appended after the general text and a comma.
                        view!!.showMessage(errorGeneralMessage + ", " + model.message)
                        view!!.showErrorView()
                    }
                    view!!.showProgress(false)
                }) {
                    // The error callback has no response message, so only the general text is
                    // shown.
                    view!!.showMessage(errorGeneralMessage)
                    view!!.showProgress(false)
                    view!!.showErrorView()
                }
        compositeDisposable.add(disposable)
    }

    override fun loadMosque(searchQuery: String, page: Int) {
        // Same paging rule as loadCities; searchQuery is passed unchanged to the repository.
        if (page == 1) {
            mosqueItems.clear()
            view!!.showProgress(true)
        }
        val disposable = repository.getMosque(searchQuery, page)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ model ->
                    if (model.statusCode == AppConstant.StatusCode.SUCCESS) {
                        mosqueItems.addAll(model.results)
                        view!!.showRequestedData(mosqueItems, model.nextPage)
                    } else {
                        view!!.showMessage(errorGeneralMessage + ", " + model.message)
                        view!!.showErrorView()
                    }
                    view!!.showProgress(false)
                }) {
                    view!!.showMessage(errorGeneralMessage)
                    view!!.showProgress(false)
                    view!!.showErrorView()
                }
        compositeDisposable.add(disposable)
    }

    override fun loadUstadz(searchQuery: String, page: Int) {
        // Uses its own list, so ustadz results never mix with mosque or city items.
        if (page == 1) {
            ustadzItems.clear()
            view!!.showProgress(true)
        }
        val disposable = repository.getUstadz(searchQuery, page)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ model ->
                    if (model.statusCode == AppConstant.StatusCode.SUCCESS) {
                        ustadzItems.addAll(model.results)
                        view!!.showRequestedData(ustadzItems, model.nextPage)
                    } else {
                        view!!.showMessage(errorGeneralMessage + ", " + model.message)
                        view!!.showErrorView()
                    }
                    view!!.showProgress(false)
                }) {
                    view!!.showMessage(errorGeneralMessage)
                    view!!.showProgress(false)
                    view!!.showErrorView()
                }
        // Registering the request lets unsubscribe cancel it.
        compositeDisposable.add(disposable)
    }
}
