/*
 * Obtains one device location before opening the main screen. onCreate builds the fused-location
 * client, a location request and a settings request wrapping it. onResume then calls
 * getLastLocation, which asks for location permissions through EasyPermissions if any is missing,
 * and otherwise checks the device location settings and starts updates. The first non-null fix is
 * saved through LocationPreferenceUtils and MainActivity is launched. If the settings cannot be
 * resolved, a fixed coordinate pair is saved instead; permission denials and a cancelled settings
 * dialog show a button that retries the flow. The shared flag isRequestingLocationUpdates is set
 * in onCreate and cleared on a fix, a failure, a cancel, or once updates are removed in onPause.
 */
package id.pribeza.android.screen.splash

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.content.IntentSender
import android.graphics.PorterDuff
import android.graphics.drawable.Drawable
import android.location.Location
import android.os.Build
import android.os.Bundle
import android.os.Looper
import android.support.v4.content.ContextCompat
import android.support.v4.graphics.drawable.DrawableCompat
import android.support.v7.app.AppCompatActivity
import android.util.Log
import android.view.View
import android.widget.Toast

import com.crashlytics.android.Crashlytics
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.common.api.ResolvableApiException
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.LocationSettingsRequest
import com.google.android.gms.location.LocationSettingsStatusCodes
import com.google.android.gms.location.SettingsClient

import id.pribeza.android.R
import id.pribeza.android.screen.main.MainActivity
import id.pribeza.android.util.AppConstant
import id.pribeza.android.util.LocationPreferenceUtils
import id.pribeza.android.util.ViewUtils

import io.fabric.sdk.android.Fabric

import kotlinx.android.synthetic.main.activity_splash.*

import pub.devrel.easypermissions.AfterPermissionGranted
import pub.devrel.easypermissions.AppSettingsDialog
import pub.devrel.easypermissions.EasyPermissions

/**
 * Implements PermissionCallbacks so EasyPermissions can deliver grant and deny results to
 * onPermissionsGranted and onPermissionsDenied.
 */
class SplashActivity : AppCompatActivity(), EasyPermissions.PermissionCallbacks {
    companion object {
        /**
         * Updates are asked for every 1000 ms but may arrive as often as every 500 ms.
         */
        private const val FASTEST_UPDATE_INTERVAL_IN_MILLISECONDS: Long = 500
        private const val UPDATE_INTERVAL_IN_MILLISECONDS: Long = 1000
        private const val REQUEST_CHECK_SETTINGS = AppConstant.RequestCode.REQUEST_CHECK_SETTINGS
        private const val REQUEST_CHECK_PERMISSION = AppConstant.RequestCode.REQUEST_PERMISSION_LOCATION
        /**
         * Matched in onActivityResult when the user returns from the app settings screen, at which
         * point permissions are checked again.
         */
        private const val REQUEST_APP_SETTINGS = 16061

        /**
         * checkPermissions is true only if both of these are held.
         */
        val permissionsNeeded = arrayOf(
                "android.permission.ACCESS_COARSE_LOCATION",
                "android.permission.ACCESS_FINE_LOCATION"
        )
    }

    /**
     * These lateinit fields are set in onCreate and must be ready before onResume starts the
     * location flow; reading one earlier throws UninitializedPropertyAccessException.
     */
    private lateinit var fusedLocationClient: FusedLocationProviderClient

    private lateinit var settingsClient: SettingsClient
    private lateinit var locationRequest: LocationRequest
    private lateinit var locationCallback: LocationCallback
    private lateinit var locationSettingsRequest: LocationSettingsRequest
    /**
     * Assigned only inside the location callback.
     */
    private lateinit var currentLocation: Location
    private var isRequestingLocationUpdates = false

    override fun onCreate(savedInstanceState: Bundle?) {
        Log.d("Pribeza", "here")
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)
        ViewUtils.setStatusBarColor(this, R.color.colorPrimary)

        Fabric.with(this, Crashlytics())
        // Set to true so the first onResume starts the location flow.
        isRequestingLocationUpdates = true

