// Stand-in for the Mapbox Maps SDK (not served: a native renderer). Written from the app's calls.
package com.mapbox.mapboxsdk.style.layers;

/**
 * A circle layer reading one source.
 */
public class CircleLayer extends Layer {
    public CircleLayer(String layerId, String sourceId) {
        super(layerId, sourceId);
    }
}
