// Stand-in for com.mapbox.mapboxsdk.Mapbox of the Mapbox Maps SDK for Android (not served): the SDK's
// entry point, which keeps the application context and the access token the map and its services use.
package com.mapbox.mapboxsdk;

import android.content.Context;

/**
 * Single instance holding the application context and the Mapbox access token.
 */
public final class Mapbox {

    private static Mapbox instance;

    private final Context context;

    private String accessToken;

    private Mapbox(Context context, String accessToken) {
        this.context = context;
        this.accessToken = accessToken;
    }

    /**
     * Returns the single instance, creating it on the first call; a later call with another token
     * replaces the token.
     *
     * @param context     any context; its application context is kept
     * @param accessToken the Mapbox access token
     * @return the single instance
     */
    public static synchronized Mapbox getInstance(Context context, String accessToken) {
        if (instance == null) {
            instance = new Mapbox(context.getApplicationContext(), accessToken);
        } else {
            instance.accessToken = accessToken;
        }
        return instance;
    }
}
