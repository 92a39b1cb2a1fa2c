/*
 * Drives a list screen of kajian search results. Each search method picks either a signed-in or an
 * anonymous repository request and runs it on the IO scheduler. On the main thread it appends the
 * page to a shared list and hands that whole list back to the view; an empty result shows a
 * no-result view and a failure shows an error view. Favorite and reminder methods send single-item
 * updates and ask the view to redraw one row by position. Reminders go through nested AsyncTasks
 * that first create or delete an event in the user's primary Google Calendar and then report it to
 * the backend. subscribe must run before any other call, and unsubscribe drops the view and
 * disposes every pending subscription.
 */
package id.pribeza.android.screen.search.search_result.list

import android.os.AsyncTask

import com.google.api.client.extensions.android.http.AndroidHttp
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential
import com.google.api.client.googleapis.extensions.android.gms.auth.GooglePlayServicesAvailabilityIOException
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException
import com.google.api.client.json.jackson2.JacksonFactory
import com.google.api.services.calendar.Calendar
import com.google.api.services.calendar.model.Event
import com.google.api.services.calendar.model.EventDateTime
import com.google.api.services.calendar.model.EventReminder

import id.pribeza.android.R
import id.pribeza.android.data.BaseModel
import id.pribeza.android.data.KajianModel
import id.pribeza.android.data.KajianResultModel
import id.pribeza.android.data.source.PribeZaRepository
import id.pribeza.android.util.AppConstant
import id.pribeza.android.util.GooglePlayServicesUtils
import id.pribeza.android.util.KajianPreferenceUtils
import id.pribeza.android.util.SessionUtils

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers

import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone

import org.joda.time.format.DateTimeFormat
import org.json.JSONObject

class SearchResultListPresenter : SearchResultListContract.Presenter{
    /**
     * Runs the multi-criteria search. The first page resets the accumulated list and shows
     * progress, while later pages keep it and append, so the view always receives every item
     * loaded so far. Logged-in users send their user id and token as two extra arguments.
     * getLoggedUser is dereferenced with !!, so a session that reports logged in but returns no
     * user throws here.
     */
    override fun searchFilterKajian(latitude: Double, longitude: Double, searchQuery: String, startDate: String, endDate: String, searchUstadzQuery: String,
                                    searchMosqueQuery: String, searchStartDateQuery: String, searchEndDateQuery: String, searchLocationQuery: String,
                                    type: String,
                                    map: String,
                                    page: Int) {
        // Page 1 starts a new search: if page 1 brings 10 items and page 2 brings 5, the view gets
        // 10 items and then 15. Any other page number leaves the list as it is.
        if (page == 1){
            kajianItems.clear()
            view!!.showProgress(true)
        }

        // Chooses the repository overload: the signed-in variant adds the userId and token from
        // the stored session, and the other sends only the search fields.
        val observable = if (SessionUtils.isLoggedIn(view!!.getContextFromView()))
            repository.postSearchFilter(latitude, longitude, searchQuery,
                    startDate,
                    endDate,
                    searchUstadzQuery,
                    searchMosqueQuery,
                    searchStartDateQuery,
                    searchEndDateQuery,
                    searchLocationQuery,
                    type,
                    map,
                    page,
                    SessionUtils.getLoggedUser(view!!.getContextFromView())!!.userId,
                    SessionUtils.getLoggedUser(view!!.getContextFromView())!!.token)
        else repository.postSearchFilter(latitude, longitude, searchQuery,
                startDate,
                endDate,
                searchUstadzQuery,
                searchMosqueQuery,
                searchStartDateQuery,
                searchEndDateQuery,
                searchLocationQuery,
                type,
                map,
                page)

        // The request runs on the IO scheduler and its callbacks on the main thread, so the view
        // methods and kajianItems are only touched from the main thread.
        val disposable = observable
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(Consumer<KajianResultModel> { result: KajianResultModel ->
                    if (result.statusCode == AppConstant.StatusCode.SUCCESS){
                        // Appends rather than replaces. An empty page after earlier pages leaves
                        // the list non-empty, so the view still gets the earlier items instead of
                        // the no-result view.
                        kajianItems.addAll(result.results)

                        // The size counts every page loaded since the last page-1 reset, not just
                        // this response.
                        if (kajianItems.size == 0) {
                            view!!.showNoResultView()
                        } else{
                            view!!.showKajianData(kajianItems, result.nextPage)
                        }
                    } else {
                        // Unlike the other searches, this one shows only the general message,
                        // without result.message.
                        view!!.showMessage(errorGeneralMessage)
                        view!!.showErrorView()
                    }

                    // Progress is hidden after both a success and a server-error status, and again
                    // in the error consumer, so a finished request never leaves the spinner shown.
                    view!!.showProgress(false)
                }, Consumer<Throwable> { error: Throwable ->
                    view!!.showMessage(errorGeneralMessage)
                    view!!.showProgress(false)
                    view!!.showErrorView()
                })

        // Registering the subscription lets unsubscribe cancel it. A result arriving after the
        // view is dropped would otherwise dereference the null view.
        compositeDisposable.add(disposable)
    }

