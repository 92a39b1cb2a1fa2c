/*
 * Acts as the home screen's presenter: it pages kajian items from PribeZaRepository into one list
 * for the view, and toggles favorites and calendar reminders on single items. subscribe must run
 * first, since it binds the view and creates the repository, the error text and the
 * CompositeDisposable that every later call uses. Repository calls run on the io scheduler and
 * report back on the main thread. Each reminder change runs in an AsyncTask. The task calls Google
 * Calendar, then sends the server request from its background thread and adds that subscription to
 * this presenter's CompositeDisposable.
 */
package id.pribeza.android.screen.home

import android.os.AsyncTask
import android.util.Log

import com.google.api.client.extensions.android.http.AndroidHttp
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential
import com.google.api.client.googleapis.extensions.android.gms.auth.GooglePlayServicesAvailabilityIOException
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException
import com.google.api.client.json.jackson2.JacksonFactory
import com.google.api.client.util.DateTime
import com.google.api.services.calendar.Calendar
import com.google.api.services.calendar.model.Event
import com.google.api.services.calendar.model.EventDateTime
import com.google.api.services.calendar.model.EventReminder

import id.pribeza.android.R
import id.pribeza.android.data.KajianModel
import id.pribeza.android.data.KajianResultModel
import id.pribeza.android.data.source.PribeZaRepository
import id.pribeza.android.util.AppConstant
import id.pribeza.android.util.GooglePlayServicesUtils
import id.pribeza.android.util.KajianPreferenceUtils
import id.pribeza.android.util.LocationPreferenceUtils
import id.pribeza.android.util.SessionUtils

import io.reactivex.Flowable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers

import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone

import org.joda.time.format.DateTimeFormat
import org.json.JSONObject

/**
 * Holds per-screen state across calls: the attached view and the growing kajian list. A presenter
 * is reusable only if subscribe runs again after unsubscribe, because unsubscribe disposes the
 * CompositeDisposable for good.
 */
class HomePresenter : HomeContract.Presenter {
    /**
     * Null between unsubscribe and the next subscribe. Most callbacks dereference it with !!, so
     * they expect a live view when they run; only the tasks' onPostExecute and onCancelled check
     * for null first.
     */
    private var view: HomeContract.View? = null
    private lateinit var repository: PribeZaRepository
    private lateinit var compositeDisposable: CompositeDisposable
    private lateinit var errorGeneralMessage: String
    /**
     * Mixes header strings with KajianModel items, in display order. It grows page by page and is
     * only emptied when page 1 is loaded.
     */
    private var kajianItems = ArrayList<Any>()

    /**
     * Runs before any other method, because the other methods read the lateinit repository,
     * compositeDisposable and errorGeneralMessage. It also reads the error string from the view's
     * context, so the view must be able to give a context here.
     */
    override fun subscribe(view: HomeContract.View) {
        this.view = view
        this.errorGeneralMessage = this.view!!.getContextFromView().getString(R.string.error_general)
        compositeDisposable = CompositeDisposable()
        repository = PribeZaRepository.getInstance()
    }

    override fun unsubscribe() {
        this.view = null
        // Disposes the tracked subscriptions, so a pending loadKajian result does not reach the
        // view after it is cleared. Disposed, not cleared: a reminder task that subscribes later,
        // from its background thread, has its subscription disposed as it is added.
        compositeDisposable.dispose()
    }

