// Stand-in for the Mapbox Maps SDK (not served: a native renderer). Written from the app's calls.
package com.mapbox.mapboxsdk.camera;

import com.mapbox.mapboxsdk.maps.MapboxMap;

/**
 * A change of camera, resolved against the map it is applied to.
 */
public interface CameraUpdate {
    /** The camera position this update leads to on the given map. */
    CameraPosition getCameraPosition(MapboxMap mapboxMap);
}
