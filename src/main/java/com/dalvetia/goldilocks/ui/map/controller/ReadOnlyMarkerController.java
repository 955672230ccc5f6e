/*
 * Makes PolygonPointEditor read-only: the too-close check always returns false and addOrMovePoint
 * ignores the given position, while the other inherited behavior is unchanged.
 */
package com.dalvetia.goldilocks.ui.map.controller;

import com.dalvetia.goldilocks.models.flight.GeoPosition;
import com.dalvetia.goldilocks.ui.map.LambicMapView;
import com.dalvetia.goldilocks.ui.map.geojson.ZoneLayers;
import com.mapbox.mapboxsdk.maps.MapboxMap;

class ReadOnlyMarkerController extends PolygonPointEditor {

    ReadOnlyMarkerController(LambicMapView view, MapboxMap map, ZoneLayers geofence) {
        super(view, map, geofence);
    }


    @Override
    protected boolean isSelectedPointTooClose() {
        return false;
    }

    @Override
    protected void addOrMovePoint(GeoPosition pos) {
    }
}
