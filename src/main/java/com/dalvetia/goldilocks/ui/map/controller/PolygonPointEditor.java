/*
 * Lets the user edit a polygon zone's vertices on the map, from the time setPolygon binds a
 * polygon until release. A touch listener drags the vertex under the finger and, on lift, removes
 * it if it ends within twice the touch radius of another vertex. Map click events received through
 * EventBus add a point, inserted near the polygon edge it lands on. Every accepted change redraws
 * the layer and posts a PolygonRef event, while a rejected move or point posts a message event.
 */
package com.dalvetia.goldilocks.ui.map.controller;

import android.graphics.PointF;
import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.NonNull;

import com.delair.delairflightdeck.R;
import com.dalvetia.goldilocks.helpers.EventBusHelper;
import com.dalvetia.goldilocks.helpers.GeoUtils;
import com.dalvetia.goldilocks.models.flight.GeoPoint;
import com.dalvetia.goldilocks.models.flight.GeoPosition;
import com.dalvetia.goldilocks.models.zone.PolygonZone;
import com.dalvetia.goldilocks.ui.map.LambicMapView;
import com.dalvetia.goldilocks.ui.map.MapConstants;
import com.dalvetia.goldilocks.ui.map.geojson.ZoneLayers;
import com.mapbox.mapboxsdk.maps.MapboxMap;

