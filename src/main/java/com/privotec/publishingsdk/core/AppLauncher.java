/*
 * Launches another app from the given activity, or opens a link or store page when that app is not
 * installed.
 */
package com.privotec.publishingsdk.core;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

/**
 * Opens the installed app with the given package id, else the link, else the app's page in the
 * store.
 */
public class AppLauncher {
    private static final String TAG = AppLauncher.class.getSimpleName();

    public void OpenAppImpl(String store, String id, String link, Activity activity) {
        Intent intent = null;
        if (id != null && !id.isEmpty()) {
            // Null when the package is not installed or has no launcher activity, so the link and
            // store fallbacks are tried next.
            intent = activity.getPackageManager().getLaunchIntentForPackage(id);
        }
        if (intent == null && link != null && !link.isEmpty()) {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        }
        if (intent == null && id != null && !id.isEmpty()) {
            // Reached only with no launchable package and no link; the market scheme needs an app
            // on the device that handles it.
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + id));
        }
        if (intent == null) {
            ServiceManager.log(Log.ERROR, TAG, "nothing to open - no id and no link");
            return;
        }
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            ServiceManager.log(Log.ERROR, TAG, "could not open app " + id + " - " + e.getMessage());
        }
    }
}
