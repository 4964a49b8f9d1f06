package com.privotec.publishingsdk.core.utils;

import com.privotec.publishingsdk.services.ConfigurationFetcherDelegate;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Typed reads over one section of the configuration (a null section reads the object itself).
 * A helper made with a delegate takes its new section from a fetched remote configuration and
 * then tells its delegate.
 */
public class ConfigurationFetcherHelper {
    /**
     * Static across starts; holds every helper made with a delegate until ServiceManager.init
     * clears it.
     */
    private static final List<ConfigurationFetcherHelper> mFetchers = new ArrayList<>();

    private JSONObject mConfiguration;
    private String mSection;
    private ConfigurationFetcherDelegate mDelegate;

    public ConfigurationFetcherHelper(JSONObject configuration, String section, ConfigurationFetcherDelegate delegate) {
        mSection = section;
        mDelegate = delegate;
        // With a section, a missing or non-object section leaves mConfiguration null and every
        // read gives its default.
        mConfiguration = section == null || configuration == null ? configuration : configuration.optJSONObject(section);
        if (delegate != null) {
            mFetchers.add(this);
        }
    }

    public ConfigurationFetcherHelper(Map<String, Object> configuration, String section, ConfigurationFetcherDelegate delegate) {
        // A null map reads as no configuration.
        this(configuration == null ? null : new JSONObject(configuration), section, delegate);
    }

    /**
     * Forgets the helpers of an earlier start, so only the current services are updated.
     */
    public static void clearFetchers() {
        mFetchers.clear();
    }

    /**
     * Hands each helper with a delegate its section of the fetched configuration and calls the
     * delegate; a helper whose section is absent keeps what it has.
     */
    public static void onConfigurationFetched(JSONObject configuration) {
        // The copy lets a delegate make new helpers during the callback; those are not called in
        // this round.
        for (ConfigurationFetcherHelper fetcher : new ArrayList<>(mFetchers)) {
            // A section absent or not an object in the fetch skips both the helper and its
            // delegate.
            JSONObject section = fetcher.mSection == null ? configuration : configuration.optJSONObject(fetcher.mSection);
            if (section != null) {
                fetcher.mConfiguration = section;
                fetcher.mDelegate.onConfigurationFetched(true);
            }
        }
    }

    private Object get(String key) {
        // JSON null counts as absent, so getString never returns the text "null".
        if (mConfiguration == null || mConfiguration.isNull(key)) {
            return null;
        }
        return mConfiguration.opt(key);
    }

    public String getString(String key) {
        Object value = get(key);
        // Numbers and booleans come back as their text, e.g. 5 as "5".
        return value == null ? null : value.toString();
    }

    public int getInt(String key, int defaultValue) {
        Object value = get(key);
        if (value instanceof Number) {
            // Fractions truncate: 2.9 reads as 2.
            return ((Number) value).intValue();
        }
        if (value instanceof String) {
            try {
                // Strings are trimmed, so " 12 " reads 12, while "12.5" falls back to the default.
                return Integer.parseInt(((String) value).trim());
            } catch (NumberFormatException e) {
                return defaultValue;
            }
        }
        return defaultValue;
    }

    public boolean getBool(String key, boolean defaultValue) {
        Object value = get(key);
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof String) {
            // A string other than true or yes, in any case, reads as false, not the default.
            return ((String) value).equalsIgnoreCase("true") || ((String) value).equalsIgnoreCase("yes");
        }
        return defaultValue;
    }

    public JSONArray getJSONArray(String key) {
        return mConfiguration == null ? null : mConfiguration.optJSONArray(key);
    }

    public JSONObject getJSONObject(String key) {
        return mConfiguration == null ? null : mConfiguration.optJSONObject(key);
    }
}