import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class PolygonPointEditor {

    private final LambicMapView mapView;
    private final MapboxMap mapboxMap;

    /**
     * Null while no polygon is bound; the touch listener and click handler both assume it is set.
     */
    private PolygonZone editedPolygon;

    /**
     * Index of the vertex being dragged, or -1 when no drag is in progress.
     */
    private int selectedPointIndex = -1;
    private final ZoneLayers polygonLayer;

    // Dragging a point onto another point of the polygon removes it when the touch ends.
    private final View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // A touch that misses every vertex returns false, leaving the gesture to other
                    // listeners on the map.
                    selectedPointIndex = findPointIndex(event.getX(), event.getY());
                    if (selectedPointIndex != -1) {
                        editedPolygon.setSelectedIndex(selectedPointIndex);
                        return true; // Returning true it means that we used the touch;
                    }

                    break;
                case MotionEvent.ACTION_MOVE:
                    if (selectedPointIndex != -1) {
                        PointF newPoint = new PointF(event.getX(), event.getY());
                        GeoPosition geoPoint = new GeoPosition(mapboxMap.getProjection().fromScreenLocation(newPoint));
                        // The drag result decides whether the layer is redrawn or a
                        // drag-not-accepted message is posted.
                        if (editedPolygon.moveSelectedPoint(geoPoint, false)) {
                            polygonLayer.update(editedPolygon);
                            postPolygonChanged();
                        } else {
                            postDragNotAccepted();
                        }
                        return true; // Returning true it means that we used the touch;
                    }

                    break;
                case MotionEvent.ACTION_UP:
                    if (selectedPointIndex != -1) {
                        if (isSelectedPointTooClose()) {
                            editedPolygon.removeSelectedPoint();
                            polygonLayer.update(editedPolygon);
                            postPolygonChanged();
                        }
                        // The index is reset on every lift, so a later move without a new down
                        // event does nothing.
                        selectedPointIndex = -1;
                        return true; // Returning true it means that we used the touch;
                    }
                    break;
                default:
                    break;
            }
            return false;
        }
    };

    PolygonPointEditor(LambicMapView mapView, MapboxMap mapboxMap, ZoneLayers polygonLayer) {
        this.mapView = mapView;
        this.mapboxMap = mapboxMap;
        this.polygonLayer = polygonLayer;
    }

    /**
     * The layer is only drawn when the polygon already has points. The EventBus check avoids
     * registering twice when a new polygon is bound without a release first.
     */
    void setPolygon(@NonNull PolygonZone polygon) {
        editedPolygon = polygon;

        if (polygon.pointCount() > 0) {
            polygonLayer.update(polygon);
        }

        mapView.addTouchListener(touchListener);

        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    void release() {
        EventBus.getDefault().unregister(this);
        mapView.removeTouchListener(touchListener);
        polygonLayer.clear();
        editedPolygon = null;
    }

    /**
     * When the click falls on an edge, that edge's start vertex is selected before addPoint. If
     * the result has more than three points and crosses itself, removeSelectedPoint undoes the
     * change and a point-not-accepted message is posted. The layer is redrawn and a change posted
     * in both cases.
     */
    protected void addOrMovePoint(@NonNull GeoPosition geoPoint) {
        int segmentIndex = findSegmentIndex(mapboxMap.getProjection().toScreenLocation(geoPoint.toLatLng()));
        if (segmentIndex != -1) {
            editedPolygon.setSelectedIndex(segmentIndex);
        }
        editedPolygon.addPoint(geoPoint);
        if (editedPolygon.pointCount() > 3 && editedPolygon.isSelfIntersecting()) {
            editedPolygon.removeSelectedPoint();
            postPointNotAccepted();
        }
        polygonLayer.update(editedPolygon);
        postPolygonChanged();
    }

    /**
     * Compares screen distances to every other vertex against twice the touch radius, using a
     * strict less-than test.
     */
    protected boolean isSelectedPointTooClose() {
        boolean removePoint = false;

        List<GeoPoint> points = editedPolygon.getPoints();
        GeoPoint p1 = points.get(editedPolygon.getSelectedIndex());
        PointF s1 = mapboxMap.getProjection().toScreenLocation(p1.toLatLng());

        for (int i = 0; i < points.size(); i++) {
            if (i != editedPolygon.getSelectedIndex()) {
                GeoPoint p2 = points.get(i);
                PointF s2 = mapboxMap.getProjection().toScreenLocation(p2.toLatLng());

                if (GeoUtils.pixelDistance(s2, s1) < (MapConstants.Dimens.touchRadius*2.0f)) {
                    removePoint = true;
                    break;
                }
            }
        }
        return removePoint;
    }

    /**
     * Returns the first vertex, in list order, within the touch radius of (x, y), counting the
     * radius itself as a hit.
     */
    private int findPointIndex(float x, float y) {
        PointF downPoint = new PointF(x, y);
        int i = 0;
        List<GeoPoint> points = editedPolygon.getPoints();
        while(i < points.size()) {
            if (GeoUtils.pixelDistance(mapboxMap.getProjection().toScreenLocation(points.get(i).toLatLng()), downPoint) <= MapConstants.Dimens.touchRadius) {
                return i;
            }
            i++;
        }
        return -1;
    }

    /**
     * The closing edge from the last vertex to the first returns size - 1. With four points, edges
     * 0-1, 1-2, 2-3 and 3-0 give 0, 1, 2 and 3.
     */
    private int findSegmentIndex(PointF newPoint) {
        if (editedPolygon.pointCount() < 2)
            return -1;

        List<GeoPoint> points = editedPolygon.getPoints();
        int i = 1;
        while(i < points.size()) {
            if (isPointOnSegment(mapboxMap.getProjection().toScreenLocation(points.get(i - 1).toLatLng()), mapboxMap.getProjection().toScreenLocation(points.get(i).toLatLng()), newPoint)) {
                return i - 1;
            }
            i++;
        }

        // also check a segment from last to first point
        if (isPointOnSegment(mapboxMap.getProjection().toScreenLocation(points.get(points.size() - 1).toLatLng()), mapboxMap.getProjection().toScreenLocation(points.get(0).toLatLng()), newPoint)) {
            return  points.size() - 1;
        }
        return -1;
    }

    // Screen-space test with a 40 px tolerance around the line through p1 and p2
    private boolean isPointNearLine(PointF p1, PointF p2, PointF p3) {
        // Nearly vertical lines, with a horizontal span under 40 px, avoid the slope division and
        // only check that p3.x lies strictly between the ends.
        if (Math.abs(p2.x - p1.x) < 40.0f) {
            if ((p1.x < p3.x && p3.x < p2.x) || (p2.x < p3.x && p3.x < p1.x)) {
                return true;
            }
            return false;
        }
        // Example: p1 (0,0), p2 (100,50) gives m 0.5 and b 0. p3 (40,35) sits 15 px from y 20, so
        // it counts as near.
        float m = (p2.y - p1.y) / (p2.x - p1.x);
        float b = p1.y - (m * p1.x);
        return Math.abs(p3.y - ((m * p3.x) + b)) < 40.0f;
    }

    /**
     * After the line test, p3 must also lie within the segment's span along its longer axis. For
     * (0,0) to (100,50) that is x from 0 to 100.
     */
    private boolean isPointOnSegment(PointF p1, PointF p2, PointF p3) {
        if (!isPointNearLine(p1, p2, p3)) {
            return false;
        }
        float dX = p2.x - p1.x;
        float dY = p2.y - p1.y;
        if (Math.abs(dX) >= Math.abs(dY)) {
            if (dX > 0.0f) {
                return p1.x <= p3.x && p3.x <= p2.x;
            }
            return p2.x <= p3.x && p3.x <= p1.x;
        }
        if (dY > 0.0f) {
            return p1.y <= p3.y && p3.y <= p2.y;
        }
        return p2.y <= p3.y && p3.y <= p1.y;
    }

    private void postPolygonChanged() {
        EventBusHelper.post(new PolygonZone.PolygonRef(editedPolygon));

    }

    private void postPointNotAccepted() {
        EventBusHelper.post(new GeoUtils.MessageEvent(R.string.polygon_point_not_accepted));
    }

    private void postDragNotAccepted() {
        EventBusHelper.post(new GeoUtils.MessageEvent(R.string.polygon_drag_not_accepted));
    }

    /**
     * Only delivered between setPolygon and release, while this editor is registered on the
     * default EventBus.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(@NonNull LambicMapController.MapClickEvent event) {
        addOrMovePoint(event.point);
    }

}
