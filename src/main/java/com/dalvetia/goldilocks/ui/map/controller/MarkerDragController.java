/*
 * Lets the user move the center of a circle-mode geofence, either by dragging near the center or
 * by tapping elsewhere on the map. attach binds one GeofenceZone, draws it, installs a touch
 * listener on the map view, redraws on each zone change and subscribes to MapClickEvent. detach
 * undoes all of this and clears the layer. Touch handling is a small state machine: a press near
 * the projected center starts a drag, moves set the center from the screen point, and release ends
 * it.
 */
package com.dalvetia.goldilocks.ui.map.controller;

import android.graphics.PointF;
import android.view.MotionEvent;
import android.view.View;

import com.dalvetia.goldilocks.helpers.GeoUtils;
import com.dalvetia.goldilocks.models.flight.GeoPosition;
import com.dalvetia.goldilocks.models.zone.GeofenceZone;
import com.dalvetia.goldilocks.ui.map.LambicMapView;
import com.dalvetia.goldilocks.ui.map.MapConstants;
import com.dalvetia.goldilocks.ui.map.geojson.GeofenceLayer;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.maps.MapboxMap;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class MarkerDragController {

    private final LambicMapView mapView;
    private final MapboxMap map;
    private final GeofenceLayer featureLayer;
    private boolean dragging = false;
    /**
     * Null while detached; the touch listener and the event handler use it only while attached,
     * since attach installs both and detach removes them.
     */
    private GeofenceZone feature;

    MarkerDragController(LambicMapView mapView, MapboxMap map, GeofenceLayer featureLayer) {
        this.mapView = mapView;
        this.map = map;
        this.featureLayer = featureLayer;
    }

    void attach(GeofenceZone circle) {

        feature = circle;
        this.featureLayer.updateGeofence(feature);

        mapView.addTouchListener(touchListener);
        // Every change to the zone, whether from a drag or a tap, redraws the layer through this
        // callback.
        feature.setListener(this::renderFeature);

        // The check lets attach be called again for another zone without a second EventBus
        // registration, which would throw.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }

    }

    private void renderFeature() {
        featureLayer.updateGeofence(feature);
    }

    void detach() {
        // Returns early when nothing is attached, so repeated detach calls do nothing.
        if (feature == null) return;
        featureLayer.clear();
        feature.setListener(null);
        mapView.removeTouchListener(touchListener);
        EventBus.getDefault().unregister(this);
        feature = null;
    }

    /**
     * Projects the center to screen pixels and accepts touches within twice
     * MapConstants.Dimens.touchRadius of it.
     */
    private boolean isNearPoint(float x, float y) {
        PointF markerPos = map.getProjection().toScreenLocation(feature.getCenter().toLatLng());
        PointF touchPos = new PointF(x, y);
        return GeoUtils.pixelDistance(markerPos, touchPos) <= MapConstants.Dimens.touchRadius * 2;
    }

    private final View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Only a DOWN near the center starts a drag. While dragging, MOVE and UP return true
            // to report the event as handled; every other case returns false.
            switch (event.getAction()) {
                case MotionEvent.ACTION_MOVE:
                    if (dragging) {
                        PointF newCenter = new PointF(event.getX(), event.getY());
                        LatLng latLng = map.getProjection().fromScreenLocation(newCenter);
                        GeoPosition pos = new GeoPosition(latLng);
                        feature.setCenter(pos);
                        return true;
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    if (dragging) {
                        dragging = false;
                        return true;
                    }
                    break;
                case MotionEvent.ACTION_DOWN:
                    dragging = isNearPoint(event.getX(), event.getY());
                    break;
            }

            return false;
        }
    };

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(LambicMapController.MapClickEvent event) {
        // Each tap posted by LambicMapController, when it does not hit an editable polygon, moves
        // the attached circle's center to the tap point.
        feature.setCenter(event.point);
    }

}