    /**
     * Localized general error text, read once in subscribe. It is lateinit, so reading it before
     * subscribe throws UninitializedPropertyAccessException.
     */
    private lateinit var errorGeneralMessage : String
    /**
     * Null before subscribe and after unsubscribe. Callbacks dereference it with !!, and the
     * reminder tasks' completion callbacks check it for null before touching the UI.
     */
    private var view : SearchResultListContract.View? = null
    /**
     * Replaced on every subscribe because a disposed CompositeDisposable immediately disposes
     * anything added to it later.
     */
    private lateinit var compositeDisposable : CompositeDisposable
    /**
     * Shared repository instance, also read by the nested reminder tasks.
     */
    private lateinit var repository : PribeZaRepository
    /**
     * Accumulated results across the pages of the current search, and the same list object is
     * passed to the view each time. It survives unsubscribe and is cleared only when a search asks
     * for page 1.
     */
    private var kajianItems : ArrayList<KajianModel> = ArrayList()

    /**
     * Must be called before any other presenter method, since it initializes every lateinit field.
     */
    override fun subscribe(view: SearchResultListContract.View) {
        this.view = view
        // The view is stored first because the string lookup goes through it.
        errorGeneralMessage = this@SearchResultListPresenter.view!!.getContextFromView().getString(R.string.error_general)

        // A fresh container lets the presenter be subscribed again after an earlier unsubscribe
        // disposed the old one.
        compositeDisposable = CompositeDisposable()
        repository = PribeZaRepository.getInstance()
    }

    /**
     * The view is dropped before disposing. Pending search callbacks are disposed and will not
     * dereference the null view, nor will those that a reminder task adds later.
     */
    override fun unsubscribe() {
        view = null
        compositeDisposable.dispose()
    }

    /**
     * Searches by the ustadz query with the same paging, session and scheduling flow as
     * searchFilterKajian. On a non-success status it shows the general error text joined to the
     * server's message with a comma.
     */
    override fun searchKajianByUstadz(latitude: Double, longitude: Double, searchQuery: String, map : String, page: Int) {
        if (page == 1){
            kajianItems.clear()
            view!!.showProgress(true)
        }

        val observable = if (SessionUtils.isLoggedIn(view!!.getContextFromView()))
            repository.postSearchByUstadz(latitude, longitude, searchQuery, map, page,
                    SessionUtils.getLoggedUser(view!!.getContextFromView())!!.userId,
                    SessionUtils.getLoggedUser(view!!.getContextFromView())!!.token)
        else repository.postSearchByUstadz(latitude, longitude, searchQuery, map, page)

        val disposable = observable
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(Consumer<KajianResultModel> { result: KajianResultModel ->
                    if (result.statusCode == AppConstant.StatusCode.SUCCESS){
                        kajianItems.addAll(result.results)

                        // The same decision as in searchFilterKajian with the branches swapped:
                        // any accumulated item shows the list, and zero items shows the no-result
                        // view.
                        if (kajianItems.size != 0) {
                            view!!.showKajianData(kajianItems, result.nextPage)
                        } else{
                            view!!.showNoResultView()
                        }
                    } else {
                        // For example, a general text E and a server message M are shown as "E,
                        // M".
                        view!!.showMessage(errorGeneralMessage + ", " + result.message)
                        view!!.showErrorView()
                    }

                    view!!.showProgress(false)
                }, Consumer<Throwable> { error: Throwable ->
                    view!!.showMessage(errorGeneralMessage)
                    view!!.showProgress(false)
                    view!!.showErrorView()
                })

        compositeDisposable.add(disposable)
    }

