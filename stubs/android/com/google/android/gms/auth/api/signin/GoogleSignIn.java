// Stand-in for Google sign-in (com.google.android.gms.auth.api.signin.GoogleSignIn). Google's sign-in
// service can't be reached here. The sign-in intent (action ACTION_SIGN_IN, with the EXTRA_REQUEST_*
// and EXTRA_SERVER_CLIENT_ID extras of the options) is answered like the account chooser would: a
// result Intent carrying the chosen account in EXTRA_ID_TOKEN, EXTRA_DISPLAY_NAME and EXTRA_EMAIL.
// getSignedInAccountFromIntent turns that answer into the signed-in account, or, when no account came
// back, into a failed Task with an ApiException.
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.tasks.Task;

public class GoogleSignIn {

    public static final String ACTION_SIGN_IN = "com.google.android.gms.auth.api.signin.STAND_IN_SIGN_IN";
    public static final String EXTRA_REQUEST_PROFILE = "request-profile";
    public static final String EXTRA_REQUEST_EMAIL = "request-email";
    public static final String EXTRA_SERVER_CLIENT_ID = "server-client-id";
    public static final String EXTRA_ID_TOKEN = "id-token";
    public static final String EXTRA_DISPLAY_NAME = "display-name";
    public static final String EXTRA_EMAIL = "email";

    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        return new GoogleSignInClient(options);
    }

    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        if (data == null || !data.hasExtra(EXTRA_EMAIL)) {
            return Task.forException(new ApiException(CommonStatusCodes.CANCELED, "no account was chosen"));
        }
        return Task.forResult(new GoogleSignInAccount(data.getStringExtra(EXTRA_ID_TOKEN),
                data.getStringExtra(EXTRA_DISPLAY_NAME), data.getStringExtra(EXTRA_EMAIL)));
    }
}
