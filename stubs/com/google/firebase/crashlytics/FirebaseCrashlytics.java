// Stand-in for Firebase Crashlytics (com.google.firebase:firebase-crashlytics, not served): only the
// members LogManager and UsageTracker call. Nothing is sent anywhere; recorded exceptions and the
// collection flag are kept in memory so they can be read back.
package com.google.firebase.crashlytics;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Process-wide crash recorder: keeps each exception handed to recordException and the
 * collection-enabled flag.
 */
public final class FirebaseCrashlytics {

    private static FirebaseCrashlytics instance;

    private final List<Throwable> recorded = new ArrayList<>();
    private boolean collectionEnabled = true;

    private FirebaseCrashlytics() {
    }

    /** Returns the single recorder of the process. */
    public static synchronized FirebaseCrashlytics getInstance() {
        if (instance == null) {
            instance = new FirebaseCrashlytics();
        }
        return instance;
    }

    /** Records a non-fatal exception. */
    public synchronized void recordException(Throwable throwable) {
        recorded.add(throwable);
    }

    /** Returns the exceptions recorded so far, oldest first. */
    public synchronized List<Throwable> getRecordedExceptions() {
        return Collections.unmodifiableList(new ArrayList<>(recorded));
    }

    /** Records whether collection is enabled. */
    public synchronized void setCrashlyticsCollectionEnabled(boolean enabled) {
        collectionEnabled = enabled;
    }

    /** Returns the last value given to setCrashlyticsCollectionEnabled (true by default). */
    public synchronized boolean isCrashlyticsCollectionEnabled() {
        return collectionEnabled;
    }
}
