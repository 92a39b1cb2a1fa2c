// Stand-in for Google Play services' location settings check (com.google.android.gms.location.SettingsClient),
// answered from the device's android.location.LocationManager: a gps or network provider that is
// switched on passes; providers that are all off need the user to switch one on; no provider at all
// cannot be helped.
package com.google.android.gms.location;

import android.content.Context;
import android.location.LocationManager;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.tasks.Task;

public class SettingsClient {

    private final LocationManager locationManager;

    SettingsClient(Context context) {
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    public Task<Void> checkLocationSettings(LocationSettingsRequest request) {
        boolean hasProvider = false;
        for (String provider : FusedLocationProviderClient.PROVIDERS) {
            if (locationManager.getAllProviders().contains(provider)) {
                hasProvider = true;
                if (locationManager.isProviderEnabled(provider)) {
                    return Task.forResult(null);
                }
            }
        }
        if (hasProvider) {
            return Task.forException(new ResolvableApiException("location is switched off"));
        }
        return Task.forException(new ApiException(LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE,
                "the device has no location provider"));
    }
}
