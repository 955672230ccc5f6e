// Stand-in for the Mapbox Maps SDK (not served: a native renderer). Written from the app's calls.
package com.mapbox.mapboxsdk.maps;

/**
 * Options a MapView reads once, when it initialises its map.
 */
public class MapboxMapOptions {
    private boolean compassEnabled = true;

    /** Shows or hides the built-in compass. */
    public MapboxMapOptions compassEnabled(boolean enabled) {
        this.compassEnabled = enabled;
        return this;
    }

    public boolean getCompassEnabled() {
        return compassEnabled;
    }
}
