// Stand-in for the Mapbox Maps SDK (not served: a native renderer). Written from the app's calls.
package com.mapbox.mapboxsdk.style.layers;

/**
 * Constant values of layer properties.
 */
public final class Property {
    /** Icons keep their rotation relative to the map, so they turn with it. */
    public static final String ICON_ROTATION_ALIGNMENT_MAP = "map";

    private Property() {
    }
}