    /**
     * Mosque search, which follows the flow of searchKajianByUstadz apart from the repository
     * call.
     */
    override fun searchKajianByMosque(latitude: Double, longitude: Double, searchQuery: String, map : String, page: Int) {
        if (page == 1){
            kajianItems.clear()
            view!!.showProgress(true)
        }

        val observable = if (SessionUtils.isLoggedIn(view!!.getContextFromView()))
            repository.postSearchByMosque(latitude, longitude, searchQuery, map, page,
                    SessionUtils.getLoggedUser(view!!.getContextFromView())!!.userId,
                    SessionUtils.getLoggedUser(view!!.getContextFromView())!!.token)
        else repository.postSearchByMosque(latitude, longitude, searchQuery, map, page)

        val disposable = observable
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(Consumer<KajianResultModel> { result: KajianResultModel ->
                    if (result.statusCode == AppConstant.StatusCode.SUCCESS){
                        kajianItems.addAll(result.results)

                        if (kajianItems.size != 0) {
                            view!!.showKajianData(kajianItems, result.nextPage)
                        } else{
                            view!!.showNoResultView()
                        }
                    } else {
                        view!!.showMessage(errorGeneralMessage + ", " + result.message)
                        view!!.showErrorView()
                    }

                    view!!.showProgress(false)
                }, Consumer<Throwable> { error: Throwable ->
                    view!!.showMessage(errorGeneralMessage)
                    view!!.showProgress(false)
                    view!!.showErrorView()
                })

        compositeDisposable.add(disposable)
    }

    /**
     * Date-range search. startDate and endDate are passed through unparsed and unchecked, and the
     * rest follows searchKajianByUstadz.
     */
    override fun searchKajianByDate(latitude: Double, longitude: Double, startDate: String, endDate: String, map : String, page: Int) {
        if (page == 1){
            kajianItems.clear()
            view!!.showProgress(true)
        }

        val observable = if (SessionUtils.isLoggedIn(view!!.getContextFromView()))
            repository.postSearchByDate(latitude, longitude, startDate, endDate, map, page,
                    SessionUtils.getLoggedUser(view!!.getContextFromView())!!.userId,
                    SessionUtils.getLoggedUser(view!!.getContextFromView())!!.token)
        else repository.postSearchByDate(latitude, longitude, startDate, endDate, map, page)

        val disposable = observable
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(Consumer<KajianResultModel> { result: KajianResultModel ->
                    if (result.statusCode == AppConstant.StatusCode.SUCCESS){
                        kajianItems.addAll(result.results)

                        if (kajianItems.size != 0) {
                            view!!.showKajianData(kajianItems, result.nextPage)
                        } else{
                            view!!.showNoResultView()
                        }
                    } else {
                        view!!.showMessage(errorGeneralMessage + ", " + result.message)
                        view!!.showErrorView()
                    }

                    view!!.showProgress(false)
                }, Consumer<Throwable> { error: Throwable ->
                    view!!.showMessage(errorGeneralMessage)
                    view!!.showProgress(false)
                    view!!.showErrorView()
                })

        compositeDisposable.add(disposable)
    }

