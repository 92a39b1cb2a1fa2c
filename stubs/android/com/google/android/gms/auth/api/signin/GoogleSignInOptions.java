// Stand-in for Google sign-in's options (com.google.android.gms.auth.api.signin.GoogleSignInOptions):
// what the sign-in asks the account chooser for.
package com.google.android.gms.auth.api.signin;

/**
 * DEFAULT_SIGN_IN here asks for neither profile nor email, while Google's default asks for the
 * user's ID and basic profile, and only these three settings are kept.
 */
public class GoogleSignInOptions {

    public static final GoogleSignInOptions DEFAULT_SIGN_IN = new GoogleSignInOptions(false, false, null);

    final boolean requestProfile;
    final boolean requestEmail;
    final String serverClientId;

    private GoogleSignInOptions(boolean requestProfile, boolean requestEmail, String serverClientId) {
        this.requestProfile = requestProfile;
        this.requestEmail = requestEmail;
        this.serverClientId = serverClientId;
    }

    public static final class Builder {
        private boolean requestProfile;
        private boolean requestEmail;
        private String serverClientId;

        public Builder(GoogleSignInOptions options) {
            requestProfile = options.requestProfile;
            requestEmail = options.requestEmail;
            serverClientId = options.serverClientId;
        }

        public Builder requestProfile() {
            requestProfile = true;
            return this;
        }

        public Builder requestEmail() {
            requestEmail = true;
            return this;
        }

        public Builder requestIdToken(String serverClientId) {
            this.serverClientId = serverClientId;
            return this;
        }

        public GoogleSignInOptions build() {
            return new GoogleSignInOptions(requestProfile, requestEmail, serverClientId);
        }
    }
}
