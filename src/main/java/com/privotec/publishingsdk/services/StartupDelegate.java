/*
 * Declares one method that supplies the configuration as a JSON object.
 */
package com.privotec.publishingsdk.services;

import org.json.JSONObject;

public interface StartupDelegate {
    public JSONObject getConfiguration();
}
