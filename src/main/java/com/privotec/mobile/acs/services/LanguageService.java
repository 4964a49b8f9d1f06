/*
 * Reports the language code of the JVM's default locale, such as "en", read fresh on each call.
 */
package com.privotec.mobile.acs.services;

import com.google.inject.Singleton;

import java.util.Locale;

@Singleton
public class LanguageService {
    public String getPreferredLanguage() {
        return Locale.getDefault().getLanguage();
    }
}