    /**
     * Location search with the same flow as searchKajianByUstadz, except that a search with items
     * also records the query through KajianPreferenceUtils.
     */
    override fun searchKajianByLocation(latitude: Double, longitude: Double, searchQuery: String, map : String, page: Int) {
        if (page == 1){
            kajianItems.clear()
            view!!.showProgress(true)
        }

        val observable = if (SessionUtils.isLoggedIn(view!!.getContextFromView()))
            repository.postSearchByLocation(latitude, longitude, searchQuery, map, page,
                    SessionUtils.getLoggedUser(view!!.getContextFromView())!!.userId,
                    SessionUtils.getLoggedUser(view!!.getContextFromView())!!.token)
        else repository.postSearchByLocation(latitude, longitude, searchQuery, map, page)

        val disposable = observable
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(Consumer<KajianResultModel> { result: KajianResultModel ->
                    if (result.statusCode == AppConstant.StatusCode.SUCCESS){
                        kajianItems.addAll(result.results)

                        // A non-empty list, which may include items from earlier pages, both shows
                        // the data and saves the query.
                        if (kajianItems.size > 0) {
                            view!!.showKajianData(kajianItems, result.nextPage)
                            // Reached only after a successful response with items in the list, so
                            // empty results and errors never call saveKajianSearch.
                            KajianPreferenceUtils.saveKajianSearch(view!!.getContextFromView(), searchQuery)
                        } else{
                            view!!.showNoResultView()
                        }
                    } else {
                        view!!.showMessage(errorGeneralMessage + ", " + result.message)
                        view!!.showErrorView()
                    }

                    view!!.showProgress(false)
                }, Consumer<Throwable> { error: Throwable ->
                    view!!.showMessage(errorGeneralMessage)
                    view!!.showProgress(false)
                    view!!.showErrorView()
                })

        compositeDisposable.add(disposable)
    }

    /**
     * Marks one kajian as favorite for the logged-in user. It requires a session, since the user
     * is dereferenced with !!. On a SUCCESS_CREATE status the first returned item replaces the row
     * at position.
     */
    override fun saveFavorite(kajianItem: KajianModel, position: Int) {
        val userId = SessionUtils.getLoggedUser(view!!.getContextFromView())!!.userId
        val token = SessionUtils.getLoggedUser(view!!.getContextFromView())!!.token

        // Request body shape: id_user maps to the user id, and data holds a one-element list of
        // objects with id_kajian.
        val param = HashMap<String, Any>()
        param["id_user"] = userId

        val dataKajian = JSONObject()
        dataKajian.put("id_kajian", kajianItem.id)

        val listKajian = ArrayList<JSONObject>()
        listKajian.add(dataKajian)

        param.put("data", listKajian)

        val disposable = repository.postFavorite(param, token)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(Consumer<KajianResultModel> { result: KajianResultModel ->
                    if (result.statusCode == AppConstant.StatusCode.SUCCESS_CREATE){
                        view!!.showMessage(view!!.getContextFromView().getString(R.string.message_success_add_favorite))
                        // results[0] must exist, and the view is told to redraw only that row.
                        view!!.updateKajianData(result.results[0], position)
                    } else {
                        view!!.showMessage(errorGeneralMessage)
                    }
                }, Consumer<Throwable> { error: Throwable ->
                    view!!.showMessage(errorGeneralMessage)
                    view!!.showProgress(false)
                })
        compositeDisposable.add(disposable)
    }

    /**
     * Removes the favorite named by the item's favoriteId. That id is dereferenced with !!, so the
     * item must come from a row that already has one.
     */
    override fun deleteFavorite(kajianItem: KajianModel, position: Int) {
        val token = SessionUtils.getLoggedUser(view!!.getContextFromView())!!.token

        // The token comes from the stored session, which must exist for the !! above to pass.
        val disposable = repository.deleteFavorite(kajianItem.favoriteId!!, token)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(Consumer<BaseModel> { result: BaseModel ->
                    if (result.statusCode == AppConstant.StatusCode.SUCCESS_CREATE){
                        view!!.showMessage(view!!.getContextFromView().getString(R.string.message_success_remove_favorite))

                        // Only a BaseModel comes back here, so the local item is updated in place
                        // before its row is redrawn. isFavorited uses 0 for not favorited.
                        kajianItem.favoriteId = null
                        kajianItem.isFavorited = 0

                        view!!.updateKajianData(kajianItem, position)
                    } else {
                        view!!.showMessage(errorGeneralMessage)
                    }
                }, Consumer<Throwable> { error: Throwable ->
                    view!!.showMessage(errorGeneralMessage)
                    view!!.showProgress(false)
                })
        compositeDisposable.add(disposable)
    }

