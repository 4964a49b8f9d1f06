/*
 * Singleton that closes the web view activity by its request code and relays the close to native
 * code. The main activity and the web view activity class each come from a setter, and
 * closeWebView needs the main activity set first.
 */
package com.privotec.mobile.acs.services;

import android.app.Activity;

import com.google.inject.Singleton;

@Singleton
public class WebViewService {
    // the request code the web view activity is started for
    private static final int WEBVIEW_REQUEST_CODE = 1;

    private Activity mMainActivity;
    private Class<?> mWebViewActivityClass;

    public void setMainActivity(Activity activity) {
        mMainActivity = activity;
    }

    public void setWebViewActivityClass(Class<?> webViewActivityClass) {
        mWebViewActivityClass = webViewActivityClass;
    }

    public void closeWebView() {
        // finishActivity only closes an activity that this one started for a result with the same
        // request code.
        mMainActivity.finishActivity(WEBVIEW_REQUEST_CODE);
    }

    public void onWebViewClosed() {
        nativeOnWebViewClosed();
    }

    private native void nativeOnWebViewClosed();
}
