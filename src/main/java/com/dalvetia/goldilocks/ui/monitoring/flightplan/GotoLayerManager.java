package com.dalvetia.goldilocks.ui.monitoring.flightplan;

import android.content.Context;
import android.graphics.drawable.Drawable;

import androidx.core.content.ContextCompat;

import com.delair.delairflightdeck.R;
import com.dalvetia.goldilocks.helpers.GeoUtils;
import com.dalvetia.goldilocks.models.FlightConstants;
import com.dalvetia.goldilocks.models.flight.GeoPosition;
import com.dalvetia.goldilocks.ui.map.geojson.SymbolOverlay;
import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.maps.Style;

/**
 * Manage the "MapBox layers" overlayed on the ground for the goto features.
 * This is used to provide a visual representation for the position selected by the user
 * as a "future target position" and also the current position of the drone (indicates where it is going)
 */
public class GotoLayerManager {

    /**
     * The icon names given to these overlays must match the image names registered in
     * addGotoIcons.
     */
    private final SymbolOverlay userGotoLayer;
    private final SymbolOverlay droneGotoLayer;

    public GotoLayerManager(MapView mapView) {
        userGotoLayer = new SymbolOverlay("goto-from-user", "goto-icon-red");
        droneGotoLayer = new SymbolOverlay("goto-from-drone", "goto-icon-green");

        // Icons and layers reach the map only after both the map and its style have loaded
        // asynchronously.
        mapView.getMapAsync(mapBoxMap -> loadMapStyle(mapView, mapBoxMap));
    }

    private void loadMapStyle(MapView mapView, MapboxMap mapboxMap) {
        mapboxMap.getStyle(style -> addGotoIcons(mapView, style));
    }

    private void addGotoIcons(MapView mapView, Style style) {
        Context context = mapView.getContext();
        Drawable gotoIconGreen = GeoUtils.tintDrawable(context, R.drawable.ic_pattern_goto,
                ContextCompat.getColor(context, R.color.color_stroke_active));
        Drawable gotoIconRed = GeoUtils.tintDrawable(context, R.drawable.ic_pattern_goto,
                ContextCompat.getColor(context, R.color.color_stroke_pending));
        // Register the images before adding the layers that refer to them by name.
        style.addImage("goto-icon-green", gotoIconGreen);
        style.addImage("goto-icon-red", gotoIconRed);

        userGotoLayer.addTo(style);
        droneGotoLayer.addTo(style);
    }

    /**
     * Upon mode changed, clear the goto position when not in mode GOTO
     *
     * @param flightMode the new flight mode
     */
    void onModeChanged(FlightConstants.FlightMode flightMode) {

        // Clear goto when flight mode changed
        if(flightMode != FlightConstants.FlightMode.GOTO){
            // Only the drone target is cleared here; a pending user target stays on the map.
            droneGotoLayer.clear();
        }
    }

    /**
     * Update the position from the user
     *
     * @param geoPosition the new position from user
     */
    void updateUserGoto(GeoPosition geoPosition) {
        userGotoLayer.update(geoPosition);
    }

    /**
     * Update the position from the drone
     *
     * @param geoPosition the new position from drone
     */
    void updateDroneGoto(GeoPosition geoPosition) {
        droneGotoLayer.update(geoPosition);
        // Once the drone reports its own target, the user's pending marker is removed so that only
        // one goto marker shows.
        userGotoLayer.clear();
    }

}
