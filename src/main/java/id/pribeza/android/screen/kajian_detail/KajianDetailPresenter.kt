/*
 * Drives the kajian detail screen. It passes a KajianModel to the view, adds and removes it as a
 * favorite through PribeZaRepository, and adds or removes a Google Calendar reminder for it.
 * subscribe must run first, because it sets the view, repository, error text and
 * CompositeDisposable that every other method reads; unsubscribe clears the view and disposes the
 * pending streams. Calendar work goes through GooglePlayServicesUtils.startCalendarTask with one
 * of the two nested AsyncTask classes, which call the Calendar API on a background thread and then
 * report the outcome to the repository. Each server reply counts as a success only when its status
 * is AppConstant.StatusCode.SUCCESS_CREATE, and the result is shown through view.showMessage.
 */
package id.pribeza.android.screen.kajian_detail

import android.app.Activity
import android.os.AsyncTask

import com.google.api.client.extensions.android.http.AndroidHttp
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential
import com.google.api.client.googleapis.extensions.android.gms.auth.GooglePlayServicesAvailabilityIOException
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException
import com.google.api.client.json.jackson2.JacksonFactory
import com.google.api.client.util.DateTime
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
import io.reactivex.schedulers.Schedulers

import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone

import org.joda.time.format.DateTimeFormat
import org.json.JSONObject

/**
 * Keeps no data of its own beyond what subscribe sets. The KajianModel passed in is changed in
 * place when a favorite or reminder id comes back, so the caller's object sees the new value.
 */
class KajianDetailPresenter : KajianDetailContract.Presenter {

    private lateinit var repository: PribeZaRepository

    /**
     * Null before subscribe and after unsubscribe. The methods dereference it with !!, so calls
     * outside that window throw. The tasks' onPostExecute and onCancelled return early when it is
     * null.
     */
    private var view: KajianDetailContract.View? = null

    /**
     * Cached in subscribe and reused for every failed or non-success reply, including the replies
     * handled by the nested tasks.
     */
    private lateinit var errorGeneralMessage: String

    /**
     * Created again on each subscribe, because a CompositeDisposable that has been disposed also
     * disposes anything added to it later. The nested tasks add their streams here too.
     */
    private lateinit var compositeDisposable: CompositeDisposable

    /**
     * Must be called before any other method. It caches the error text and the repository. After
     * unsubscribe, view is null, and the requests still pending are disposed so that no late
     * stream callback reaches it.
     */
    override fun subscribe(view: KajianDetailContract.View) {
        this.view = view
        errorGeneralMessage = this.view!!.getContextFromView().getString(R.string.error_general)

        repository = PribeZaRepository.getInstance()
        compositeDisposable = CompositeDisposable()
    }

    override fun unsubscribe() {
        view = null
        compositeDisposable.dispose()
    }

    override fun loadKajianDetail(kajianItem: KajianModel) {
        // Shows the model as given, with no network call.
        view!!.showKajianDetailData(kajianItem)
    }

