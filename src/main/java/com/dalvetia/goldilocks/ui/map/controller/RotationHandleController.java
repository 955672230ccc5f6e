/*
 * Lets the user turn connection segments by dragging a handle drawn at the center of each shown
 * segment. setRotators() stores the segments, draws their handles and attaches a touch listener to
 * the map view. A touch down on a handle selects its segment, each move sets the segment's heading
 * toward the finger and redraws the handles, and lifting the finger rebuilds the flight path and
 * posts the flight. handlesByPoint links each drawn handle back to its segment for hit-testing and
 * is rebuilt on every redraw.
 */
package com.dalvetia.goldilocks.ui.map.controller;

import android.graphics.PointF;
import android.view.MotionEvent;
import android.view.View;

import com.dalvetia.goldilocks.download.DownloadExecutor;
import com.dalvetia.goldilocks.helpers.EventBusHelper;
import com.dalvetia.goldilocks.helpers.GeoUtils;
import com.dalvetia.goldilocks.models.FlightManagerProvider;
import com.dalvetia.goldilocks.models.connection.ConnectionSegment;
import com.dalvetia.goldilocks.ui.map.LambicMapView;
import com.dalvetia.goldilocks.ui.map.MapHolder;
import com.dalvetia.goldilocks.ui.map.geojson.HandlePoint;
import com.dalvetia.goldilocks.ui.map.geojson.RotationHandleOverlay;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.maps.Style;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Rotation handle controller, handling drag events from LambicMapView
 */
class RotationHandleController {

    private final LambicMapView mapView;
    private final MapboxMap map;

    /**
     * Refilled from scratch by rebuildHandles(); it holds only segments whose isShown() is true.
     */
    private final HashMap<HandlePoint, ConnectionSegment> handlesByPoint = new HashMap<>();

    private final RotationHandleOverlay handleLayer;

    /**
     * Starts empty, so disable() and refresh() do nothing before setRotators(). The list passed in
     * is stored, not copied.
     */
    private List<ConnectionSegment> rotators = new ArrayList<>();
    private ConnectionSegment selected = null;

    private final View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            boolean handled = false;

            // getAction() is unmasked, so pointer actions from a second finger fall to default and
            // are ignored.
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    selected = findHandleAt(event.getX(), event.getY());

                    // A DOWN is never reported as handled, even on a hit; only the MOVE and UP
                    // events of an active drag are.
                    if (selected != null) {
                        EventBusHelper.post(new MapHolder.Placeholder());
                    }
                    break;

                case MotionEvent.ACTION_UP:
                    if (selected != null) {
                        // On release the whole flight path is rebuilt once, not on each move;
                        // moves only change the heading.
                        DownloadExecutor.buildFlightPath(FlightManagerProvider.getInstance().getFlightManager(), selected.getFlight(), true);

                        EventBusHelper.post(new MapHolder.Wrapper(selected.getFlight()));
                        selected = null;
                        handled = true;
                    }
                    break;

                case MotionEvent.ACTION_MOVE:
                    if (selected != null) {
                        // The heading turns the handle from the segment center's screen position
                        // to the finger, recomputed on every MOVE.
                        PointF start = map.getProjection().toScreenLocation(selected.getAltitudeRule().getCenter().toLatLng());
                        PointF point = new PointF(event.getX(), event.getY());

                        selected.setHeading(GeoUtils.bearing(start, point));
                        rebuildHandles();
                        handled = true;
                    }
                    break;

                default:
            }

            return handled;
        }
    };

    RotationHandleController(LambicMapView mapView, MapboxMap map, Style style) {
        this.mapView = mapView;
        this.map = map;

        handleLayer = new RotationHandleOverlay("rotation-handle-flight-path");
        handleLayer.addTo(style);
    }

    void setRotators(List<ConnectionSegment> rotators) {
        this.rotators = rotators;

        rebuildHandles();

        mapView.addTouchListener(touchListener);
    }

    void disable() {
        if (rotators.isEmpty()) {
            return;
        }

        // The rotators list is kept, so a later refresh() draws the handles again.
        handleLayer.clear();
        handlesByPoint.clear();

        mapView.removeTouchListener(touchListener);
    }

    public void refresh() {
        if (rotators.isEmpty()) {
            return;
        }

        rebuildHandles();
    }

    private void rebuildHandles() {
        handlesByPoint.clear();

        for (int i = 0; i < rotators.size(); i++) {
            ConnectionSegment segment = rotators.get(i);

            if (!segment.isShown()) {
                continue;
            }

            // The handle's rotation is the heading minus 90: a heading of 90 draws it at 0, and a
            // heading of 0 at -90.
            HandlePoint point = HandlePoint.create(segment.getAltitudeRule().getCenter(),
                    segment.getHeading() - 90);

            handlesByPoint.put(point, segment);
        }

        handleLayer.update(new ArrayList<>(handlesByPoint.keySet()));
    }

    /**
     * @param x
     *            X location of touch
     * @param y
     *            Y location of touch
     * @return The first displayed rotation handle hit by the touch, or null
     */
    private ConnectionSegment findHandleAt(float x, float y) {
        // When handles overlap, the winner follows HashMap iteration order, not the order of
        // rotators.
        for (Map.Entry<HandlePoint, ConnectionSegment> point : handlesByPoint.entrySet()) {
            if (point.getKey().isHit(map, x, y)) {
                return point.getValue();
            }
        }

        return null;
    }
}
