/*
 * Keeps a scale bar matched to the map. The constructor sets the bar's distance unit from
 * settings, pushes an initial scale, and then recomputes it on every camera move.
 */
package com.dalvetia.goldilocks.ui.map;

import android.content.res.Resources;

import com.dalvetia.goldilocks.helpers.UnitSettings;
import com.mapbox.mapboxsdk.maps.MapboxMap;

/**
 * Controller holding references to MapboxMap and ScaleBarView
 */
public class ScaleBarController {

    private final ScaleBarView scaleBar;
    private final MapboxMap map;

    private final MapboxMap.OnCameraMoveListener cameraMoveListener = () -> updateDistancePerPixel();

    public ScaleBarController(ScaleBarView scaleBar, MapboxMap map) {
        this.scaleBar = scaleBar;
        this.map = map;

        this.map.addOnCameraMoveListener(cameraMoveListener);

        this.scaleBar.setUnit(UnitSettings.getDistanceUnit(scaleBar.getContext()));
        updateDistancePerPixel();
    }

    /**
     * Calculates current meters/pixel ratio based on Mapbox map projection
     */
    private void updateDistancePerPixel() {
        double latitude = map.getCameraPosition().target.getLatitude();
        // The scale depends on the camera's latitude. The projection's value is divided by display
        // density, so 4.0 at density 2.0 gives 2.0.
        double distancePerPixel = map.getProjection().getMetersPerPixelAtLatitude(latitude)
                / Resources.getSystem().getDisplayMetrics().density;
        scaleBar.setDistancePerPixel(distancePerPixel);
    }
}
