// Stand-in for Google Play services' OAuth token service (com.google.android.gms.auth.GoogleAuthUtil),
// as google-api-client-android's GoogleAccountCredential calls it. Google's sign-in service can't be
// reached here: a Google account of the device's AccountManager gets the token
// "stand-in-token:<account name>"; any other name is refused.
package com.google.android.gms.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

import java.io.IOException;

public class GoogleAuthUtil {

    public static final String GOOGLE_ACCOUNT_TYPE = "com.google";

    public static String getToken(Context context, String accountName, String scope)
            throws IOException, GoogleAuthException {
        for (Account account : AccountManager.get(context).getAccountsByType(GOOGLE_ACCOUNT_TYPE)) {
            if (account.name.equals(accountName)) {
                return "stand-in-token:" + accountName;
            }
        }
        throw new GoogleAuthException("No Google account " + accountName + " on this device");
    }

    /**
     * The stand-in's tokens never expire, so there is nothing to forget.
     */
    public static void invalidateToken(Context context, String token) {
    }
}
