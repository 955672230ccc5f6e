/*
 * Lets the user move and rotate a LandingStrip on the map by touch. The constructor adds an
 * outline layer and a rotation-handle layer to the style. attach binds one strip, observes it so
 * that each change redraws both layers, and installs a touch listener; detach clears the layers
 * and removes the listener and the observer. A press on the handle rotates the strip, a press
 * inside its corner ring drags it while keeping the finger's offset from the center, and release
 * notifies the strip's observers.
 */
package com.dalvetia.goldilocks.ui.map.controller;

import android.graphics.PointF;
import android.view.MotionEvent;
import android.view.View;

import com.dalvetia.goldilocks.helpers.GeoUtils;
import com.dalvetia.goldilocks.models.flight.GeoPosition;
import com.dalvetia.goldilocks.models.zone.LandingStrip;
import com.dalvetia.goldilocks.ui.map.LambicMapView;
import com.dalvetia.goldilocks.ui.map.geojson.HandlePoint;
import com.dalvetia.goldilocks.ui.map.geojson.RotationHandleOverlay;
import com.dalvetia.goldilocks.ui.map.geojson.StyledLineLayer;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.maps.Style;

import java.util.Collections;
import java.util.List;

class RotationDragController {

    private final LambicMapView mapView;
    private final MapboxMap map;
    private final StyledLineLayer editLayer;
    private final RotationHandleOverlay rotationLayer;
    /**
     * Both onChanged overloads redraw in the same way, whether or not the changed strip is passed.
     */
    private final LandingStrip.Observer routeListener = new LandingStrip.Observer() {
        @Override
        public void onChanged() {
            refreshHandles();
        }

        @Override
        public void onChanged(LandingStrip route) {
            refreshHandles();
        }
    };
    /**
     * Screen offset from the strip's projected center to the finger at press time. For example, a
     * press at (220,310) with the center at (200,300) stores (20,10), so later moves set the
     * center to the finger minus (20,10) and the strip does not jump under the finger.
     */
    private float dragOffsetX = 0,
            dragOffsetY = 0;
    private DragState dragState = DragState.IDLE;
    private HandlePoint rotationHandle;
    private LandingStrip feature;
    private View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            boolean result = false;
            switch (event.getAction()) {
                case MotionEvent.ACTION_MOVE:
                    if (dragState == DragState.IN_DRAG_ZONE) {
                        PointF pos = new PointF(event.getX() - dragOffsetX, event.getY() - dragOffsetY);
                        LatLng latLng = map.getProjection().fromScreenLocation(pos);
                        GeoPosition geo = new GeoPosition(latLng);
                        feature.setCenter(geo);
                        result = true;
                    } else if (dragState == DragState.IN_ROTATE_HANDLE) {
                        // The heading is the bearing from the strip's projected center to the
                        // finger, so the handle tracks the finger around the center.
                        PointF centerPosition = map.getProjection().toScreenLocation(feature.getCenter().toLatLng());
                        PointF touchPos = new PointF(event.getX(), event.getY());
                        float angle = GeoUtils.bearing(centerPosition, touchPos);
                        feature.setHeading(angle);
                        result = true;
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    // Observers are notified once on release, and only after a drag or a rotation.
                    if (dragState != DragState.IDLE) {
                        dragState = DragState.IDLE;
                        feature.notifyObservers();
                    }
                    break;
                case MotionEvent.ACTION_DOWN:
                    LatLng latlng = map.getProjection().fromScreenLocation(new PointF(event.getX(), event.getY()));
                    List<GeoPosition> corners = feature.getCorners();
                    // Reset first so that a press outside both the handle and the strip leaves the
                    // controller idle and later moves are not consumed.
                    dragState = DragState.IDLE;
                    // The handle is tested before the ring, so a press on a handle lying inside
                    // the strip rotates it rather than dragging it.
                    if (isOnRotationHandle(event.getX(), event.getY())) {
                        dragState = DragState.IN_ROTATE_HANDLE;
                    } else if (GeoUtils.isInsideRing(corners, new GeoPosition(latlng))) {
                        dragState = DragState.IN_DRAG_ZONE;
                        // calculate delta between touch position and center position
                        PointF center = map.getProjection().toScreenLocation(feature.getCenter().toLatLng());
                        dragOffsetX = event.getX() - center.x;
                        dragOffsetY = event.getY() - center.y;
                    }
                    break;
            }
            // Only MOVE events during a drag or rotation return true; DOWN and UP always return
            // false.
            return result;
        }
    };

    RotationDragController(LambicMapView mapView, MapboxMap map, Style style) {
        this.mapView = mapView;
        this.map = map;
        this.editLayer = new StyledLineLayer("edit-landing");
        editLayer.addToStyle(style);
        this.rotationLayer = new RotationHandleOverlay("rotation-handle-landing");
        rotationLayer.addTo(style);
    }

    void attach(LandingStrip feature) {
        this.feature = feature;
        this.feature.addObserver(routeListener);
        // Draws at once so the outline and handle appear before the strip's first change.
        refreshHandles();
        mapView.addTouchListener(touchListener);
    }

    void detach() {
        if (feature == null) return;
        editLayer.clear();
        rotationLayer.clear();
        mapView.removeTouchListener(touchListener);
        feature.removeObserver(routeListener);
        feature = null;
    }

    /**
     * For a fixed-heading strip the handle is dropped, which also makes isOnRotationHandle false
     * so rotation cannot start. Otherwise a handle is built from the center and the heading minus
     * 90; for example, a heading of 90 passes 0.
     */
    private void refreshHandles() {
        editLayer.setItem(feature);
        if (feature.isFixedHeading()) {
            rotationHandle = null;
            rotationLayer.clear();
        } else {
            rotationHandle = HandlePoint.create(feature.getCenter(), feature.getHeading() - 90);
            rotationLayer.update(Collections.singletonList(rotationHandle));
        }
    }

    private boolean isOnRotationHandle(float x, float y) {
        if (rotationHandle != null) {
            return rotationHandle.isHit(map, x, y);
        }
        return false;
    }

    private enum DragState {IDLE, IN_DRAG_ZONE, IN_ROTATE_HANDLE}
}
