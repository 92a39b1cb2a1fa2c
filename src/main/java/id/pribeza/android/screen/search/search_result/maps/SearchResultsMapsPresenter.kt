/*
 * Presents map search results. Each search method reads the session to pick the repository call
 * with or without user id and token, runs the request on an IO thread and handles the reply on the
 * main thread, then hands the result list to the view. subscribe must run before any search,
 * because it sets the view, the error text, the disposable container and the repository that the
 * searches dereference. unsubscribe drops the view and disposes the pending requests. All searches
 * share one result list, and every successful reply is appended to it.
 */
package id.pribeza.android.screen.search.search_result.maps

import id.pribeza.android.R
import id.pribeza.android.data.KajianModel
import id.pribeza.android.data.source.PribeZaRepository
import id.pribeza.android.util.AppConstant
import id.pribeza.android.util.SessionUtils
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers

class SearchResultsMapsPresenter : SearchResultMapsContract.Presenter {
    /**
     * Set by subscribe and reset to null by unsubscribe. Every search and callback reads it with
     * !!, so it must be non-null while they run.
     */
    private var view: SearchResultMapsContract.View? = null
    private lateinit var compositeDisposable: CompositeDisposable
    private lateinit var repository: PribeZaRepository
    /**
     * Accumulated results shared by all five searches: each successful reply is appended and the
     * whole list is sent to the view. Only searchFilterKajian empties it, on page 1; for example,
     * filter page 1 with 10 items then page 2 with 10 items shows 20.
     */
    private var kajianItems : ArrayList<KajianModel> = ArrayList<KajianModel>()

    /**
     * Read once from the view's resources in subscribe and used as the prefix or whole text of
     * every error message.
     */
    private lateinit var errorGeneralMessage : String

    override fun subscribe(view: SearchResultMapsContract.View) {
        this.view = view

        // Initialises the lateinit fields; calling a search before this throws an
        // uninitialized-property exception when they are touched.
        errorGeneralMessage = this.view!!.getContextFromView().getString(R.string.error_general)
        compositeDisposable = CompositeDisposable()
        repository = PribeZaRepository.getInstance()
    }

    override fun unsubscribe() {
        this.view = null

        // clear disposes every request added so far, so their callbacks are not delivered after
        // the view is gone.
        compositeDisposable.clear()
    }

    override fun searchKajianByUstadz(latitude: Double, longitude: Double, searchQuery: String) {
        // The login state decides which repository overload is used: with user id and token, or
        // without them.
        val loggedIn = (SessionUtils.isLoggedIn(this.view!!.getContextFromView()))
        // The flag is passed as the string "true", and the offset is fixed at 0, so this search
        // always requests the first result set.
        val searchMap = "true"
        val offset = 0

        val disposable = if (loggedIn) {
            // Relies on getLoggedUser returning a user whenever isLoggedIn is true; the user is
            // fetched twice, once for the id and once for the token.
            val userId: String = SessionUtils.getLoggedUser(this.view!!.getContextFromView())!!.userId
            val token = SessionUtils.getLoggedUser(this.view!!.getContextFromView())!!.token

            repository.postSearchByUstadz(latitude, longitude, searchQuery, searchMap, offset, userId, token)
        } else {
            repository.postSearchByUstadz(latitude, longitude, searchQuery, searchMap, offset)
        }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe ({
                // A success status appends the results and hides progress. Any other status shows
                // the server message after the general text joined with ", " and does not touch
                // the progress indicator.
                when (it.statusCode) {
                    AppConstant.StatusCode.SUCCESS -> {
                        kajianItems.addAll(it.results)
                        this.view!!.showKajianData(kajianItems)

                        this.view!!.showProgress(false)
                    }
                    else -> this.view!!.showMessage(errorGeneralMessage + ", " + it.message)
                }
            }, {
                // A failed stream appends the throwable's message directly to the general text,
                // with no separator; the other searches show only the general text here.
                this.view!!.showMessage(errorGeneralMessage + it.message)
                this.view!!.showProgress(false)
            })

        // Registered so unsubscribe can dispose the request.
        compositeDisposable.add(disposable)
    }

    /**
     * Same flow as searchKajianByUstadz, but it calls the mosque endpoint, and on a stream error
     * it shows only the general text.
     */
    override fun searchKajianByMosque(latitude: Double, longitude: Double, searchQuery: String) {
        val loggedIn = (SessionUtils.isLoggedIn(this.view!!.getContextFromView()))
        val searchMap = "true"
        val offset = 0

        val disposable = if (loggedIn) {
            val userId: String = SessionUtils.getLoggedUser(this.view!!.getContextFromView())!!.userId
            val token = SessionUtils.getLoggedUser(this.view!!.getContextFromView())!!.token

            repository.postSearchByMosque(latitude, longitude, searchQuery, searchMap, offset, userId, token)
        } else {
            repository.postSearchByMosque(latitude, longitude, searchQuery, searchMap, offset)
        }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe ({
                when (it.statusCode) {
                    AppConstant.StatusCode.SUCCESS -> {
                        kajianItems.addAll(it.results)
                        this.view!!.showKajianData(kajianItems)

                        this.view!!.showProgress(false)
                    }
                    else -> this.view!!.showMessage(errorGeneralMessage + ", " + it.message)
                }
            }, {
                this.view!!.showMessage(errorGeneralMessage)
                this.view!!.showProgress(false)
            })

        compositeDisposable.add(disposable)
    }

