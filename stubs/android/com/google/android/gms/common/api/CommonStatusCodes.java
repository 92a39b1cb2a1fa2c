// Stand-in for Google Play services' status codes (com.google.android.gms.common.api.CommonStatusCodes).
package com.google.android.gms.common.api;

public class CommonStatusCodes {
    /** The call can succeed once the user has done something (for example switched location on). */
    public static final int RESOLUTION_REQUIRED = 6;
    /** The user cancelled the call (for example closed the account chooser). */
    public static final int CANCELED = 16;
}
