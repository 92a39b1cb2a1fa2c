/*
 * Drives a screen of kajian items and turns the view's requests into backend calls and Google
 * Calendar changes. subscribe must run first, because it binds the view and creates the error
 * text, disposable container and repository that every other method reads. Loading, favoriting and
 * unfavoriting are Rx calls through the repository. Each call runs on the io scheduler, answers on
 * the main thread, is tracked in the shared CompositeDisposable, and reports back through view
 * callbacks, often by position. Reminders pass checks for Play Services, a chosen account and a
 * connection. An AsyncTask then writes to the primary calendar on a background thread and records
 * the result with the backend, and its errors reach the view through onCancelled.
 */
package id.pribeza.android.screen.favorite

import android.os.AsyncTask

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

/**
 * View access uses !!, so every public method other than subscribe expects a bound view. The two
 * reminder tasks read this class's private fields through their presenter reference.
 */
class FavoritePresenter : FavoriteContract.Presenter {

    /**
     * Set by subscribe and cleared by unsubscribe; the reminder tasks test it for null before
     * acting in their main-thread callbacks.
     */
    private var view: FavoriteContract.View? = null
    /**
     * Prefix for error messages, read once from resources in subscribe; backend errors append ", "
     * and the server's message to it.
     */
    private lateinit var errorGeneralMessage: String
    /**
     * Collects the Rx subscriptions made here and in both reminder tasks, so unsubscribe can stop
     * them together.
     */
    private lateinit var compositeDisposable: CompositeDisposable
    private lateinit var repository: PribeZaRepository
    /**
     * List passed to showFavoritesData; loadFavorites clears it first, so a repeated load replaces
     * the items instead of appending duplicates.
     */
    private var kajianItems = ArrayList<KajianModel>()

    override fun subscribe(view: FavoriteContract.View) {
        this.view = view

        errorGeneralMessage = this.view!!.getContextFromView().getString(R.string.error_general)
        compositeDisposable = CompositeDisposable()
        repository = PribeZaRepository.getInstance()
    }

    override fun unsubscribe() {
        view = null
        // dispose() also disposes what a reminder task still adds from its background thread.
        // subscribe replaces it with a new one.
        compositeDisposable.dispose()
    }

    /**
     * Fetches the user's list through repository.getReminder and shows it. The progress indicator
     * is turned off on success, on a non-success status and on a stream error alike.
     */
    override fun loadFavorites() {
        view!!.showProgress(true)
        kajianItems.clear()

        // Both id and token come from the stored session; a missing user or field throws here,
        // before any request is made.
        val id = SessionUtils.getLoggedUser(view?.getContextFromView()!!)?.userId!!
        val token = SessionUtils.getLoggedUser(view?.getContextFromView()!!)?.token!!

        val disposable = repository.getReminder(id, token)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                Consumer { kajianResultModel ->
                    if (kajianResultModel.statusCode == AppConstant.StatusCode.SUCCESS) {
                        // Only a status equal to SUCCESS counts; after the clear above, the list
                        // holds exactly this response's results.
                        kajianItems.addAll(kajianResultModel.results)
                        view!!.showFavoritesData(kajianItems)
                    } else {
                        view!!.showMessage(errorGeneralMessage + ", " + kajianResultModel.message)
                        view!!.showErrorView()
                    }

                    view!!.showProgress(false)
                },
                Consumer {
                    view!!.showMessage(errorGeneralMessage)
                    view!!.showProgress(false)
                    view!!.showErrorView()
                }
            )

