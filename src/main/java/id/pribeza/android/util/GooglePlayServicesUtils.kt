package id.pribeza.android.util

import android.app.Activity
import android.content.Context
import android.net.ConnectivityManager

import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability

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
}
