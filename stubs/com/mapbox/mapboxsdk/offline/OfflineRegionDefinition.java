// Stand-in for the Mapbox Maps SDK (not served: a native renderer). Written from the app's calls.
package com.mapbox.mapboxsdk.offline;

import com.mapbox.mapboxsdk.geometry.LatLngBounds;

/**
 * What an offline region covers: an area and the style whose tiles are stored.
 */
public interface OfflineRegionDefinition {
    LatLngBounds getBounds();

    String getStyleURL();
}