        compositeDisposable.add(disposable)
    }

    /**
     * Marks an item as a favorite by sending {"id_user": id, "data": [{"id_kajian": itemId}]}. On
     * SUCCESS_CREATE the first returned item replaces the one at position, so the view shows the
     * server's copy of the item.
     */
    override fun saveFavorite(
        kajianItem: KajianModel,
        position: Int
    ) {
        val id = SessionUtils.getLoggedUser(view?.getContextFromView()!!)?.userId!!
        val token = SessionUtils.getLoggedUser(view?.getContextFromView()!!)?.token!!

        val params = HashMap<String, Any>()
        val data = JSONObject()
        val datas = ArrayList<JSONObject>()

        params["id_user"] = id
        data.put("id_kajian", kajianItem.id)
        datas.add(data)
        params["data"] = datas

        val disposable = repository.postFavorite(params, token)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                Consumer { kajianResultModel ->
                    if (kajianResultModel.statusCode == AppConstant.StatusCode.SUCCESS_CREATE) {
                        view!!.showMessage(view!!.getContextFromView().getString(R.string.message_success_add_favorite))
                        view!!.updateKajianData(kajianResultModel.results[0], position)
                    } else {
                        view!!.showMessage(errorGeneralMessage + ", " + kajianResultModel.message)
                    }
                },
                Consumer {
                    view!!.showMessage(errorGeneralMessage)
                }
            )
        compositeDisposable.add(disposable)
    }

    /**
     * Removes a favorite by its favoriteId, which must be non-null or the !! throws before any
     * request. Success is recognized by SUCCESS_CREATE. The local item is then reset (favoriteId
     * null, isFavorited 0) and sent back for the same position rather than refetched.
     */
    override fun deleteFavorite(
        kajianItem: KajianModel,
        position: Int
    ) {
        val token = SessionUtils.getLoggedUser(view?.getContextFromView()!!)?.token!!

        val disposable = repository.deleteFavorite(kajianItem.favoriteId!!, token)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                Consumer { baseModel ->
                    if (baseModel.statusCode == AppConstant.StatusCode.SUCCESS_CREATE) {
                        view!!.showMessage(view!!.getContextFromView().getString(R.string.message_success_remove_favorite))
                        kajianItem.favoriteId = null
                        kajianItem.isFavorited = 0
                        view!!.updateKajianData(kajianItem, position)
                    } else {
                        view!!.showMessage(errorGeneralMessage + ", " + baseModel.message)
                    }
                },
                Consumer {
                    view!!.showMessage(errorGeneralMessage)
                }
            )
        compositeDisposable.add(disposable)
    }

    /**
     * The checks run in a fixed order, and the first failure stops the call: Play Services
     * availability, then an account name selected on the credential, then connectivity. Only when
     * all three pass does an AddReminderTask start.
     */
    override fun saveReminder(
        googleAccountCredential: GoogleAccountCredential,
        kajianItem: KajianModel,
        position: Int
    ) {
        if (!GooglePlayServicesUtils.isGooglePlayServicesAvailable(view!!.getContextFromView())) {
            GooglePlayServicesUtils.acquireGooglePlayServices(
                view!!.getActivityFromFragment(),
                view!!.getContextFromView()
            )
        } else if (googleAccountCredential.selectedAccountName == null) {
            view!!.chooseAccount()
        } else {
            if (!GooglePlayServicesUtils.isDeviceOnline(view!!.getActivityFromFragment())) {
                view!!.showMessage(view!!.getContextFromView().getString(R.string.error_no_connection))
            } else {
                // A new task is made per call because an AsyncTask can execute only once. It is
                // built here on the calling thread, so its init can still read the view.
                AddReminderTask(googleAccountCredential, kajianItem, position, this).execute()
            }
        }
    }

    /**
     * Same gate as saveReminder, in the same order, ending in a DeleteReminderTask for the item.
     */
    override fun deleteReminder(
        googleAccountCredential: GoogleAccountCredential,
        kajianItem: KajianModel,
        position: Int
    ) {
        if (!GooglePlayServicesUtils.isGooglePlayServicesAvailable(view!!.getContextFromView())) {
            GooglePlayServicesUtils.acquireGooglePlayServices(
                view!!.getActivityFromFragment(),
                view!!.getContextFromView()
            )
        } else if (googleAccountCredential.selectedAccountName == null) {
            view!!.chooseAccount()
        } else {
            if (!GooglePlayServicesUtils.isDeviceOnline(view!!.getActivityFromFragment())) {
                view!!.showMessage(view!!.getContextFromView().getString(R.string.error_no_connection))
            } else {
                DeleteReminderTask(googleAccountCredential, kajianItem, position, this).execute()
            }
        }
    }

    companion object {
        /**
         * Creates the calendar event for one item and then registers it with the backend. Nested
         * in the companion object, it holds no implicit outer reference. The presenter is passed
         * in explicitly, and its view, repository, error text and disposable container are read
         * through it.
         */
        class AddReminderTask(
            googleAccountCredential: GoogleAccountCredential,
            kajianItem: KajianModel,
            position: Int,
            private val presenter: FavoritePresenter
        ) : AsyncTask<Void, Void, Boolean>() {

            /**
             * Replaced in init by the caller's position, which is later passed to
             * updateKajianData.
             */
            private var position: Int = -1
            private var googleAccountCredential: GoogleAccountCredential
            private var service: Calendar?
            private var kajianItem: KajianModel?

            private var lastError: Exception? = null

            init {
                this.position = position
                this.googleAccountCredential = googleAccountCredential
                // One Calendar client per task, authorized by the chosen account's credential;
                // reading the app name needs a bound view at construction time.
                service = Calendar.Builder(
                    AndroidHttp.newCompatibleTransport(),
                    JacksonFactory.getDefaultInstance(),
                    googleAccountCredential
                ).setRootUrl(AppConstant.URL.CALENDAR_ROOT_URL).setApplicationName(presenter.view!!.getContextFromView().getString(R.string.app_name)).build()
                this.kajianItem = kajianItem
            }

            /**
             * Runs on a background thread. It returns true as soon as the calendar event exists
             * and the backend request has been subscribed. The backend's answer arrives later
             * through the Rx callbacks on the main thread, apart from this task's result.
             */
            override fun doInBackground(vararg params: Void): Boolean {
                try {
                    val event = Event()
                    event.summary = kajianItem!!.name
                    val kajianDateTime = "${kajianItem!!.date}, ${kajianItem!!.time}"
                    // The date and time strings are joined and parsed as, for example, "05 January
                    // 2020, 19:30", with the month name read in English, as DateUtils reads it. They
                    // are then reprinted as "2020-01-05 19:30:00" for SimpleDateFormat below.
                    val dateTime = DateTimeFormat.forPattern("dd MMMM yyyy, HH:mm").withLocale(Locale.ENGLISH).parseDateTime(kajianDateTime)
                    val date = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss").print(dateTime)
                    // parse() reads the text as a time in Asia/Jakarta, whatever the device's zone.
                    // The same zone sets the offset the value is written with.
                    val googleDateTime = DateTime(
                        SimpleDateFormat(
                            "yyyy-MM-dd HH:mm:ss",
                            Locale("in")
                        ).apply { timeZone = TimeZone.getTimeZone("Asia/Jakarta") }.parse(date),
                        TimeZone.getTimeZone("Asia/Jakarta")
                    )
                    // Start and end share one EventDateTime, so the event has no duration. With
                    // the example above, 19:30 in Asia/Jakarta is 19:30+07:00, which is 12:30 UTC.
                    val eventDateTime = EventDateTime().setDateTime(googleDateTime)
                    event.setStart(eventDateTime)
                    event.setEnd(eventDateTime)
                    // Popup and e-mail reminders six hours before the event
                    val reminders = ArrayList<EventReminder>()
                    reminders.add(EventReminder().setMethod("popup").setMinutes(360))
                    reminders.add(EventReminder().setMethod("email").setMinutes(360))
                    // setUseDefault(false) makes the two overrides the only reminders, in place of
                    // the calendar's defaults.
                    event.setReminders(Event.Reminders().setUseDefault(false).setOverrides(reminders))

                    // Blocking insert into the account's primary calendar. The returned event
                    // carries the id Google assigns, which is sent to the backend as
                    // calendar_event_id.
                    val calendarEvent = service!!.events().insert("primary", event).execute()
                    // The session is read on the background thread. If the view has been detached,
                    // the !! throws, the exception is caught below, and onCancelled then returns
                    // at its null check.
                    val id = SessionUtils.getLoggedUser(presenter.view?.getContextFromView()!!)?.userId!!
                    val token = SessionUtils.getLoggedUser(presenter.view?.getContextFromView()!!)?.token!!

                    val params = HashMap<String, Any>()
                    val data = JSONObject()
                    val datas = ArrayList<JSONObject>()

                    params["id_user"] = id
                    data.put("id_kajian", kajianItem!!.id)
                    data.put("calendar_event_id", calendarEvent.id)
                    datas.add(data)
                    params["data"] = datas

                    // Subscribed from this background thread, but subscribeOn and observeOn still
                    // move the request to io and the callbacks to the main thread.
                    val disposable = presenter.repository.postReminder(params, token)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(
                            Consumer { kajianResultModel ->
                                if (kajianResultModel.statusCode == AppConstant.StatusCode.SUCCESS_CREATE) {
                                    presenter.view!!.showMessage(presenter.view!!.getContextFromView().getString(R.string.message_success_add_reminder))
                                    // The returned item replaces the one at position, so the view
                                    // shows the backend's version with the reminder recorded.
                                    presenter.view!!.updateKajianData(kajianResultModel.results[0], position)
                                } else {
                                    presenter.view!!.showMessage(presenter.errorGeneralMessage + ", " + kajianResultModel.message)
                                }
                            },
                            Consumer {
                                presenter.view!!.showMessage(presenter.errorGeneralMessage)
                            }
                        )

                    // Added to the presenter's container, so unsubscribe disposes it along with
                    // the presenter's own calls.
                    presenter.compositeDisposable.add(disposable)
                    return true
                } catch (e: Exception) {
                    lastError = e
                    // cancel(true) makes AsyncTask call onCancelled instead of onPostExecute, so
                    // an exception here is reported from onCancelled with lastError set.
                    cancel(true)
                    return false
                }

            }

            override fun onPreExecute() {}

            /**
             * Runs on the main thread after a normal finish. With a true result it calls
             * KajianPreferenceUtils.deleteKajian. Once the presenter has been unsubscribed, it
             * does nothing.
             */
            override fun onPostExecute(output: Boolean) {
                if (presenter.view == null) return
                if (!output) {
                    if (lastError != null) {
                        when (lastError) {
                            is GooglePlayServicesAvailabilityIOException -> GooglePlayServicesUtils.showGooglePlayServicesAvailabilityErrorDialog(
                                presenter.view!!.getActivityFromFragment(),
                                (lastError as GooglePlayServicesAvailabilityIOException).connectionStatusCode
                            )
                            is UserRecoverableAuthIOException -> presenter.view!!.showAuthorizationView(lastError as UserRecoverableAuthIOException)
                            else -> presenter.view!!.showMessage(presenter.view!!.getContextFromView().getString(R.string.error_general))
                        }
                    }
                } else {
                    KajianPreferenceUtils.deleteKajian(presenter.view!!.getContextFromView())
                }
            }

            /**
             * Maps the stored error to a view action. A Play Services availability error shows the
             * platform dialog for its status code. A UserRecoverableAuthIOException goes to
             * showAuthorizationView so the user can authorize the account. Anything else shows the
             * general error. With no stored error the task was cancelled from outside, and
             * deleteKajian runs as in onPostExecute.
             */
            override fun onCancelled() {
                if (presenter.view == null) return
                if (lastError != null) {
                    when (lastError) {
                        is GooglePlayServicesAvailabilityIOException -> GooglePlayServicesUtils.showGooglePlayServicesAvailabilityErrorDialog(
                            presenter.view!!.getActivityFromFragment(),
                            (lastError as GooglePlayServicesAvailabilityIOException).connectionStatusCode
                        )
                        is UserRecoverableAuthIOException -> presenter.view!!.showAuthorizationView(lastError as UserRecoverableAuthIOException)
                        else -> presenter.view!!.showMessage(presenter.view!!.getContextFromView().getString(R.string.error_general))
                    }
                } else {
                    KajianPreferenceUtils.deleteKajian(presenter.view!!.getContextFromView())
                }
            }

        }

        /**
         * Removes an item's calendar event and then its backend record. The same reminderId serves
         * as the calendar event id and as the backend key.
         */
        class DeleteReminderTask(
            googleAccountCredential: GoogleAccountCredential,
            kajianItem: KajianModel,
            position: Int,
            private val presenter: FavoritePresenter
        ) : AsyncTask<Void, Void, Boolean>() {

            private var position: Int = -1
            private var googleAccountCredential: GoogleAccountCredential
            private var service: Calendar?
            private var kajianItem: KajianModel?

            private var lastError: Exception? = null

            init {
                this.googleAccountCredential = googleAccountCredential
                this.position = position
                // Built the same way as in AddReminderTask, and likewise needs a bound view for
                // the app name.
                service = Calendar.Builder(
                    AndroidHttp.newCompatibleTransport(),
                    JacksonFactory.getDefaultInstance(),
                    googleAccountCredential
                ).setRootUrl(AppConstant.URL.CALENDAR_ROOT_URL).setApplicationName(presenter.view!!.getContextFromView().getString(R.string.app_name)).build()
                this.kajianItem = kajianItem
            }

            override fun doInBackground(vararg params: Void): Boolean {
                try {
                    // The calendar event is deleted first. If this throws, the backend call below
                    // is never made, and the error is shown through onCancelled.
                    service!!.events().delete("primary", kajianItem!!.reminderId).execute()

                    // Same session read as in AddReminderTask; a detached view makes the !! throw
                    // into the catch below.
                    val token = SessionUtils.getLoggedUser(presenter.view?.getContextFromView()!!)?.token!!

                    val disposable = presenter.repository.deleteReminder(kajianItem!!.reminderId!!, token)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(
                            Consumer { baseModel ->
                                if (baseModel.statusCode == AppConstant.StatusCode.SUCCESS_CREATE) {
                                    presenter.view!!.showMessage(presenter.view!!.getContextFromView().getString(R.string.message_success_remove_reminder))
                                    // The item passed in is changed in place on the main thread,
                                    // then handed back for the same position without a refetch.
                                    kajianItem!!.reminderId = null
                                    kajianItem!!.isReminderActive = 0
                                    presenter.view!!.updateKajianData(kajianItem!!, position)
                                } else {
                                    presenter.view!!.showMessage(presenter.errorGeneralMessage + ", " + baseModel.message)
                                }
                            },
                            Consumer {
                                presenter.view!!.showMessage(presenter.errorGeneralMessage)
                            }
                        )

                    // Tracked with the presenter's other subscriptions, so unsubscribe disposes it
                    // too.
                    presenter.compositeDisposable.add(disposable)
                    return true
                } catch (e: Exception) {
                    lastError = e
                    // As in AddReminderTask, this routes the failure to onCancelled rather than
                    // onPostExecute.
                    cancel(true)
                    return false
                }

            }

            override fun onPreExecute() {}

            /**
             * Same handling as AddReminderTask.onPostExecute: a true result ends in deleteKajian,
             * and with no bound view nothing happens.
             */
            override fun onPostExecute(output: Boolean) {
                if (presenter.view == null) return
                if (!output) {
                    if (lastError != null) {
                        when (lastError) {
                            is GooglePlayServicesAvailabilityIOException -> GooglePlayServicesUtils.showGooglePlayServicesAvailabilityErrorDialog(
                                presenter.view!!.getActivityFromFragment(),
                                (lastError as GooglePlayServicesAvailabilityIOException).connectionStatusCode
                            )
                            is UserRecoverableAuthIOException -> presenter.view!!.showAuthorizationView(lastError as UserRecoverableAuthIOException)
                            else -> presenter.view!!.showMessage(presenter.view!!.getContextFromView().getString(R.string.error_general))
                        }
                    }
                } else {
                    KajianPreferenceUtils.deleteKajian(presenter.view!!.getContextFromView())
                }
            }

            /**
             * Error routing matches AddReminderTask.onCancelled. It is reached for any exception
             * above because of cancel(true), and it runs deleteKajian when no error was stored.
             */
            override fun onCancelled() {
                if (presenter.view == null) return
                if (lastError != null) {
                    when (lastError) {
                        is GooglePlayServicesAvailabilityIOException -> GooglePlayServicesUtils.showGooglePlayServicesAvailabilityErrorDialog(
                            presenter.view!!.getActivityFromFragment(),
                            (lastError as GooglePlayServicesAvailabilityIOException).connectionStatusCode
                        )
                        is UserRecoverableAuthIOException -> presenter.view!!.showAuthorizationView(lastError as UserRecoverableAuthIOException)
                        else -> presenter.view!!.showMessage(presenter.view!!.getContextFromView().getString(R.string.error_general))
                    }
                } else {
                    KajianPreferenceUtils.deleteKajian(presenter.view!!.getContextFromView())
                }
            }

        }
    }

}
