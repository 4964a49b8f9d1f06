/*
 * Writes string values to the private "userData" shared preferences through one editor created
 * when Guice injects the Context.
 */
package com.privotec.mobile.acs.services;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.inject.Inject;
import com.google.inject.Singleton;

@Singleton
public class UserDataService {
    private final SharedPreferences.Editor mEditor;

    @Inject
    public UserDataService(Context context) {
        // One editor is kept for the service's life, so each put accumulates until save.
        mEditor = context.getSharedPreferences("userData", Context.MODE_PRIVATE).edit();
    }

    public void put(String key, String value) {
        mEditor.putString(key, value);
    }

    public void save() {
        // apply writes to disk asynchronously, and puts not followed by a save are never written.
        mEditor.apply();
    }
}
