// Stand-in for Firebase Analytics (com.google.firebase:firebase-analytics, not served): only the
// members UsageTracker calls. Nothing is sent anywhere; events, user properties and the collection
// flag are kept in memory so they can be read back.
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Process-wide analytics recorder: keeps each logged event (name and parameters), each user
 * property and the collection-enabled flag.
 */
public final class FirebaseAnalytics {

    /** Standard event names. */
    public static final class Event {
        /** Event logged when a screen is shown. */
        public static final String SCREEN_VIEW = "screen_view";

        private Event() {
        }
    }

    /** Standard event parameter names. */
    public static final class Param {
        /** Name of the screen shown. */
        public static final String SCREEN_NAME = "screen_name";
        /** Class of the screen shown. */
        public static final String SCREEN_CLASS = "screen_class";

        private Param() {
        }
    }

    /** One logged event: its name and its parameters (null when none were given). */
    public static final class LoggedEvent {
        /** The event name. */
        public final String name;
        /** A copy of the parameters, or null. */
        public final Bundle params;

        LoggedEvent(String name, Bundle params) {
            this.name = name;
            this.params = params;
        }
    }

    private static FirebaseAnalytics instance;

    private final List<LoggedEvent> events = new ArrayList<>();
    private final Map<String, String> userProperties = new LinkedHashMap<>();
    private boolean collectionEnabled = true;

    private FirebaseAnalytics() {
    }

    /** Returns the single recorder of the process. */
    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new FirebaseAnalytics();
        }
        return instance;
    }

    /** Records whether collection is enabled. */
    public synchronized void setAnalyticsCollectionEnabled(boolean enabled) {
        collectionEnabled = enabled;
    }

    /** Returns the last value given to setAnalyticsCollectionEnabled (true by default). */
    public synchronized boolean isAnalyticsCollectionEnabled() {
        return collectionEnabled;
    }

    /** Records an event; the parameters are copied so later changes by the caller don't show. */
    public synchronized void logEvent(String name, Bundle params) {
        events.add(new LoggedEvent(name, params == null ? null : new Bundle(params)));
    }

    /** Returns the events logged so far, oldest first. */
    public synchronized List<LoggedEvent> getLoggedEvents() {
        return Collections.unmodifiableList(new ArrayList<>(events));
    }

    /** Records a user property; a later value replaces an earlier one. */
    public synchronized void setUserProperty(String name, String value) {
        userProperties.put(name, value);
    }

    /** Returns the user property stored under the name, or null. */
    public synchronized String getUserProperty(String name) {
        return userProperties.get(name);
    }
}
