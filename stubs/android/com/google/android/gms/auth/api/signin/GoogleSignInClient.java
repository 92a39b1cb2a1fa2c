// Stand-in for Google sign-in's client (com.google.android.gms.auth.api.signin.GoogleSignInClient).
// Google's sign-in service can't be reached here: the sign-in intent carries GoogleSignIn.ACTION_SIGN_IN
// and what the options ask for, and a run answers it as the account chooser would (see GoogleSignIn).
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

public class GoogleSignInClient {

    private final GoogleSignInOptions options;

    GoogleSignInClient(GoogleSignInOptions options) {
        this.options = options;
    }

    public Intent getSignInIntent() {
        return new Intent(GoogleSignIn.ACTION_SIGN_IN)
                .putExtra(GoogleSignIn.EXTRA_REQUEST_PROFILE, options.requestProfile)
                .putExtra(GoogleSignIn.EXTRA_REQUEST_EMAIL, options.requestEmail)
                .putExtra(GoogleSignIn.EXTRA_SERVER_CLIENT_ID, options.serverClientId);
    }
}
