/*
 * Process-wide eager singleton that checks permission request results.
 */
package com.privotec.mobile.acs.services;

import android.content.pm.PackageManager;

public class PermissionsManager {
    private static final PermissionsManager sInstance = new PermissionsManager();

    public static PermissionsManager getInstance() {
        return sInstance;
    }

    /**
     * Returns true only when there is at least one result and every entry is PERMISSION_GRANTED. A
     * null or empty array gives false.
     */
    public boolean hasGranted(int[] grantResults) {
        if (grantResults == null || grantResults.length == 0)
            return false;

        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED)
                return false;
        }
        return true;
    }
}
