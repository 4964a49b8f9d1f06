// Stand-in for the Fyber SDK: start-up entry point; remembers what it was started with.
package com.fyber;

import android.app.Activity;

public class Fyber {
    private static String sStartedAppId;
    private static String sStartedSecurityToken;

    private final String mAppId;
    private String mSecurityToken;

    private Fyber(String appId) {
        mAppId = appId;
    }

    public static Fyber with(String appId, Activity activity) {
        return new Fyber(appId);
    }

    public Fyber withSecurityToken(String securityToken) {
        mSecurityToken = securityToken;
        return this;
    }

    /**
     * This only records the app id and token, while the Fyber SDK initialises itself with them.
     */
    public Settings start() {
        sStartedAppId = mAppId;
        sStartedSecurityToken = mSecurityToken;
        return new Settings();
    }

    public static String getStartedAppId() {
        return sStartedAppId;
    }

    public static String getStartedSecurityToken() {
        return sStartedSecurityToken;
    }

    public static class Settings {
    }
}