    override fun saveReminder(googleAccountCredential: GoogleAccountCredential, kajianItem: KajianModel, position: Int) {
        // The checks run in a fixed order and each failing check stops the chain: Google Play
        // services first, then a chosen Google account, then connectivity. With no account
        // selected, the view is asked to pick one, and nothing is created until saveReminder is
        // called again.
        if (!GooglePlayServicesUtils.isGooglePlayServicesAvailable(view!!.getContextFromView())) {
            GooglePlayServicesUtils.acquireGooglePlayServices(view!!.getActivityFromFragment(), view!!.getContextFromView())
        } else if (googleAccountCredential.selectedAccountName == null) {
            view!!.chooseAccount()
        } else if (!GooglePlayServicesUtils.isDeviceOnline(view!!.getActivityFromFragment())) {
            view!!.showMessage(view!!.getContextFromView().getString(R.string.error_no_connection))
        } else {
            // The task is built on the calling thread, where it reads the view for the app name,
            // and then runs its network work on a background thread.
            AddReminderTask(googleAccountCredential, kajianItem, position, this).execute()
        }
    }

    /**
     * Same guard chain as saveReminder, ending in the task that deletes the calendar event and the
     * backend record.
     */
    override fun deleteReminder(googleAccountCredential: GoogleAccountCredential, kajianItem: KajianModel, position: Int) {
        if (!GooglePlayServicesUtils.isGooglePlayServicesAvailable(view!!.getContextFromView())) {
            GooglePlayServicesUtils.acquireGooglePlayServices(view!!.getActivityFromFragment(), view!!.getContextFromView())
        } else if (googleAccountCredential.selectedAccountName == null) {
            view!!.chooseAccount()
        } else if (!GooglePlayServicesUtils.isDeviceOnline(view!!.getActivityFromFragment())) {
            view!!.showMessage(view!!.getContextFromView().getString(R.string.error_no_connection))
        } else {
            DeleteReminderTask(googleAccountCredential, kajianItem, position, this).execute()
        }
    }