    /**
     * Pages are 1-based, with a page size of 5 sent to the repository. Each success appends this
     * page's items to kajianItems. The view then gets the whole accumulated list along with the
     * server's nextPage.
     */
    override fun loadKajian(latitude: Double, longitude: Double, page: Int) {
        Log.d("KAJIAN","LOAD NEW KAJIAN")
        // A new page-1 load starts a fresh list. Only the first page shows the progress indicator.
        if (page == 1) {
            kajianItems.clear()
            this.view!!.showProgress(true)
        }
        val kajianSearch = KajianPreferenceUtils.getKajianSearch(this.view!!.getContextFromView())
        Log.d("Kajian", kajianSearch)
        // A logged-in user's id goes into the request. A guest uses the overload without a user
        // id. Both use the same saved search and the same paging.
        val observable: Flowable<KajianResultModel> = if (SessionUtils.isLoggedIn(view!!.getContextFromView())) {
            repository.getHome(kajianSearch, SessionUtils.getLoggedUser(view!!.getContextFromView())!!.userId, 5, page)
        } else {
            repository.getHome(kajianSearch, 5, page)
        }
        // Adding the disposable lets unsubscribe cancel a load that is still running. Once that
        // happens, neither callback runs.
        val disposable = observable
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    model ->
                    if (model.statusCode == AppConstant.StatusCode.SUCCESS) {
                        // The cached list is cleared before the new accumulated list is written at
                        // the end of this branch.
                        KajianPreferenceUtils.deleteKajianList(view!!.getContextFromView())
                        // The second page opens with a header for the other nearby kajian in the saved city
                        if (page == 2) {
                          if (model.resultsNearest != null && !model.resultsNearest!!.isEmpty()) {
                              kajianItems.add("Kajian Terdekat Lainnya di ${LocationPreferenceUtils.getCity(view!!.getContextFromView())}")
                          }
                        }
                        // Example for page 1 with nearest results: the list is this header, the 5
                        // results, the recommendation header, then the nearest items. On page 3
                        // only this header and the results are appended.
                        kajianItems.add("Ngaji Dimana Hari Ini?")
                        kajianItems.addAll(model.results)
                        // Nearest items are added to the list only on page 1. On page 2 they only
                        // decide whether the city header above appears.
                        if (page == 1) {
                            if (model.resultsNearest != null && !model.resultsNearest!!.isEmpty()) {

                                kajianItems.add("Rekomendasi Kajian")
                                kajianItems.addAll(model.resultsNearest!!)
                            }
                        }
                        // The page-2 header reads the city before this line runs, so it shows the
                        // city saved by an earlier response.
                        LocationPreferenceUtils.saveCity(view!!.getContextFromView(), model.city)
                        // Caches the full accumulated list. The error callback below replays it
                        // when a later load fails.
                        KajianPreferenceUtils.saveKajianList(view!!.getContextFromView(), kajianItems)
                        // The view receives the same list instance each time, not a copy of the
                        // page.
                        view!!.showKajianData(kajianItems, model.nextPage)
                    } else {
                        view!!.showMessage(errorGeneralMessage + ", " + model.message);
                        view!!.showErrorView();
                    }
                    view!!.showProgress(false)
                }, {
                    // When the load fails, the cached list is shown with next page 1 so the screen
                    // is not left empty. The error view appears only when nothing was cached.
                    val kajianList = KajianPreferenceUtils.getKajianList(view!!.getContextFromView())
                    if (kajianList != null) {
                        view!!.showKajianData(kajianList, 1)
                        view!!.showProgress(false)
                    } else {
                        KajianPreferenceUtils.deleteKajianList(view!!.getContextFromView())
                        view!!.showMessage(errorGeneralMessage)
                        view!!.showProgress(false)
                        view!!.showErrorView();
                    }
                })
        this.compositeDisposable.add(disposable)
    }

    /**
     * Needs a logged-in user, since both the id and the token come from SessionUtils with !!. The
     * position is handed back unchanged so the view can replace that row.
     */
    override fun saveFavorite(kajianItem: KajianModel, position: Int) {
        val userId = SessionUtils.getLoggedUser(view!!.getContextFromView())!!.userId
        val userToken = SessionUtils.getLoggedUser(view!!.getContextFromView())!!.token
        val body: HashMap<String, Any> = HashMap()
        val kajian = JSONObject()
        val data = ArrayList<Any>()
        // Builds a body shaped as id_user plus a data array holding one object with id_kajian.
        body["id_user"] = userId
        kajian.put("id_kajian", kajianItem.id)
        data.add(kajian)
        body["data"] = data
        val disposable = repository
                .postFavorite(body, userToken)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    model ->
                    if (model.statusCode == AppConstant.StatusCode.SUCCESS_CREATE) {
                        view!!.showMessage(view!!.getContextFromView().getString(R.string.message_success_add_favorite))
                        // The first returned model replaces the row, so it brings the item's new
                        // favorite state from the server.
                        view!!.updateKajianData(model.results[0], position)
                    } else {
                        view!!.showMessage(errorGeneralMessage + ", " + model.message)
                    }
                }, {
                    view!!.showMessage(errorGeneralMessage)
                })
        this.compositeDisposable.add(disposable)
    }

    /**
     * Expects kajianItem.favoriteId to be non-null. The !! on it throws before any request is
     * made.
     */
    override fun deleteFavorite(kajianItem: KajianModel, position: Int) {
        val userToken = SessionUtils.getLoggedUser(view!!.getContextFromView())!!.token
        val disposable = repository
                .deleteFavorite(kajianItem.favoriteId!!, userToken)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    model ->
                    if (model.statusCode == AppConstant.StatusCode.SUCCESS_CREATE) {
                        view!!.showMessage(view!!.getContextFromView().getString(R.string.message_success_remove_favorite))
                        // The returned model is not used here. The item passed in is updated in
                        // place and sent back to the view.
                        kajianItem.favoriteId = null
                        kajianItem.isFavorited = 0
                        view!!.updateKajianData(kajianItem, position)
                    } else {
                        view!!.showMessage(errorGeneralMessage + ", " + model.message)
                    }
                }, {
                    view!!.showMessage(errorGeneralMessage)
                })
        this.compositeDisposable.add(disposable)
    }

    /**
     * The task is handed over as a factory lambda together with the view's chooseAccount and
     * showMessage. The view must still be attached when this is called.
     */
    override fun saveReminder(googleAccountCredential: GoogleAccountCredential, kajianItem: KajianModel, position: Int) {
        GooglePlayServicesUtils.startCalendarTask(view!!.getActivityFromFragment(), googleAccountCredential, view!!::chooseAccount, view!!::showMessage) {
            AddReminderTask(googleAccountCredential, kajianItem, position, this)
        }
    }

    /**
     * Does nothing when the item has no reminderId. DeleteReminderTask removes the calendar event,
     * then the server's reminder.
     */
    override fun deleteReminder(googleAccountCredential: GoogleAccountCredential, kajianItem: KajianModel, position: Int) {
        if (kajianItem.reminderId != null) {
            GooglePlayServicesUtils.startCalendarTask(view!!.getActivityFromFragment(), googleAccountCredential, view!!::chooseAccount, view!!::showMessage) {
                DeleteReminderTask(googleAccountCredential, kajianItem, position, this)
            }
        }
    }

    companion object {
        /**
         * Creates a Google Calendar event for the item, then records that event's id on the server
         * as the item's reminder. It must be constructed while the presenter has a view, because
         * init reads the app name through it.
         */
        class AddReminderTask
        internal constructor(
                googleAccountCredential: GoogleAccountCredential,
                kajianItem: KajianModel,
                position: Int, private val presenter: HomePresenter
        ) : AsyncTask<Void, Void, Boolean>() {
            private val googleAccountCredential: GoogleAccountCredential?
            private val service: Calendar
            private val kajianItem: KajianModel?
            private var position: Int = -1
            private var lastError: Exception? = null

            // position is set to -1 first and then overwritten by the argument, so the constructor
            // argument always wins. The Calendar client is built once per task, using the given
            // credential and the configured root URL.
            init {
                this.position = -1
                this.googleAccountCredential = googleAccountCredential
                this.position = position

                val transport = AndroidHttp.newCompatibleTransport()
                val jsonFactory = JacksonFactory.getDefaultInstance()
                service = Calendar.Builder(
                        transport, jsonFactory, googleAccountCredential
                )
                        .setRootUrl(AppConstant.URL.CALENDAR_ROOT_URL).setApplicationName(this@AddReminderTask.presenter.view!!.getContextFromView().getString(R.string.app_name))
                        .build()

                this.kajianItem = kajianItem
            }

            override fun onPreExecute() {}

            // Any exception from parsing, the Calendar insert or session lookup is stored in
            // lastError. The task is then cancelled, and onCancelled handles the outcome.
            override fun doInBackground(vararg params: Void): Boolean {
                try {
                    // A null kajianItem, or a date or time that doesn't fit the pattern, throws
                    // here, and the failure goes through the catch below.
                    val event = Event().setSummary(kajianItem!!.name)
                    // Expects the item's date and time as "dd MMMM yyyy, HH:mm". Month names are
                    // English, as DateUtils reads them.
                    val datetime = DateTimeFormat.forPattern("dd MMMM yyyy, HH:mm").withLocale(Locale.ENGLISH).parseDateTime("${kajianItem.date}, ${kajianItem.time}")
                    val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale("in"))
                    sdf.timeZone = TimeZone.getTimeZone("Asia/Jakarta")
                    // The wall time is reprinted and reparsed by SimpleDateFormat as a time in
                    // Asia/Jakarta, whatever the device's zone. That zone also sets the offset
                    // written out for the event.
                    val date = sdf.parse(DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss").print(datetime))
                    // Example: an item at 19:30 becomes 19:30:00 at offset +07:00 in the event,
                    // even on a device set to another zone.
                    val eventDate = DateTime(date, TimeZone.getTimeZone("Asia/Jakarta"))
                    val eventDateTime = EventDateTime().setDateTime(eventDate)
                    event.start = eventDateTime
                    // Start and end are the same instant, so the event has no length.
                    event.end = eventDateTime
                    val reminders = ArrayList<EventReminder>()
                    // Both overrides fire 360 minutes, 6 hours, before the start. For a 19:30
                    // event that is 13:30. Account defaults are turned off, so only these two
                    // apply.
                    reminders.add(EventReminder().setMethod("popup").setMinutes(360))
                    reminders.add(EventReminder().setMethod("email").setMinutes(360))
                    event.reminders = (Event.Reminders().setUseDefault(false).setOverrides(reminders))
                    // Inserts into the account's primary calendar. The returned event supplies the
                    // id stored on the server below.
                    val execute = service.events().insert("primary", event).execute()

                    // Runs on the background thread and needs the view and a logged-in user. A
                    // missing one throws, and the error is caught like a Calendar failure.
                    val userId = SessionUtils.getLoggedUser(presenter.view!!.getContextFromView())!!.userId
                    val userToken = SessionUtils.getLoggedUser(presenter.view!!.getContextFromView())!!.token
                    val body: HashMap<String, Any> = HashMap()
                    val kajian = JSONObject()
                    val data = ArrayList<Any>()
                    body["id_user"] = userId
                    kajian.put("id_kajian", this.kajianItem.id)
                    // Links the server reminder to the Calendar event just created.
                    kajian.put("calendar_event_id", execute.id)
                    data.add(kajian)
                    body["data"] = data
                    val disposable = presenter.repository
                            .postReminder(body, userToken)
                            .subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe({
                                model ->
                                if (model.statusCode == AppConstant.StatusCode.SUCCESS_CREATE) {
                                    presenter.view!!.showMessage(presenter.view!!.getContextFromView().getString(R.string.message_success_add_reminder))
                                    presenter.view!!.updateKajianData(model.results[0], position)
                                } else {
                                    presenter.view!!.showMessage(presenter.errorGeneralMessage + ", " + model.message)
                                }
                            }, {
                                presenter.view!!.showMessage(presenter.errorGeneralMessage)
                            })
                    // The server request is only started here, so returning true means the
                    // Calendar insert succeeded, not that the server saved the reminder.
                    presenter.compositeDisposable.add(disposable)
                    return true
                } catch (e: Exception) {
                    lastError = e
                    // Cancelling makes AsyncTask call onCancelled instead of onPostExecute with
                    // this false result.
                    cancel(true)
                    return false
                }

            }

            // Returns early when the view has gone. On success it clears the saved kajian
            // preference through KajianPreferenceUtils.
            override fun onPostExecute(output: Boolean) {
                if (presenter.view == null) return
                if (output) {
                    KajianPreferenceUtils.deleteKajian(presenter.view!!.getContextFromView())
                } else {
                    if (lastError != null) {
                        if (lastError is GooglePlayServicesAvailabilityIOException) {
                            GooglePlayServicesUtils
                                    .showGooglePlayServicesAvailabilityErrorDialog(
                                            presenter.view!!.getActivityFromFragment(),
                                            (lastError as GooglePlayServicesAvailabilityIOException)
                                                    .connectionStatusCode)
                        } else if (lastError is UserRecoverableAuthIOException) {
                            presenter.view!!.showAuthorizationView(lastError as UserRecoverableAuthIOException)
                        } else {
                            presenter.view!!.showMessage(presenter.view!!.getContextFromView().getString(R.string.error_general))
                        }
                    }
                }
            }

            // Runs after doInBackground has failed and called cancel. It picks a response by error
            // type: a Play Services dialog using the connection status code, the view's
            // authorization screen for a recoverable auth error, or else the general error
            // message.
            override fun onCancelled() {
                if (presenter.view == null) return
                if (lastError != null) {
                    if (lastError is GooglePlayServicesAvailabilityIOException) {
                        GooglePlayServicesUtils
                                .showGooglePlayServicesAvailabilityErrorDialog(
                                        presenter.view!!.getActivityFromFragment(),
                                        (lastError as GooglePlayServicesAvailabilityIOException)
                                                .connectionStatusCode)
                    } else if (lastError is UserRecoverableAuthIOException) {
                        presenter.view!!.showAuthorizationView((lastError as UserRecoverableAuthIOException?)!!)
                    } else {
                        presenter.view!!.showMessage(presenter.view!!.getContextFromView().getString(R.string.error_general))
                    }
                } else {
                    // Reached only when the task was cancelled without a stored error. In that
                    // case it clears the saved kajian preference, just as a success does.
                    KajianPreferenceUtils.deleteKajian(presenter.view!!.getContextFromView())
                }
            }
        }

        /**
         * Does the reverse of AddReminderTask: it deletes the Calendar event, then the server
         * reminder, and clears the reminder fields on the item. Construction also needs an
         * attached view, to read the app name.
         */
        class DeleteReminderTask
        internal constructor(
                googleAccountCredential: GoogleAccountCredential,
                kajianItem: KajianModel,
                position: Int, private val presenter: HomePresenter
        ) : AsyncTask<Void, Void, Boolean>() {
            private val googleAccountCredential: GoogleAccountCredential?
            private val service: Calendar
            private val kajianItem: KajianModel?
            private var position: Int = -1
            private var lastError: Exception? = null

            // This mirrors AddReminderTask's setup: position ends up as the argument, and the
            // Calendar client uses the same credential and root URL.
            init {
                this.position = -1
                this.googleAccountCredential = googleAccountCredential
                this.position = position

                val transport = AndroidHttp.newCompatibleTransport()
                val jsonFactory = JacksonFactory.getDefaultInstance()
                service = Calendar.Builder(
                        transport, jsonFactory, googleAccountCredential
                )
                        .setRootUrl(AppConstant.URL.CALENDAR_ROOT_URL).setApplicationName(this@DeleteReminderTask.presenter.view!!.getContextFromView().getString(R.string.app_name))
                        .build()

                this.kajianItem = kajianItem
            }

            override fun onPreExecute() {}

            override fun doInBackground(vararg params: Void): Boolean {
                try {
                    // The item's reminderId is used as the Calendar event id here and as the
                    // server reminder id below. If the Calendar delete fails, the server request
                    // is never sent.
                    service.events().delete("primary", kajianItem!!.reminderId).execute()

                    val userToken = SessionUtils.getLoggedUser(presenter.view!!.getContextFromView())!!.token
                    val disposable = presenter.repository
                            .deleteReminder(kajianItem.reminderId!!, userToken)
                            .subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe({
                                model ->
                                if (model.statusCode == AppConstant.StatusCode.SUCCESS_CREATE) {
                                    presenter.view!!.showMessage(presenter.view!!.getContextFromView().getString(R.string.message_success_remove_reminder))
                                    // The item is cleared locally after the server confirms, and
                                    // then handed to the view at its position.
                                    kajianItem.reminderId = null
                                    kajianItem.isReminderActive = 0
                                    presenter.view!!.updateKajianData(kajianItem, position)
                                } else {
                                    presenter.view!!.showMessage(presenter.errorGeneralMessage + ", " + model.message)
                                }
                            }, {
                                presenter.view!!.showMessage(presenter.errorGeneralMessage)
                            })
                    presenter.compositeDisposable.add(disposable)
                    return true
                } catch (e: Exception) {
                    // Failures follow the same path as in AddReminderTask: the error is stored,
                    // the task is cancelled, and onCancelled reports the error.
                    lastError = e
                    cancel(true)
                    return false
                }

            }

            // This matches AddReminderTask.onPostExecute: it does nothing without a view and
            // clears the saved kajian preference on success.
            override fun onPostExecute(output: Boolean) {
                if (presenter.view == null) return
                if (output) {
                    KajianPreferenceUtils.deleteKajian(presenter.view!!.getContextFromView())
                } else {
                    if (lastError != null) {
                        if (lastError is GooglePlayServicesAvailabilityIOException) {
                            GooglePlayServicesUtils
                                    .showGooglePlayServicesAvailabilityErrorDialog(
                                            presenter.view!!.getActivityFromFragment(),
                                            (lastError as GooglePlayServicesAvailabilityIOException)
                                                    .connectionStatusCode)
                        } else if (lastError is UserRecoverableAuthIOException) {
                            presenter.view!!.showAuthorizationView(lastError as UserRecoverableAuthIOException)
                        } else {
                            presenter.view!!.showMessage(presenter.view!!.getContextFromView().getString(R.string.error_general))
                        }
                    }
                }
            }

            // The error handling matches AddReminderTask.onCancelled, showing a Play Services
            // dialog, the authorization screen, or the general message depending on lastError's
            // type.
            override fun onCancelled() {
                if (presenter.view == null) return
                if (lastError != null) {
                    if (lastError is GooglePlayServicesAvailabilityIOException) {
                        GooglePlayServicesUtils
                                .showGooglePlayServicesAvailabilityErrorDialog(
                                        presenter.view!!.getActivityFromFragment(),
                                        (lastError as GooglePlayServicesAvailabilityIOException)
                                                .connectionStatusCode)
                    } else if (lastError is UserRecoverableAuthIOException) {
                        presenter.view!!.showAuthorizationView((lastError as UserRecoverableAuthIOException?)!!)
                    } else {
                        presenter.view!!.showMessage(presenter.view!!.getContextFromView().getString(R.string.error_general))
                    }
                } else {
                    // Reached when the task was cancelled without a recorded error. The saved
                    // kajian preference is cleared as on success.
                    KajianPreferenceUtils.deleteKajian(presenter.view!!.getContextFromView())
                }
            }
        }
    }
}
