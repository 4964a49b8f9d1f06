// Stand-in for Google Sign-In: the device is signed out unless a run or test signed an account in.
package com.google.android.gms.auth.api.signin;

import android.content.Context;
import android.content.Intent;

public class GoogleSignIn {
    public static final String ACTION_SIGN_IN = "com.google.android.gms.auth.api.signin.SIGN_IN";
    private static GoogleSignInAccount sAccount;

    /** Run/test hook: signs an account in on this device (null signs out). */
    public static void signInAccount(GoogleSignInAccount account) {
        sAccount = account;
    }

    /** Silent sign-in: the account already signed in, or null. */
    public static GoogleSignInAccount getLastSignedInAccount(Context context) {
        return sAccount;
    }

    /** The intent of the interactive sign-in screen. */
    public static Intent getSignInIntent(Context context) {
        return new Intent(ACTION_SIGN_IN);
    }

    /** The account the sign-in screen ended with, or null when it ended signed out. */
    public static GoogleSignInAccount getSignedInAccountFromIntent(Intent data) {
        // Gives the account, not the Task Google Sign-In returns.
        return data != null ? sAccount : null;
    }
}
