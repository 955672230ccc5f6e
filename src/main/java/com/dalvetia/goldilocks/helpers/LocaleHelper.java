package com.dalvetia.goldilocks.helpers;

import android.content.Context;
import android.content.res.Configuration;

import java.util.Locale;

/**
 * Resources in a fixed locale, e.g. Locale.US for log lines and dialog hints that must read the
 * same whatever the device language.
 */
public final class LocaleHelper {

    private LocaleHelper() {
    }

    /**
     * Returns a context whose resources resolve in the given locale. The given context is left
     * unchanged.
     */
    public static Context getLocalizedContext(Context context, Locale locale) {
        // A copy, so the caller's configuration (and so the rest of the UI) keeps its locale.
        Configuration configuration = new Configuration(context.getResources().getConfiguration());
        configuration.setLocale(locale);
        return context.createConfigurationContext(configuration);
    }
}