    override fun saveFavorite(kajianItem: KajianModel) {
        // Both lookups need a logged-in user; if there is none, !! throws before any request is
        // made.
        val userId = (SessionUtils.getLoggedUser(view!!.getContextFromView()))!!.userId
        val userToken = (SessionUtils.getLoggedUser(view!!.getContextFromView()))!!.token

        // Builds the request body. For example, user 7 and kajian 12 give id_user = 7 and data =
        // [{"id_kajian": 12}]; data is a list even when it holds one item.
        val map = HashMap<String, Any>()
        val jsonObject = JSONObject()
        val listData = ArrayList<JSONObject>()

        map["id_user"] = userId
        jsonObject.put("id_kajian", kajianItem.id)
        listData.add(jsonObject)
        map["data"] = listData

        // The request runs on the io scheduler, and the reply is delivered on the main thread,
        // where the view may be touched.
        val disposable = repository.postFavorite(map, userToken)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ model ->
                    if (model.statusCode == AppConstant.StatusCode.SUCCESS_CREATE) {
                        // The first result's favoriteId is written into the same KajianModel, so
                        // the screen that holds this model sees the new id.
                        kajianItem.favoriteId = model.results[0].favoriteId
                        view!!.showMessage(view!!.getContextFromView().getString(R.string.message_success_add_favorite))
                    } else {
                        view!!.showMessage(errorGeneralMessage)
                    }
                }, {
                    // Network or parse errors end here with the same general message as a
                    // non-success status.
                    view!!.showMessage(errorGeneralMessage)
                })
        // Registered so that unsubscribe can dispose it before the reply arrives.
        compositeDisposable.add(disposable)
    }

    /**
     * Removes by favorite id only. The KajianModel is not touched here, so its favoriteId stays
     * set after a success.
     */
    override fun deleteFavorite(favoriteId: String) {
        val userToken = (SessionUtils.getLoggedUser(view!!.getContextFromView()))!!.token

        val disposable = repository.deleteFavorite(favoriteId, userToken)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ model ->
                    if (model.statusCode == AppConstant.StatusCode.SUCCESS_CREATE) {
                        view!!.showMessage(view!!.getContextFromView().getString(R.string.message_success_remove_favorite))
                    } else {
                        view!!.showMessage(errorGeneralMessage)
                    }
                }, {
                    view!!.showMessage(errorGeneralMessage)
                })
        compositeDisposable.add(disposable)
    }

    override fun saveReminder(googleAccountCredential: GoogleAccountCredential, kajianItem: KajianModel) {
        // The view must be an Activity, or the cast throws. The view's chooseAccount and
        // showMessage are passed as callbacks, and the lambda builds an AddReminderTask bound to
        // this presenter.
        GooglePlayServicesUtils.startCalendarTask(view!! as Activity, googleAccountCredential, view!!::chooseAccount, view!!::showMessage) {
            AddReminderTask(googleAccountCredential, kajianItem, this)
        }
    }

    override fun deleteReminder(googleAccountCredential: GoogleAccountCredential, kajianItem: KajianModel) {
        // Without a reminder id there is nothing to delete, so only a message is shown.
        if (kajianItem.reminderId != null) {
            GooglePlayServicesUtils.startCalendarTask(view!! as Activity, googleAccountCredential, view!!::chooseAccount, view!!::showMessage) {
                DeleteReminderTask(googleAccountCredential, kajianItem, this)
            }
        } else {
            view!!.showMessage("kajian null")
        }
    }

    /**
     * Both task classes are nested in the companion, so they hold no implicit presenter reference
     * and receive the presenter as a constructor argument instead.
     */
    companion object {
        /**
         * Creates a Google Calendar event for the kajian with popup and email reminders, then
         * records the new event id on the server through the presenter's repository.
         */
        class AddReminderTask internal constructor(private var googleAccountCredential: GoogleAccountCredential, kajianItem: KajianModel, private val presenter: KajianDetailPresenter) : AsyncTask<Void, Void, Boolean>() {
            private var service: com.google.api.services.calendar.Calendar? = null
            /**
             * Set when doInBackground fails. onPostExecute and onCancelled read it to choose
             * between a Play Services dialog, the authorization view and a general message.
             */
            private var lastError: Exception? = null

            private var kajianItem: KajianModel? = null

            init {
                // Builds the Calendar client with the given credential, the AppConstant root URL
                // and the app name. This runs on the thread that constructs the task, so
                // presenter.view must already be set there.
                val transport = AndroidHttp.newCompatibleTransport()
                val jsonFactory = JacksonFactory.getDefaultInstance()
                service = com.google.api.services.calendar.Calendar.Builder(
                        transport, jsonFactory, googleAccountCredential)
                        .setRootUrl(AppConstant.URL.CALENDAR_ROOT_URL).setApplicationName(presenter.view!!.getContextFromView().getString(R.string.app_name))
                        .build()
                this.kajianItem = kajianItem
            }

            /**
             * Background task to call Google Calendar API.
             * @param params no parameters needed for this task.
             */
            override fun doInBackground(vararg params: Void): Boolean {
                try {
                    // The kajian's name becomes the event title.
                    val event = Event()
                            .setSummary(kajianItem!!.name)

                    // Parse the kajian's date and time text into an event time in Asia/Jakarta
                    val s = kajianItem!!.date + ", " + kajianItem!!.time
                    // The month is the full English name, as DateUtils reads it, e.g. a date
                    // text + ", " + "19:30".
                    val fmt = DateTimeFormat.forPattern("dd MMMM yyyy, HH:mm").withLocale(Locale.ENGLISH)
                    val kajianDateTime = fmt.parseDateTime(s)

                    // The parsed value is printed as numeric text and read back by
                    // SimpleDateFormat as a time in Asia/Jakarta, whatever the device's zone; the
                    // "in" locale does not matter because this pattern has no names.
                    val fmt2 = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss")
                    val formatter = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale("in"))
                    formatter.timeZone = TimeZone.getTimeZone("Asia/Jakarta")
                    // Joda parses in the device's default zone, and fmt2 prints in that same zone,
                    // so the wall-clock fields survive. A 19:30 kajian therefore becomes 19:30 in
                    // Asia/Jakarta (UTC+7), which is 12:30 UTC, whatever zone the device uses.
                    val date = formatter.parse(fmt2.print(kajianDateTime))

                    // The Asia/Jakarta zone also sets the offset the time is written with.
                    val dateTime = DateTime(date, TimeZone.getTimeZone("Asia/Jakarta"))

                    // Start and end are the same instant, so the event has no length.
                    val start = EventDateTime()
                            .setDateTime(dateTime)
                    event.start = start

                    val end = EventDateTime()
                            .setDateTime(dateTime)
                    event.end = end

                    val reminderOverrides = ArrayList<EventReminder>()
                    // Both reminders fire 360 minutes, or six hours, before the start; a kajian at
                    // 19:30 gets them at 13:30.
                    reminderOverrides.add(EventReminder().setMethod("popup").setMinutes(360))
                    reminderOverrides.add(EventReminder().setMethod("email").setMinutes(360))
                    // With setUseDefault(false), only these two overrides apply, not the
                    // calendar's default reminders.
                    event.reminders = Event.Reminders()
                            .setUseDefault(false)
                            .setOverrides(reminderOverrides)

                    // A blocking insert into the user's primary calendar. Any exception, such as
                    // an authorization or Play Services error, jumps to the catch below.
                    val insCalendarEvent = service!!.events().insert("primary", event).execute()

                    // Needs a logged-in user, as in saveFavorite. A missing user throws here and
                    // is handled like a Calendar failure, even though the event has already been
                    // inserted.
                    val userId = (SessionUtils.getLoggedUser(presenter.view!!.getContextFromView()))!!.userId
                    val userToken = (SessionUtils.getLoggedUser(presenter.view!!.getContextFromView()))!!.token

                    val map = HashMap<String, Any>()
                    val jsonObject = JSONObject()
                    val listData = ArrayList<JSONObject>()

                    map["id_user"] = userId
                    jsonObject.put("id_kajian", kajianItem!!.id)
                    // The id that the insert returned is stored on the server next to the kajian
                    // id, in the same list shape as the favorite request.
                    jsonObject.put("calendar_event_id", insCalendarEvent.id)
                    listData.add(jsonObject)
                    map["data"] = listData

                    // Subscribed from the background thread; observeOn still delivers the reply on
                    // the main thread. Adding it to the presenter's CompositeDisposable lets
                    // unsubscribe drop it.
                    val disposable = presenter.repository.postReminder(map, userToken)
                            .subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe({ model ->
                                if (model.statusCode == AppConstant.StatusCode.SUCCESS_CREATE) {
                                    // Kept, so the reminder can be turned off in the same visit.
                                    kajianItem!!.reminderId = model.results[0].reminderId
                                    presenter.view!!.showMessage(presenter.view!!.getContextFromView().getString(R.string.message_success_add_reminder))
                                } else {
                                    presenter.view!!.showMessage(presenter.errorGeneralMessage)
                                }
                            }, {
                                presenter.view!!.showMessage(presenter.errorGeneralMessage)
                            })
                    presenter.compositeDisposable.add(disposable)
                    // True means the event was created and the server call was started, not that
                    // the server accepted it. That answer only arrives in the callback above.
                    return true
                } catch (e: Exception) {
                    lastError = e
                    // cancel(true) makes AsyncTask call onCancelled instead of onPostExecute, so a
                    // failure is reported there.
                    cancel(true)
                    return false
                }
            }

            override fun onPreExecute() {}

            override fun onPostExecute(output: Boolean?) {
                // Returns quietly if the screen unsubscribed while the task was running.
                if (presenter.view == null) return
                if (!output!!) {
                    if (lastError != null) {
                        if (lastError is GooglePlayServicesAvailabilityIOException) {
                            // The connection status code from Play Services selects the dialog
                            // that is shown.
                            GooglePlayServicesUtils.showGooglePlayServicesAvailabilityErrorDialog(
                                    presenter.view!! as Activity,
                                    (lastError as GooglePlayServicesAvailabilityIOException)
                                            .connectionStatusCode)
                        } else if (lastError is UserRecoverableAuthIOException) {
                            // Lets the user grant Calendar access using the data carried by the
                            // exception.
                            presenter.view!!.showAuthorizationView(lastError as UserRecoverableAuthIOException)
                        } else {
                            presenter.view!!.showMessage(presenter.view!!.getContextFromView().getString(R.string.error_general))
                        }
                    }
                } else {
                    // On success, calls KajianPreferenceUtils.deleteKajian with the view's
                    // context.
                    KajianPreferenceUtils.deleteKajian(presenter.view!!.getContextFromView())
                }
            }

            /**
             * Runs after cancel(true) from doInBackground. With lastError set, it shows the same
             * responses as onPostExecute. With no error, as when the task is cancelled from
             * outside, it takes the success step and calls deleteKajian.
             */
            override fun onCancelled() {
                if (presenter.view == null) return
                if (lastError != null) {
                    if (lastError is GooglePlayServicesAvailabilityIOException) {
                        GooglePlayServicesUtils.showGooglePlayServicesAvailabilityErrorDialog(
                                presenter.view!! as Activity,
                                (lastError as GooglePlayServicesAvailabilityIOException)
                                        .connectionStatusCode)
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
         * Mirrors AddReminderTask but deletes. It removes the Calendar event first and then the
         * server's reminder record, using kajianItem.reminderId as the key for both.
         */
        class DeleteReminderTask internal constructor(private var googleAccountCredential: GoogleAccountCredential, kajianItem: KajianModel, private val presenter: KajianDetailPresenter) : AsyncTask<Void, Void, Boolean>() {
            private var service: com.google.api.services.calendar.Calendar? = null
            private var lastError: Exception? = null

            private var kajianItem: KajianModel? = null

            init {
                val transport = AndroidHttp.newCompatibleTransport()
                val jsonFactory = JacksonFactory.getDefaultInstance()
                service = com.google.api.services.calendar.Calendar.Builder(
                        transport, jsonFactory, googleAccountCredential)
                        .setRootUrl(AppConstant.URL.CALENDAR_ROOT_URL).setApplicationName(presenter.view!!.getContextFromView().getString(R.string.app_name))
                        .build()
                this.kajianItem = kajianItem
            }

            /**
             * Background task to call Google Calendar API.
             * @param params no parameters needed for this task.
             */
            override fun doInBackground(vararg params: Void): Boolean {
                try {
                    // reminderId is used as the Calendar event id. The presenter checks that it is
                    // not null before it builds this task.
                    service!!.events().delete("primary", kajianItem!!.reminderId).execute()

                    val userToken = (SessionUtils.getLoggedUser(presenter.view!!.getContextFromView()))!!.token

                    // The server record is deleted only after the Calendar delete has returned,
                    // because a Calendar failure throws before this line is reached.
                    val disposable = presenter.repository.deleteReminder(kajianItem!!.reminderId!!, userToken)
                            .subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe({ model ->
                                if (model.statusCode == AppConstant.StatusCode.SUCCESS_CREATE) {
                                    presenter.view!!.showMessage(presenter.view!!.getContextFromView().getString(R.string.message_success_remove_reminder))

                                    // Clearing the id and the active flag on the shared model
                                    // means a second delete during the same visit takes the
                                    // presenter's null branch.
                                    kajianItem!!.reminderId = null
                                    kajianItem!!.isReminderActive = 0
                                } else {
                                    presenter.view!!.showMessage(presenter.errorGeneralMessage)
                                }
                            }, {
                                presenter.view!!.showMessage(presenter.errorGeneralMessage)
                            })

                    presenter.compositeDisposable.add(disposable)
                    // True only means the Calendar event is gone and the server call has started;
                    // the server's answer arrives in the callback above.
                    return true
                } catch (e: Exception) {
                    lastError = e
                    // Routes the failure to onCancelled, as in AddReminderTask.
                    cancel(true)
                    return false
                }
            }

            override fun onPreExecute() {}

            override fun onPostExecute(output: Boolean?) {
                // Returns quietly if the screen has already unsubscribed.
                if (presenter.view == null) return
                if (!output!!) {
                    if (lastError != null) {
                        if (lastError is GooglePlayServicesAvailabilityIOException) {
                            GooglePlayServicesUtils.showGooglePlayServicesAvailabilityErrorDialog(
                                    presenter.view!! as Activity,
                                    (lastError as GooglePlayServicesAvailabilityIOException)
                                            .connectionStatusCode)
                        } else if (lastError is UserRecoverableAuthIOException) {
                            presenter.view!!.showAuthorizationView(lastError as UserRecoverableAuthIOException)
                        } else {
                            presenter.view!!.showMessage(presenter.view!!.getContextFromView().getString(R.string.error_general))
                        }
                    }
                } else {
                    // On success, calls KajianPreferenceUtils.deleteKajian with the view's
                    // context, as the add task does.
                    KajianPreferenceUtils.deleteKajian(presenter.view!!.getContextFromView())
                }
            }

            override fun onCancelled() {
                // Follows the same order as AddReminderTask.onCancelled: return if there is no
                // view, show the reply that matches lastError, or call deleteKajian when there is
                // no error.
                if (presenter.view == null) return
                if (lastError != null) {
                    if (lastError is GooglePlayServicesAvailabilityIOException) {
                        GooglePlayServicesUtils.showGooglePlayServicesAvailabilityErrorDialog(
                                presenter.view!! as Activity,
                                (lastError as GooglePlayServicesAvailabilityIOException)
                                        .connectionStatusCode)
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
