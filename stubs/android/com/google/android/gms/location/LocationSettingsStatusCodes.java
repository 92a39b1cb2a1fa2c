// Stand-in for Google Play services' location settings status codes
// (com.google.android.gms.location.LocationSettingsStatusCodes).
package com.google.android.gms.location;

import com.google.android.gms.common.api.CommonStatusCodes;

public class LocationSettingsStatusCodes extends CommonStatusCodes {
    /** Location cannot be switched on: the device has no location provider. */
    public static final int SETTINGS_CHANGE_UNAVAILABLE = 8502;
}
