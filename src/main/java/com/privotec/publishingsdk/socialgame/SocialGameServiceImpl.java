package com.privotec.publishingsdk.socialgame;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.privotec.publishingsdk.core.AppLifeCycleDelegate;
import com.privotec.publishingsdk.core.PublishingSDKAppInfo;
import com.privotec.publishingsdk.core.ServiceManager;
import com.privotec.publishingsdk.services.SocialGameDelegate;
import com.privotec.publishingsdk.services.SocialGameService;

/**
 * Signs the player in: silently when an account is already signed in, else through the sign-in
 * screen, whose result comes back through onActivityResult.
 */
public class SocialGameServiceImpl extends AppLifeCycleDelegate implements SocialGameService {
    private static final String TAG = SocialGameServiceImpl.class.getSimpleName();
    /**
     * Request code of the sign-in screen; the activity sends its result back through
     * onActivityResult.
     */
    private static final int RC_SIGN_IN = 1661;

    private PublishingSDKAppInfo mAppInfo;
    private SocialGameDelegate mDelegate;
    private boolean mSignInInProgress;

    public SocialGameServiceImpl(PublishingSDKAppInfo appInfo, SocialGameDelegate delegate) {
        mAppInfo = appInfo;
        mDelegate = delegate;
    }

    @Override
    public void connect() {
        Activity activity = mAppInfo.getActivity();
        // An already signed-in account connects at once, with no screen.
        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(activity);
        if (account != null) {
            mDelegate.onConnected(account.getId());
        } else if (!mSignInInProgress) {
            // connect runs again when the sign-in screen stops the activity; one screen at a time.
            mSignInInProgress = true;
            activity.startActivityForResult(GoogleSignIn.getSignInIntent(activity), RC_SIGN_IN);
        }
    }

    /** Called by the activity for the request codes 1661-1663 only. */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cleared first so that any result, success or failure, lets the next connect open the
        // screen again.
        mSignInInProgress = false;
        GoogleSignInAccount account = GoogleSignIn.getSignedInAccountFromIntent(data);
        // A result other than RESULT_OK counts as a failure, even when an account came back.
        if (resultCode == Activity.RESULT_OK && account != null) {
            mDelegate.onConnected(account.getId());
        } else {
            ServiceManager.log(Log.DEBUG, TAG, "sign-in failed, result: " + resultCode);
            mDelegate.onConnectionFailed();
        }
    }
}
