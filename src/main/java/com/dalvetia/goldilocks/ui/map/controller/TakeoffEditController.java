/*
 * Lets the user edit a takeoff zone on the map. A touch inside the zone drags its center, a touch
 * on the rotation handle changes its heading, and a map click event moves the center to the
 * clicked point. bind must come before any touch or click event arrives, because both the touch
 * handler and the event subscriber use the bound takeoff without a null check. unbind detaches
 * both and clears the two overlays. update redraws the outline and the handle, and the drag state
 * carries one gesture from ACTION_DOWN through ACTION_UP.
 */
package com.dalvetia.goldilocks.ui.map.controller;

import android.graphics.PointF;
import android.view.MotionEvent;
import android.view.View;

import com.dalvetia.goldilocks.helpers.GeoUtils;
import com.dalvetia.goldilocks.models.flight.GeoPosition;
import com.dalvetia.goldilocks.models.zone.Takeoff;
import com.dalvetia.goldilocks.ui.map.LambicMapView;
import com.dalvetia.goldilocks.ui.map.geojson.HandlePoint;
import com.dalvetia.goldilocks.ui.map.geojson.LineOverlay;
import com.dalvetia.goldilocks.ui.map.geojson.RotationHandleOverlay;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.maps.Style;

import java.util.Collections;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class TakeoffEditController {
    private final LambicMapView mapView;
    private final MapboxMap map;
    private final LineOverlay editLayer;
    private final RotationHandleOverlay rotateHandleLayer;

    private Takeoff takeoff;

    /**
     * Screen-pixel offset from the takeoff center to the finger at ACTION_DOWN. It is kept so the
     * zone moves with the finger instead of snapping its center under it.
     */
    private float dragOffsetX = 0, dragOffsetY = 0;
    private DragState dragState = DragState.IDLE;

    /**
     * Null while no handle is shown, which makes hitRotateHandle return false.
     */
    private HandlePoint rotateHandlePoint;

    /**
     * Both overlays are added to the given style right away, and each later update and clear works
     * on those same layers.
     */
    TakeoffEditController(LambicMapView mapView, MapboxMap map, Style style) {
        this.mapView = mapView;
        this.map = map;

        editLayer = new LineOverlay("edit-takeoff");
        editLayer.addTo(style);
        rotateHandleLayer = new RotationHandleOverlay("rotation-handle-takeoff");
        rotateHandleLayer.addTo(style);
    }

    void bind(Takeoff takeoff) {
        this.takeoff = takeoff;
        mapView.addTouchListener(touchListener);
        // EventBus throws when an already registered subscriber registers again, so repeated bind
        // calls check first.
        if (!EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().register(this); //register if not already registered
    }

    void unbind() {
        // Nothing is bound, so there is no subscription or listener to remove.
        if (this.takeoff == null)
            return;
        EventBus.getDefault().unregister(this);
        editLayer.clear();
        rotateHandleLayer.clear();
        mapView.removeTouchListener(touchListener);
        this.takeoff = null;
    }

    void update(Takeoff takeoff, boolean imperial) {
        editLayer.update(takeoff, imperial);
        //and add rotation handle
        if (takeoff.isEnabled()) {
            rotateHandleLayer.clear();
            rotateHandlePoint = null;
        } else {
            rotateHandlePoint = HandlePoint.create(takeoff.getCenter(), takeoff.getHeading() - 90);
            rotateHandleLayer.update(Collections.singletonList(rotateHandlePoint));
        }
    }

    private final View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    final LatLng latLng = map.getProjection().fromScreenLocation(new
                            PointF(event.getX(), event.getY()));

                    // The hit area is the takeoff ring inset by 25, so a touch near the edge
                    // starts no drag.
                    final List<GeoPosition> insetCorners = takeoff.getInsetCorners(25);
                    dragState = DragState.IDLE;

                    // The handle is tested first, so a touch that hits both the handle and the
                    // zone rotates rather than drags.
                    if (hitRotateHandle(event.getX(), event.getY())) {
                        dragState = DragState.IN_ROTATE_HANDLE;
                    } else if (GeoUtils.isInsideRing(insetCorners, new GeoPosition(latLng))) {
                        dragState = DragState.IN_DRAG_ZONE;
                        PointF zonePoint = map.getProjection().toScreenLocation(takeoff.getCenter().toLatLng());
                        // Example: a finger at (300, 200) with the center drawn at (280, 210)
                        // gives an offset of (20, -10). A later move to (320, 240) then places the
                        // center at screen point (300, 250).
                        dragOffsetX = event.getX() - zonePoint.x;
                        dragOffsetY = event.getY() - zonePoint.y;
                    }
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (dragState == DragState.IN_DRAG_ZONE) {
                        final LatLng ll = map.getProjection().fromScreenLocation(new PointF(event.getX() - dragOffsetX, event.getY() - dragOffsetY));
                        takeoff.setCenter(new GeoPosition(ll));
                        // Returning true reports the move as handled; every other path returns
                        // false.
                        return true;
                    } else if (dragState == DragState.IN_ROTATE_HANDLE) {
                        final PointF centerPoint = map.getProjection().toScreenLocation(takeoff.getCenter().toLatLng());
                        final PointF radiusPoint = new PointF(event.getX(), event.getY());
                        // The heading is the bearing in screen space from the projected center to
                        // the finger.
                        takeoff.setHeading(GeoUtils.bearing(centerPoint, radiusPoint));
                        return true;
                    }
                    break;
                // ACTION_DOWN and ACTION_UP reset the drag state. Other actions leave dragState as
                // it is.
                case MotionEvent.ACTION_UP:
                    if (dragState != DragState.IDLE) {
                        dragState = DragState.IDLE;
                        // notifyRemoved runs whenever ACTION_DOWN started a drag or rotation, even
                        // if no move followed; a touch outside both areas skips it.
                        takeoff.notifyRemoved();
                    }
                    break;
            }
            return false;
        }
    };

    private boolean hitRotateHandle(float x, float y) {
        return rotateHandlePoint != null && rotateHandlePoint.isHit(map, x, y);
    }

    private enum DragState {
        IDLE,
        IN_DRAG_ZONE,
        IN_ROTATE_HANDLE
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(final LambicMapController.MapClickEvent event) {
        // Only delivered while bound, since unbind unregisters, so takeoff is non-null here.
        takeoff.setCenter(event.point);
    }

}
