// Stand-in for Google Play services' authorization failure (com.google.android.gms.auth.GoogleAuthException).
package com.google.android.gms.auth;

public class GoogleAuthException extends Exception {

    public GoogleAuthException(String message) {
        super(message);
    }
}