        setupProgressBar()
        setupFusedLocation()

        createLocationCallback()
        // createLocationRequest must run before buildLocationSettingsRequest, because the builder
        // reads locationRequest.
        createLocationRequest()
        buildLocationSettingsRequest()
        Log.d("Pribeza", "1")
    }

    override fun onResume() {
        super.onResume()
        // The spinner shows while updates wait for the first fix. onPause removed them and
        // cleared the flag, so they start again.
        if (isRequestingLocationUpdates || progressBarSplashLoading.visibility == View.VISIBLE) {
            getLastLocation()
        }
    }

    override fun onPause() {
        super.onPause()
        stopLocationUpdates()
    }

    public override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        Log.d("Pribeza", "1")
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            REQUEST_CHECK_SETTINGS -> {
                when (resultCode) {
                    // The user accepted the settings change, so the flow is run again: permissions
                    // are rechecked and settings are verified before updates start.
                    Activity.RESULT_OK -> getLastLocation()
                    Activity.RESULT_CANCELED -> {
                        // Clearing the flag stops onResume from retrying on its own; from here
                        // only the button restarts the flow.
                        isRequestingLocationUpdates = false
                        buttonSplashOpenSettings.visibility = View.VISIBLE
                        buttonSplashOpenSettings.setOnClickListener { getLastLocation() }
                    }
                }
            }
            REQUEST_APP_SETTINGS -> {
                // If permissions are still missing, nothing happens and the button stays visible.
                if (checkPermissions()) {
                    buttonSplashOpenSettings.visibility = View.GONE
                    getLastLocation()
                }
            }
        }

    }

    /**
     * EasyPermissions calls this method again once every permission asked for under this request
     * code is granted, so the flow continues after the system dialog.
     */
    @AfterPermissionGranted(REQUEST_CHECK_PERMISSION)
    private fun getLastLocation() {
        if (checkPermissions()) {
            buttonSplashOpenSettings.visibility = View.GONE
            startLocationUpdates()
        } else {
            requestPermissions()
        }
    }

    override fun onRequestPermissionsResult(
            requestCode: Int,
            permissions: Array<String>,
            grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Hands the result to EasyPermissions, which dispatches it to the callbacks below and to
        // the annotated getLastLocation.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this)
    }

    override fun onPermissionsDenied(requestCode: Int, perms: MutableList<String>) {
        // After a permanent denial the system prompt no longer appears, so the dialog sends the
        // user to the app's settings instead.
        if (EasyPermissions.somePermissionPermanentlyDenied(this, perms)) {
            AppSettingsDialog.Builder(this)
                    .setTitle(R.string.error_permission_required)
                    .setRationale(R.string.error_permission_rationale_required)
                    .build().show()
        } else {
            // On an ordinary denial the permissions are asked for again straight away.
            if (requestCode == REQUEST_CHECK_PERMISSION) {
                requestPermissions()
            }
        }
        // In both cases a retry button is left on screen.
        buttonSplashOpenSettings.visibility = View.VISIBLE
        buttonSplashOpenSettings.setOnClickListener { requestPermissions() }
    }

    /**
     * Only hides the button; the flow continues through the annotated getLastLocation.
     */
    override fun onPermissionsGranted(requestCode: Int, perms: MutableList<String>) {
        buttonSplashOpenSettings.visibility = View.GONE
    }

    private fun buildLocationSettingsRequest() {
        val builder = LocationSettingsRequest.Builder()
        builder.addLocationRequest(locationRequest)
        locationSettingsRequest = builder.build()
    }

    private fun checkPermissions() =
            EasyPermissions.hasPermissions(this, *permissionsNeeded)

    private fun createLocationRequest() {
        locationRequest = LocationRequest()
        locationRequest.interval = UPDATE_INTERVAL_IN_MILLISECONDS
        locationRequest.fastestInterval = FASTEST_UPDATE_INTERVAL_IN_MILLISECONDS
        // Balanced power accuracy.
        locationRequest.priority = LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY
    }

    private fun createLocationCallback() {
        locationCallback = object : LocationCallback() {
            override fun onLocationResult(locationResult: LocationResult?) {
                // A null result is ignored, so the spinner keeps waiting for the next delivery.
                locationResult?.let {
                    isRequestingLocationUpdates = false
                    currentLocation = locationResult.lastLocation
                    // Coordinates are stored as strings.
                    LocationPreferenceUtils.saveLocation(
                            this@SplashActivity, currentLocation.latitude.toString(),
                            currentLocation.longitude.toString()
                    )
                    showMainView()
                }
            }
        }
    }

    /**
     * Used when the location settings cannot be changed or the resolution dialog cannot be
     * launched.
     */
    private fun onCannotGetLocation() {
        isRequestingLocationUpdates = false
        Toast.makeText(this, getString(R.string.error_location), Toast.LENGTH_SHORT).show()
        // Fall back to a default location
        LocationPreferenceUtils.saveLocation(this, "-6.914744", "107.609810")
        showMainView()
    }

    private fun requestPermissions() =
            EasyPermissions.requestPermissions(this, getString(R.string.error_location_permission),
                    REQUEST_CHECK_PERMISSION, *permissionsNeeded)

    private fun setupFusedLocation() {
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(this)
        settingsClient = LocationServices.getSettingsClient(this)
    }

    private fun setupProgressBar() {
        // Below API 21 the spinner is tinted white through a wrapped DrawableCompat; from 21 on, a
        // SRC_IN colour filter is applied directly.
        if (Build.VERSION.SDK_INT < 21) {
            val drawable: Drawable = DrawableCompat.wrap(
                    progressBarSplashLoading.indeterminateDrawable
            )
            DrawableCompat.setTint(drawable, ContextCompat.getColor(this, R.color.white))
            progressBarSplashLoading.indeterminateDrawable = DrawableCompat.unwrap(drawable)
        } else {
            progressBarSplashLoading.indeterminateDrawable.setColorFilter(
                    ContextCompat.getColor(this, R.color.white),
                    PorterDuff.Mode.SRC_IN
            )
        }
    }

    private fun showMainView() {
        startActivity(Intent(this, MainActivity::class.java))
        finish()
        // Removing the updates keeps further fixes from reaching the callback after the screen has
        // been replaced.
        stopLocationUpdates()
    }

    /**
     * Lint is suppressed because the only caller, getLastLocation, checks the permissions before
     * calling this.
     */
    @SuppressLint("MissingPermission")
    private fun startLocationUpdates() {
        settingsClient
                .checkLocationSettings(locationSettingsRequest)
                .addOnSuccessListener {
                    // The spinner appears only once the settings check has passed; updates are
                    // delivered on the calling thread's looper.
                    progressBarSplashLoading.visibility = View.VISIBLE
                    fusedLocationClient.requestLocationUpdates(
                            locationRequest,
                            locationCallback,
                            Looper.myLooper()
                    )
                }
                .addOnFailureListener { exception ->
                    val statusCode = (exception as ApiException).statusCode
                    when (statusCode) {
                        // Shows the system dialog for changing the settings; its answer comes back
                        // in onActivityResult under REQUEST_CHECK_SETTINGS.
                        CommonStatusCodes.RESOLUTION_REQUIRED -> {
                            try {
                                val rae = exception as ResolvableApiException
                                rae.startResolutionForResult(this, REQUEST_CHECK_SETTINGS)
                            } catch (sie: IntentSender.SendIntentException) {
                                isRequestingLocationUpdates = false
                                onCannotGetLocation()
                            }
                        }
                        // The settings cannot be changed from here, so the flow falls back to the
                        // fixed location. Any other status code leads to no action.
                        LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE -> {
                            isRequestingLocationUpdates = false
                            onCannotGetLocation()
                        }
                    }
                }
    }

    private fun stopLocationUpdates() {
        fusedLocationClient.removeLocationUpdates(locationCallback)
                .addOnCompleteListener(this) { isRequestingLocationUpdates = false }
    }
}