    /**
     * The tasks are nested here so they can read the presenter's private view, repository, error
     * text and disposable container through the reference they are given.
     */
    companion object {
        /**
         * Creates a calendar event for one kajian, then posts the new event id to the backend. Any
         * failure inside doInBackground is stored in lastError and the task cancels itself, so the
         * error is reported from onCancelled.
         */
        class AddReminderTask : AsyncTask<Void, Void, Boolean> {
            private var kajianItem : KajianModel? = null
            private val presenter : SearchResultListPresenter
            private var googleAccountCredential: GoogleAccountCredential? = null
            /**
             * Calendar API client built once per task in the constructor, with the account
             * credential authorizing its requests.
             */
            private var service: Calendar? = null
            /**
             * Set only by the catch block in doInBackground. onPostExecute and onCancelled read it
             * to choose which error UI to show.
             */
            private var lastError: Exception? = null
            /**
             * Row index to redraw, which holds -1 only until the constructor assigns it.
             */
            private var position : Int = -1

            constructor(googleAccountCredential: GoogleAccountCredential, kajianItem: KajianModel, position : Int,
                        presenter: SearchResultListPresenter) {
                this.position = position
                this.googleAccountCredential = googleAccountCredential
                val transport = AndroidHttp.newCompatibleTransport()
                val jsonFactory = JacksonFactory.getDefaultInstance()
                // Needs a non-null view at construction for the application name. The root URL
                // comes from AppConstant rather than the client's default.
                service = Calendar.Builder(transport, jsonFactory, googleAccountCredential)
                        .setRootUrl(AppConstant.URL.CALENDAR_ROOT_URL).setApplicationName(presenter.view!!.getContextFromView().getString(R.string.app_name))
                        .build()
                this.kajianItem = kajianItem
                this.presenter = presenter
            }

            override fun onPreExecute() {}

            /**
             * Runs on a background thread, and only the calendar insert blocks here. The backend
             * call is only subscribed, so true means the event was created and the request was
             * started, not that the server accepted it.
             */
            override fun doInBackground(vararg params: Void): Boolean {
                try {
                    val event = Event()
                            .setSummary(kajianItem!!.name)

                    // Joins date and time with a comma and a space to match the pattern below, for
                    // example a day, a full month name and a year followed by a time such as
                    // 19:30. Any other shape makes parseDateTime throw, which ends in onCancelled
                    // with the general error.
                    val simpleDate = kajianItem!!.date + ", " + kajianItem!!.time
                    // The month name is English, as DateUtils reads it.
                    val formatter = DateTimeFormat.forPattern("dd MMMM yyyy, HH:mm").withLocale(Locale.ENGLISH)
                    val dateTime = formatter.parseDateTime(simpleDate)

                    // Prints the parsed value without any zone, so the zone comes only from the
                    // parse that follows.
                    val formatter2 = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss")
                    // The Joda value is printed and reparsed with SimpleDateFormat to get a
                    // java.util.Date. That parse reads the kajian time in Asia/Jakarta, whatever
                    // the device's zone.
                    val convertedDate = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale("in")).apply { timeZone = TimeZone.getTimeZone("Asia/Jakarta") }.parse(formatter2.print(dateTime))

                    // The calendar DateTime is built with the Asia/Jakarta zone, so the time is
                    // sent with that zone's offset.
                    val mDate = com.google.api.client.util.DateTime(convertedDate, TimeZone.getTimeZone("Asia/Jakarta"))
                    val startDateTime = EventDateTime()
                            .setDateTime(mDate)

                    // Start and end share one EventDateTime, so the event has zero length.
                    event.setStart(startDateTime)
                    event.setEnd(startDateTime)

                    // Remind six hours before the event, both as popup and e-mail
                    val reminders = ArrayList<EventReminder>()
                    reminders.add(EventReminder()
                            .setMethod("popup")
                            .setMinutes(6 * 60))
                    reminders.add(EventReminder()
                            .setMethod("email")
                            .setMinutes(6 * 60))

                    event.setReminders(Event.Reminders()
                            .setUseDefault(false)
                            .setOverrides(reminders))

                    // Blocking insert into the primary calendar of the selected account. Play
                    // services and authorization problems surface as the IOException subclasses
                    // that onCancelled tells apart.
                    val createdEvent = service!!.events().insert("primary", event).execute()

                    // Reads the session through presenter.view from a background thread. If the
                    // view was dropped meanwhile, the !! throws, the catch cancels the task, and
                    // onCancelled returns without any UI.
                    val userId = SessionUtils.getLoggedUser(presenter.view!!.getContextFromView())!!.userId
                    val token = SessionUtils.getLoggedUser(presenter.view!!.getContextFromView())!!.token

                    val param = HashMap<String, Any>()
                    param["id_user"] = userId

                    val dataKajian = JSONObject()
                    dataKajian.put("id_kajian", kajianItem!!.id)
                    // The backend receives the new calendar event id together with the kajian id,
                    // in the same body shape as saveFavorite.
                    dataKajian.put("calendar_event_id", createdEvent.id)

                    val listKajian = ArrayList<JSONObject>()
                    listKajian.add(dataKajian)

                    param.put("data", listKajian)

                    // Result handling mirrors saveFavorite. SUCCESS_CREATE shows the success text
                    // and redraws the row with the first returned item, and other statuses show
                    // the general text plus the server message.
                    val disposable = presenter.repository.postReminder(param, token)
                            .subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(Consumer<KajianResultModel> { result: KajianResultModel ->
                                if (result.statusCode == AppConstant.StatusCode.SUCCESS_CREATE){
                                    presenter.view!!.showMessage(presenter.view!!.getContextFromView().getString(R.string.message_success_add_reminder))
                                    presenter.view!!.updateKajianData(result.results[0], position)
                                } else {
                                    presenter.view!!.showMessage(presenter.errorGeneralMessage + ", " + result.message)
                                }
                            }, Consumer<Throwable> { error: Throwable ->
                                presenter.view!!.showMessage(presenter.errorGeneralMessage)
                                presenter.view!!.showProgress(false)
                            })

                    // Added to the presenter's container so unsubscribe cancels it. If the
                    // container is already disposed, the subscription is disposed at once.
                    presenter.compositeDisposable.add(disposable)
                    return true
                } catch (e: Exception) {
                    // Kept so the cancel callback can tell Play services errors, recoverable auth
                    // errors and other failures apart.
                    lastError = e
                    // Cancelling makes AsyncTask call onCancelled instead of onPostExecute when
                    // the task finishes.
                    cancel(true)
                    return false
                }
            }

            /**
             * Runs on the main thread after a doInBackground that was not cancelled. A dropped
             * view ends it at once.
             */
            override fun onPostExecute(output: Boolean) {
                if (presenter.view == null) return
                if (!output) {
                    if (lastError != null) {
                        if (lastError is GooglePlayServicesAvailabilityIOException) {
                            GooglePlayServicesUtils.showGooglePlayServicesAvailabilityErrorDialog(presenter.view!!.getActivityFromFragment(),
                                    (lastError as GooglePlayServicesAvailabilityIOException).connectionStatusCode)
                        } else if (lastError is UserRecoverableAuthIOException) {
                            presenter.view!!.showAuthorizationView(lastError as UserRecoverableAuthIOException)
                        } else {
                            presenter.view!!.showMessage(presenter.view!!.getContextFromView().getString(R.string.error_general))
                        }
                    }
                } else {
                    // After a successful run, the task calls KajianPreferenceUtils.deleteKajian.
                    KajianPreferenceUtils.deleteKajian(presenter.view!!.getContextFromView())
                }
            }

            /**
             * Reached after the catch block cancels the task. A Play services error shows the
             * availability dialog with its status code, and a recoverable auth error goes to the
             * view so it can ask for consent. Anything else shows the general error text, and with
             * no stored error it calls deleteKajian as onPostExecute does on success.
             */
            override fun onCancelled() {
                if (presenter.view == null) return
                if (lastError != null) {
                    if (lastError is GooglePlayServicesAvailabilityIOException) {
                        GooglePlayServicesUtils.showGooglePlayServicesAvailabilityErrorDialog(presenter.view!!.getActivityFromFragment(),
                                (lastError as GooglePlayServicesAvailabilityIOException).connectionStatusCode)
                    } else if (lastError is UserRecoverableAuthIOException) {
                        presenter.view!!.showAuthorizationView(lastError as UserRecoverableAuthIOException)
                    } else {
                        presenter.view!!.showMessage(presenter.view!!.getContextFromView().getString(R.string.error_general))
                    }
                } else {
                    KajianPreferenceUtils.deleteKajian(presenter.view!!.getContextFromView())
                }
            }
        }

