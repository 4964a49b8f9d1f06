/*
 * Forwards game events with string parameters to the analytics object held by ServiceManager.
 * logEventWithParam and logEventWithParam3 pass their name and value arguments in order as
 * alternating varargs. The private logEvent folds those into a JSONObject and logs it with the
 * AT_GAME type bit. The FLURRY_ constants are event, parameter and value names for callers to pass
 * in.
 */
package com.privotec.mobile.acs.services;

import android.util.Log;

import com.google.inject.Singleton;
import com.privotec.publishingsdk.core.Analytics;
import com.privotec.publishingsdk.core.ServiceManager;

import org.json.JSONException;
import org.json.JSONObject;

@Singleton
public class AnalyticsService {
    private static final String TAG = AnalyticsService.class.getSimpleName();

    public static final String FLURRY_EVENT_DEVICE_INFO = "Device Info";
    public static final String FLURRY_PARAM_DEVICE_IDIOM = "Device Idiom";
    public static final String FLURRY_PARAM_DEVICE_MODEL = "Device Model";
    public static final String FLURRY_PARAM_DEVICE_SYSTEM_VERSION = "Device System Version";
    public static final String FLURRY_VALUE_DEVICE_IDIOM_PHONE = "Phone";
    public static final String FLURRY_VALUE_DEVICE_IDIOM_MINI_TABLET = "Mini Tablet";
    public static final String FLURRY_VALUE_DEVICE_IDIOM_TABLET = "Tablet";

    public static final String FLURRY_EVENT_MUTE_ALERT = "Mute Alert";
    public static final String FLURRY_PARAM_MUTE_ALERT_BUTTON = "Button";
    public static final String FLURRY_VALUE_MUTE_ALERT_BUTTON_OK = "OK";
    public static final String FLURRY_VALUE_MUTE_ALERT_BUTTON_DONT_SHOW_AGAIN = "Don't Show Again";

    public void logEventWithParam(String event, String param, String value, boolean timed) {
        logEvent(event, timed, param, value);
    }

    public void logEventWithParam3(String event, String param1, String value1, String param2, String value2,
                                   String param3, String value3, boolean timed) {
        logEvent(event, timed, param1, value1, param2, value2, param3, value3);
    }

    /**
     * paramsAndValues must hold an even number of entries, each key followed by its value, because
     * the loop reads index i and i + 1.
     */
    private void logEvent(String event, boolean timed, String... paramsAndValues) {
        ServiceManager sm = ServiceManager.instance();
        // With no ServiceManager or no analytics object, the event is dropped without any log.
        if (sm == null || sm.getAnalytics() == null)
            return;

        JSONObject params = new JSONObject();
        try {
            for (int i = 0; i < paramsAndValues.length; i += 2) {
                // A null value leaves that key out of the object, as org.json put removes the
                // mapping.
                params.put(paramsAndValues[i], paramsAndValues[i + 1]);
            }
        } catch (JSONException e) {
            Log.e(TAG, "logEvent " + event + " failed: " + e.getMessage());
            // A failed put abandons the whole event rather than logging partial parameters.
            return;
        }
        // The types argument is a bit mask in which bit n selects the AnalyticsType with ordinal
        // n, so only AT_GAME's bit is set. For example, if AT_GAME had ordinal 2 the mask would be
        // 4.
        sm.getAnalytics().logEvent(1L << Analytics.AnalyticsType.AT_GAME.ordinal(), event, params, timed);
    }
}
