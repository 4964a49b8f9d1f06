/*
 * Guice module that binds Context to the single instance given to its constructor, so classes such
 * as UserDataService can have it injected.
 */
package com.privotec.mobile.services.di;

import android.content.Context;

import com.google.inject.AbstractModule;

public class DIModule extends AbstractModule {
    private final Context mContext;

    public DIModule(Context context) {
        mContext = context;
    }

    @Override
    protected void configure() {
        bind(Context.class).toInstance(mContext);
    }
}