        /**
         * Deletes the calendar event whose id is the item's reminderId, then asks the backend to
         * delete the reminder by that same id. Construction and error handling match
         * AddReminderTask.
         */
        class DeleteReminderTask : AsyncTask<Void, Void, Boolean> {
            private var kajianItem : KajianModel? = null
            private val presenter : SearchResultListPresenter
            private var googleAccountCredential: GoogleAccountCredential? = null
            private var service: Calendar? = null
            private var lastError: Exception? = null
            private var position : Int = -1

            /**
             * Like AddReminderTask, it reads the view for the application name, so it must be
             * built while a view is attached.
             */
            constructor(googleAccountCredential: GoogleAccountCredential, kajianItem: KajianModel, position: Int, presenter: SearchResultListPresenter) {
                this.googleAccountCredential = googleAccountCredential
                this.position = position
                val transport = AndroidHttp.newCompatibleTransport()
                val jsonFactory = JacksonFactory.getDefaultInstance()
                service = Calendar.Builder(transport, jsonFactory, googleAccountCredential)
                        .setRootUrl(AppConstant.URL.CALENDAR_ROOT_URL).setApplicationName(presenter.view!!.getContextFromView().getString(R.string.app_name))
                        .build()
                this.kajianItem = kajianItem
                this.presenter = presenter
            }

