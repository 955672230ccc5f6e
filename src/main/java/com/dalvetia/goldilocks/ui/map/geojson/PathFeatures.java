/*
 * Geometry helpers for FlightPathLayer. They build a circle of radius 80 around an elevator point
 * and the points where a path leaves and rejoins that circle. They also build line features whose
 * segments feed an ArrowBuilder.
 */
package com.dalvetia.goldilocks.ui.map.geojson;

import com.dalvetia.goldilocks.helpers.GeoUtils;
import com.dalvetia.goldilocks.models.connection.WaypointList;
import com.dalvetia.goldilocks.models.flight.GeoPoint;
import com.mapbox.geojson.Feature;
import com.mapbox.geojson.LineString;
import com.mapbox.geojson.Point;

import java.util.List;

class PathFeatures {

    /**
     * Returns a point 80 from current toward previous, or null when there is no previous point or
     * the gap is too short.
     */
    static Point findStartPoint(List<GeoPoint> pathPoints, int pathIndex, GeoPoint previous, GeoPoint current) {
        if (previous == null) {
            return null;
        }

        double heading = GeoUtils.getHeading(current, previous);
        Point extension = GeoUtils.offsetPosition(current.toCoordinate(), 80, heading).toPoint();

        // When the point two back is also an elevator, both circles take 80 each. The extension is
        // then used only if the two elevators are more than 160 apart.
        int indexPre = pathIndex - 2;
        if (indexPre >= 0) {
            GeoPoint p = pathPoints.get(indexPre);
            if (p.isElevator()) {
                if (p.distanceTo(current) > 160) {
                    return extension;
                } else {
                    return null;
                }
            } else if (previous.distanceTo(current) > 80) {
                return extension;
            }
        } else {
            // With fewer than two earlier points the extension is always used.
            return extension;
        }
        return null;
    }

    /**
     * Returns a point 80 from current toward the point two ahead, or null when that point does not
     * exist or lies within 80.
     */
    static Point findEndPoint(List<GeoPoint> pathPoints, int pathIndex, GeoPoint current) {
        final int indexPost = pathIndex + 2;
        if (indexPost < pathPoints.size()) {
            GeoPoint next = pathPoints.get(indexPost);
            // An invisible connection landing two ahead is passed over for the point three ahead,
            // when one exists.
            if (next.getMode() == WaypointList.FlightPointType.CONNECTION_LANDING_INVISIBLE) {
                final int indexPost2 = pathIndex + 3;
                if (indexPost2 < pathPoints.size()) {
                    next = pathPoints.get(indexPost2);
                }
            }
            if (next.distanceTo(current) > 80) {
                final double heading = GeoUtils.getHeading(current, next);
                return GeoUtils.offsetPosition(current.toCoordinate(), 80, heading).toPoint();
            }
        }
        return null;
    }

    static Feature lineFeature(GeoPoint p) {
        // A ring of circle points with radius 80 around p, drawn as a line.
        return Feature.fromGeometry(LineString.fromLngLats(GeoUtils.circlePoints(p.toCoordinate(), 80)));
    }

    static Feature buildLine(List<Point> pathPoints, ArrowLayer.ArrowBuilder arrowBuilder, ArrowLayer.ArrowFlags flags) {
        final Feature f = Feature.fromGeometry(LineString.fromLngLats(pathPoints));
        Point last = null;
        // Each consecutive pair adds one arrow, subject to ArrowBuilder's minimum length.
        for (Point p : pathPoints) {
            if (last != null) {
                arrowBuilder.addSegment(last, p, flags);
            }
            last = p;
        }
        return f;
    }
}
