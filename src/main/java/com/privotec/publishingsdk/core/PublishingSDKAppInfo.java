/*
 * Wraps the host activity, which the SDK's services use as their Android context and to read the
 * app version.
 */
package com.privotec.publishingsdk.core;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.util.Log;

public class PublishingSDKAppInfo {
    private static final String TAG = PublishingSDKAppInfo.class.getSimpleName();

    private Activity mActivity;

    public PublishingSDKAppInfo(Activity activity) {
        mActivity = activity;
    }

    public Activity getActivity() {
        return mActivity;
    }

    /**
     * The versionName of the app's package, or null when it has none.
     */
    public String getAppVer() {
        try {
            // Looks up the app's own package, so a missing name is not expected in practice; a
            // failure is logged and null is returned.
            return mActivity.getPackageManager().getPackageInfo(mActivity.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "package not found - " + e.getMessage());
            return null;
        }
    }
}
