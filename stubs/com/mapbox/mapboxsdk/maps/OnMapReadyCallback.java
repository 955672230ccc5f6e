// Stand-in for the Mapbox Maps SDK (not served: a native renderer). Written from the app's calls.
package com.mapbox.mapboxsdk.maps;

/**
 * Receives the map once the view has created it.
 */
public interface OnMapReadyCallback {
    void onMapReady(MapboxMap mapboxMap);
}
