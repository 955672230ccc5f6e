// Stand-in for the Mapbox Maps SDK (not served: a native renderer). Written from the app's calls.
package com.mapbox.mapboxsdk.style.layers;

/**
 * A line layer reading one source.
 */
public class LineLayer extends Layer {
    public LineLayer(String layerId, String sourceId) {
        super(layerId, sourceId);
    }
}
