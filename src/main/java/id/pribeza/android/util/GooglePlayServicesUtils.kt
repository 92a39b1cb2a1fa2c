package id.pribeza.android.util

import android.app.Activity
import android.content.Context
import android.net.ConnectivityManager
import android.os.AsyncTask

import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential

import id.pribeza.android.R

object GooglePlayServicesUtils {

    fun isGooglePlayServicesAvailable(context: Context): Boolean {
        val connectionStatusCode = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context)
        return connectionStatusCode == ConnectionResult.SUCCESS
    }

    /**
     * Shows the platform dialog only when the user can fix the problem (install, update or enable
     * Play services); otherwise nothing happens.
     */
    fun acquireGooglePlayServices(activity: Activity, context: Context) {
        val apiAvailability = GoogleApiAvailability.getInstance()
        val connectionStatusCode = apiAvailability.isGooglePlayServicesAvailable(context)
        if (apiAvailability.isUserResolvableError(connectionStatusCode)) {
            showGooglePlayServicesAvailabilityErrorDialog(activity, connectionStatusCode)
        }
    }

    fun isDeviceOnline(activity: Activity): Boolean {
        val connectivityManager = activity.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val networkInfo = connectivityManager.activeNetworkInfo
        return networkInfo != null && networkInfo.isConnected
    }

    /**
     * The dialog's result comes back to the activity with REQUEST_GOOGLE_PLAY_SERVICES.
     */
    fun showGooglePlayServicesAvailabilityErrorDialog(activity: Activity, connectionStatusCode: Int) {
        val dialog = GoogleApiAvailability.getInstance().getErrorDialog(
                activity,
                connectionStatusCode,
                AppConstant.RequestCode.REQUEST_GOOGLE_PLAY_SERVICES)
        dialog?.show()
    }

    /**
     * The reminder screens' order of checks: Play services, then a chosen account, then a
     * connection. The calendar task starts only when all three are there; otherwise the first
     * missing one is asked for, and the tap is repeated once the account is chosen.
     */
    fun startCalendarTask(activity: Activity, googleAccountCredential: GoogleAccountCredential, chooseAccount: () -> Unit,
                          showMessage: (String) -> Unit, task: () -> AsyncTask<Void, Void, Boolean>) {
        if (!isGooglePlayServicesAvailable(activity)) {
            acquireGooglePlayServices(activity, activity)
        } else if (googleAccountCredential.selectedAccountName == null) {
            chooseAccount()
        } else if (!isDeviceOnline(activity)) {
            showMessage(activity.getString(R.string.error_no_connection))
        } else {
            task().execute()
        }
    }
}