    /**
     * Sends a start and end date instead of a text query; the date strings are passed through
     * unchanged.
     */
    override fun searchKajianByDate(latitude: Double, longitude: Double, startDate: String, endDate: String) {
        val loggedIn = (SessionUtils.isLoggedIn(this.view!!.getContextFromView()))
        val searchMap = "true"
        val offset = 0

        val disposable = if (loggedIn) {
            val userId: String = SessionUtils.getLoggedUser(this.view!!.getContextFromView())!!.userId
            val token = SessionUtils.getLoggedUser(this.view!!.getContextFromView())!!.token

            repository.postSearchByDate(latitude, longitude, startDate, endDate, searchMap, offset, userId, token)
        } else {
            repository.postSearchByDate(latitude, longitude, startDate, endDate, searchMap, offset)
        }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe ({
                when (it.statusCode) {
                    AppConstant.StatusCode.SUCCESS -> {
                        kajianItems.addAll(it.results)
                        this.view!!.showKajianData(kajianItems)

                        this.view!!.showProgress(false)
                    }
                    else -> this.view!!.showMessage(errorGeneralMessage + ", " + it.message)
                }
            }, {
                this.view!!.showMessage(errorGeneralMessage)
                this.view!!.showProgress(false)
            })

        compositeDisposable.add(disposable)
    }

    /**
     * Same flow against the location endpoint; useMap plays the role of searchMap in the other
     * searches.
     */
    override fun searchKajianByLocation(latitude: Double, longitude: Double, searchQuery: String) {
        val loggedIn = (SessionUtils.isLoggedIn(this.view!!.getContextFromView()))
        val useMap = "true"
        val offset = 0

        val disposable = if (loggedIn) {
            val userId: String = SessionUtils.getLoggedUser(this.view!!.getContextFromView())!!.userId
            val token = SessionUtils.getLoggedUser(this.view!!.getContextFromView())!!.token

            repository.postSearchByLocation(latitude, longitude, searchQuery, useMap, offset, userId, token)
        } else {
            repository.postSearchByLocation(latitude, longitude, searchQuery, useMap, offset)
        }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe ({
                when (it.statusCode) {
                    AppConstant.StatusCode.SUCCESS -> {
                        kajianItems.addAll(it.results)
                        this.view!!.showKajianData(kajianItems)

                        this.view!!.showProgress(false)
                    }
                    else -> this.view!!.showMessage(errorGeneralMessage + ", " + it.message)
                }
            }, {
                this.view!!.showMessage(errorGeneralMessage)
                this.view!!.showProgress(false)
            })

        compositeDisposable.add(disposable)

    }

    /**
     * Paged filter search combining every criterion. The page number goes to the repository as
     * given, and the caller advances it to load more.
     */
    override fun searchFilterKajian(
        latitude: Double,
        longitude: Double,
        searchQuery: String,
        startDate: String,
        endDate: String,
        searchUstadzQuery: String,
        searchMosqueQuery: String,
        searchStartDateQuery: String,
        searchEndDateQuery: String,
        searchLocationQuery: String,
        type: String,
        map: String,
        page: Int
    ) {
        // first page: reset the results and show progress
        if (page == 1) {
            // Starting over at page 1 empties earlier results, including those left by the other
            // searches, so a new filter does not mix with old data; later pages append.
            kajianItems.clear()
            this.view!!.showProgress(true)
        }

        // The login state again decides whether user id and token are sent.
        val loggedIn = (SessionUtils.isLoggedIn(this.view!!.getContextFromView()))

        val disposable = if (loggedIn) {
            val userId: String = SessionUtils.getLoggedUser(this.view!!.getContextFromView())!!.userId
            val token = SessionUtils.getLoggedUser(this.view!!.getContextFromView())!!.token

            repository.postSearchFilter(latitude, longitude, searchQuery, startDate, endDate, searchUstadzQuery, searchMosqueQuery,
                searchStartDateQuery, searchEndDateQuery, searchLocationQuery, type, map, page, userId, token)
        } else {
            repository.postSearchFilter(latitude, longitude, searchQuery, startDate, endDate, searchUstadzQuery, searchMosqueQuery,
                searchStartDateQuery, searchEndDateQuery, searchLocationQuery, type, map, page)
        }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe ({
                // Unlike the other searches, a non-success status shows only the general text,
                // without the server message.
                when (it.statusCode) {
                    AppConstant.StatusCode.SUCCESS -> {
                        kajianItems.addAll(it.results)
                        this.view!!.showKajianData(kajianItems)
                    }
                    else -> this.view!!.showMessage(errorGeneralMessage)
                }
                // Progress is hidden after every reply, whatever its status, so a failed page does
                // not leave the indicator running.
                this.view!!.showProgress(false)
            }, {
                // A stream failure also hides progress and shows the general text.
                this.view!!.showMessage(errorGeneralMessage)
                this.view!!.showProgress(false)
            })

        // Tracked so unsubscribe can dispose it.
        compositeDisposable.add(disposable)
    }
}
