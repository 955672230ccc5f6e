/*
 * Lets the user drag connection waypoints on the map. setEnabled() attaches or detaches the touch
 * listener and shows or clears the connections through the ConnectionLayer; setConnections() swaps
 * the list and redraws if enabled. A touch down picks the first grabbable point within the touch
 * radius, and each move writes the finger's map position into that point and posts its flight.
 * Lifting the finger submits elevation profiles, notifies the path's listeners and posts again.
 * Selection carries the touched path and point index between these events.
 */
package com.dalvetia.goldilocks.ui.map.controller;

import android.graphics.PointF;
import android.view.MotionEvent;
import android.view.View;

import com.dalvetia.goldilocks.download.DownloadExecutor;
import com.dalvetia.goldilocks.helpers.EventBusHelper;
import com.dalvetia.goldilocks.helpers.GeoUtils;
import com.dalvetia.goldilocks.models.flight.GeoPoint;
import com.dalvetia.goldilocks.models.flight.GeoPosition;
import com.dalvetia.goldilocks.models.connection.ConnectionPath;
import com.dalvetia.goldilocks.models.connection.WaypointList;
import com.dalvetia.goldilocks.ui.map.LambicMapView;
import com.dalvetia.goldilocks.ui.map.MapConstants;
import com.dalvetia.goldilocks.ui.map.MapHolder;
import com.dalvetia.goldilocks.ui.map.geojson.ConnectionLayer;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.maps.MapboxMap;

import java.util.ArrayList;
import java.util.List;

/**
 * Handle touch events from LambicMapView, implementing drag+drop of waypoints of supplied ConnectionPaths
 */
class WaypointDragController {

    private final LambicMapView mapView;
    private final MapboxMap map;
    private final ConnectionLayer callbacks;

    private List<ConnectionPath> connections = new ArrayList<>();

    /**
     * False at start, so nothing listens for touches until setEnabled(true) is called.
     */
    private boolean enabled;
    private Selection selection = null;

    private final View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            int event = motionEvent.getAction();
            boolean handled = false;

            switch (event) {
                case MotionEvent.ACTION_DOWN:
                    selection = findSelection(motionEvent.getX(), motionEvent.getY());
                    // Unlike rotation handles, a DOWN is claimed only when it lands on a waypoint.
                    handled = selection != null;
                    break;

                case MotionEvent.ACTION_MOVE:
                    if (null != selection) {
                        PointF point = new PointF(motionEvent.getX(), motionEvent.getY());
                        // The screen point is converted through the current projection, so drags
                        // follow pan and zoom.
                        LatLng latLng = map.getProjection().fromScreenLocation(point);

                        // Each move rewrites the point and posts, while elevation profiles wait
                        // until release.
                        selection.connection.setPoint(selection.index, new GeoPosition(latLng));
                        EventBusHelper.post(new MapHolder.Wrapper(selection.connection.getFlight()));

                        handled = true;
                    }
                    break;

                case MotionEvent.ACTION_UP:
                    if (null != selection) {
                        ConnectionPath path = selection.connection;
                        DownloadExecutor.submitElevationProfiles(path.getFlight());
                        path.notifyListeners();

                        EventBusHelper.post(new MapHolder.Wrapper(path.getFlight()));
                        selection = null;
                        handled = true;
                    }
                    break;

                default:
            }

            return handled;
        }
    };

    WaypointDragController(LambicMapView mapView, MapboxMap map, ConnectionLayer actions) {
        this.mapView = mapView;
        this.map = map;
        this.callbacks = actions;
    }

    /**
     * The list is stored as given and hit-tested directly, so outside edits affect the next touch.
     */
    public void setConnections(List<ConnectionPath> connections) {
        this.connections = connections;
        refresh();
    }

    public void setEnabled(boolean enabled) {
        // Unchanged values are ignored, so this method never adds the listener twice.
        if (this.enabled != enabled) {
            this.enabled = enabled;

            if (this.enabled) {
                mapView.addTouchListener(touchListener);
            } else {
                mapView.removeTouchListener(touchListener);
            }

            refresh();
        }
    }

    /**
     * Determines which waypoint (if any) is being touched
     *
     * @param x
     *            X touch coordinate
     * @param y
     *            Y touch coordinate
     */
    private Selection findSelection(float x, float y) {
        // Paths are tried in list order, and the first path with a hit wins.
        for (ConnectionPath path : connections) {
            int i = indexAt(path, x, y);

            if (i != -1) {
                return new Selection(path, i);
            }
        }

        return null;
    }

    /**
     * Determines which point of a given connection path is touched, compensating due to
     * elevator points not being counted
     */
    private int indexAt(ConnectionPath path, float x, float y) {
        List<GeoPoint> points = path.getWaypoints();
        int elevatorOffset = 0;

        for (int i = 0; i < points.size(); i++) {
            // Only CONNECTION points can be grabbed, and only within touchRadius inclusive. Other
            // modes neither match nor shift the index.
            if (points.get(i).getMode() == WaypointList.FlightPointType.CONNECTION &&
                    GeoUtils.pixelDistance(
                            map.getProjection().toScreenLocation(points.get(i).toLatLng()),
                            new PointF(x, y)
                    ) <= MapConstants.Dimens.touchRadius) {

                // The returned index skips elevator points. For modes CONNECTION,
                // CONNECTION_ELEVATOR, CONNECTION with the third point touched, i is 2 and the
                // offset is 1, so the result is 1.
                return i - elevatorOffset;
            }

            if (points.get(i).getMode() == WaypointList.FlightPointType.CONNECTION_ELEVATOR) {
                elevatorOffset++;
            }
        }

        return -1;
    }

    private void refresh() {
        // While disabled, the layer is cleared even if connections are set.
        if (enabled) {
            callbacks.setConnections(connections);
        } else {
            callbacks.clear();
        }
    }

    /**
     * Connection and point index
     */
    private static class Selection {
        /**
         * The elevator-free position from indexAt(), which setPoint() receives as is.
         */
        private final ConnectionPath connection;
        private final int index;

        Selection(ConnectionPath connection, int index) {
            this.connection = connection;
            this.index = index;
        }
    }
}
