// Stand-in for Google Play services' location result (com.google.android.gms.location.LocationResult):
// the fixes handed to a LocationCallback, newest last.
package com.google.android.gms.location;

import android.location.Location;

import java.util.List;

public class LocationResult {

    private final List<Location> locations;

    LocationResult(List<Location> locations) {
        this.locations = locations;
    }

    public Location getLastLocation() {
        return locations.get(locations.size() - 1);
    }
}
