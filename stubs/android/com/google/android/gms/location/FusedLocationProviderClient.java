// Stand-in for Google Play services' fused location (com.google.android.gms.location.FusedLocationProviderClient),
// fed by the device's android.location.LocationManager: a request gets the newest last known fix of the
// switched-on gps and network providers, then every update those providers report, until it is removed.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class FusedLocationProviderClient {

    static final String[] PROVIDERS = {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER};

    private final LocationManager locationManager;
    private final Map<LocationCallback, LocationListener> listeners = new HashMap<>();

    FusedLocationProviderClient(Context context) {
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    @SuppressWarnings("MissingPermission")
    public Task<Void> requestLocationUpdates(LocationRequest request, final LocationCallback callback, Looper looper) {
        // A callback asking again replaces its earlier request.
        removeLocationUpdates(callback);
        final LocationListener listener = location -> callback.onLocationResult(
                new LocationResult(Collections.singletonList(location)));
        listeners.put(callback, listener);

        Location lastKnown = null;
        for (String provider : PROVIDERS) {
            if (locationManager.getAllProviders().contains(provider) && locationManager.isProviderEnabled(provider)) {
                locationManager.requestLocationUpdates(provider, request.getInterval(), 0f, listener, looper);
                Location location = locationManager.getLastKnownLocation(provider);
                if (location != null && (lastKnown == null || location.getTime() > lastKnown.getTime())) {
                    lastKnown = location;
                }
            }
        }
        if (lastKnown != null) {
            final Location fix = lastKnown;
            // Delivered only while the request is still in place.
            new Handler(looper).post(() -> {
                if (listeners.get(callback) == listener) {
                    listener.onLocationChanged(fix);
                }
            });
        }
        return Task.forResult(null);
    }

    public Task<Void> removeLocationUpdates(LocationCallback callback) {
        LocationListener listener = listeners.remove(callback);
        if (listener != null) {
            locationManager.removeUpdates(listener);
        }
        return Task.forResult(null);
    }
}