            override fun onPreExecute() {}

            override fun doInBackground(vararg params: Void): Boolean {
                try {
                    // Blocking delete from the primary calendar. An exception here stops the task
                    // before the backend is contacted, so the server record is only touched after
                    // the calendar call succeeds.
                    service!!.events().delete("primary", kajianItem!!.reminderId).execute()

                    val token = SessionUtils.getLoggedUser(presenter.view!!.getContextFromView())!!.token

                    // reminderId must be non-null here. A null id throws inside the try and ends
                    // in onCancelled.
                    val disposable = presenter.repository.deleteReminder(kajianItem!!.reminderId!!, token)
                            .subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(Consumer<BaseModel> { result: BaseModel ->
                                if (result.statusCode == AppConstant.StatusCode.SUCCESS_CREATE){
                                    presenter.view!!.showMessage(presenter.view!!.getContextFromView().getString(R.string.message_success_remove_reminder))

                                    // Only a BaseModel comes back, so the item is updated in place
                                    // and redrawn, with 0 marking the reminder as inactive.
                                    kajianItem!!.reminderId = null
                                    kajianItem!!.isReminderActive = 0

                                    presenter.view!!.updateKajianData(kajianItem!!, position)
                                } else {
                                    presenter.view!!.showMessage(presenter.errorGeneralMessage + ", " + result.message)
                                }
                            }, Consumer<Throwable> { error: Throwable ->
                                presenter.view!!.showMessage(presenter.errorGeneralMessage)
                                presenter.view!!.showProgress(false)
                            })

                    // Registered like the add task's request, so unsubscribe cancels a pending
                    // response.
                    presenter.compositeDisposable.add(disposable)
                    return true
                } catch (e: Exception) {
                    lastError = e
                    cancel(true)
                    return false
                }
            }

            /**
             * Same completion handling as AddReminderTask.onPostExecute: an early return without a
             * view, otherwise deleteKajian after success.
             */
            override fun onPostExecute(output: Boolean) {
                if (presenter.view == null) return
                if (!output) {
                    if (lastError != null) {
                        if (lastError is GooglePlayServicesAvailabilityIOException) {
                            GooglePlayServicesUtils.showGooglePlayServicesAvailabilityErrorDialog(presenter.view!!.getActivityFromFragment(),
                                    (lastError as GooglePlayServicesAvailabilityIOException).connectionStatusCode)
                        } else if (lastError is UserRecoverableAuthIOException) {
                            presenter.view!!.showAuthorizationView(lastError as UserRecoverableAuthIOException)
                        } else {
                            presenter.view!!.showMessage(presenter.view!!.getContextFromView().getString(R.string.error_general))
                        }
                    }
                } else {
                    KajianPreferenceUtils.deleteKajian(presenter.view!!.getContextFromView())
                }
            }

            /**
             * Same error dispatch as AddReminderTask.onCancelled, keyed on the type of lastError.
             */
            override fun onCancelled() {
                if (presenter.view == null) return
                if (lastError != null) {
                    if (lastError is GooglePlayServicesAvailabilityIOException) {
                        GooglePlayServicesUtils.showGooglePlayServicesAvailabilityErrorDialog(presenter.view!!.getActivityFromFragment(),
                                (lastError as GooglePlayServicesAvailabilityIOException).connectionStatusCode)
                    } else if (lastError is UserRecoverableAuthIOException) {
                        presenter.view!!.showAuthorizationView(lastError as UserRecoverableAuthIOException)
                    } else {
                        presenter.view!!.showMessage(presenter.view!!.getContextFromView().getString(R.string.error_general))
                    }
                } else {
                    KajianPreferenceUtils.deleteKajian(presenter.view!!.getContextFromView())
                }
            }
        }
    }
}
