// Stand-in for Google Play services' failure that the user can resolve
// (com.google.android.gms.common.api.ResolvableApiException). The only resolution the stand-ins
// hand out is switching location on, so it opens the system location settings screen.
package com.google.android.gms.common.api;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;
import android.provider.Settings;

public class ResolvableApiException extends ApiException {

    public ResolvableApiException(String message) {
        super(CommonStatusCodes.RESOLUTION_REQUIRED, message);
    }

    /**
     * The answer comes back to the activity's onActivityResult under requestCode.
     */
    public void startResolutionForResult(Activity activity, int requestCode) throws IntentSender.SendIntentException {
        activity.startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), requestCode);
    }
}
