/*
 * Draws a planned flight path as line segments with direction arrows and a termination circle,
 * marking no-fly-zone and unreachable parts. updatePath splits the path at upTo into a reachable
 * prefix and an unreachable remainder, builds line features for both and for an optional
 * connection path, then sends lines to lineSource, the upTo point to terminationSource and the
 * arrows gathered in one shared builder to the ArrowLayer. Elevator waypoints cut the path into
 * separate runs, each with its own feature. addToStyle must run before updates appear, and clear
 * empties all three outputs.
 */
package com.dalvetia.goldilocks.ui.map.geojson;

import com.dalvetia.goldilocks.models.FlightManagerProvider;
import com.dalvetia.goldilocks.models.flight.GeoPoint;
import com.dalvetia.goldilocks.models.connection.ConnectionPath;
import com.dalvetia.goldilocks.models.connection.WaypointList;
import com.dalvetia.goldilocks.ui.map.MapConstants;
import com.dalvetia.goldilocks.ui.map.MapStyleExpressions;
import com.mapbox.geojson.Feature;
import com.mapbox.geojson.FeatureCollection;
import com.mapbox.geojson.LineString;
import com.mapbox.geojson.Point;
import com.mapbox.mapboxsdk.maps.Style;
import com.mapbox.mapboxsdk.style.expressions.Expression;
import com.mapbox.mapboxsdk.style.layers.CircleLayer;
import com.mapbox.mapboxsdk.style.layers.LineLayer;
import com.mapbox.mapboxsdk.style.layers.PropertyFactory;
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource;

import java.util.ArrayList;
import java.util.List;

/**
 * Handles the flight path layers
 */
public class FlightPlanPathLayer {
    /**
     * The ArrowLayer is added to the style, fed arrows and cleared together with this layer.
     */
    public FlightPlanPathLayer(ArrowLayer listener) {
        this.listener = listener;
        //Initialize the line layer
        lineSource = new GeoJsonSource("flight-path-line-source");
        lineLayer = new LineLayer("flight-path-line-layer", lineSource.getId());
        // Opacity is chosen per feature from the "flight-path-unreachable" flag through
        // unreachableOpacity.
        lineLayer.setProperties(PropertyFactory.lineWidth(2.0f),
                PropertyFactory.lineColor(MapStyleExpressions.noFlyZoneExpression()),
                PropertyFactory.lineOpacity(unreachableOpacity));

        //Initialize the circle layer
        terminationSource = new GeoJsonSource("flight-path-termination-point-circle-source");
        terminationLayer = new CircleLayer("flight-path-termination-point-circle-layer",
                terminationSource.getId());
        // Radius of 8 for the point marking where the reachable path ends.
        terminationLayer.setProperties(PropertyFactory.circleColor(MapStyleExpressions.noFlyZoneExpression()),
                PropertyFactory.circleRadius(16f / 2));
    }

    public void addToStyle(Style style) {
        style.addSource(lineSource);
        style.addLayer(lineLayer);
        style.addSource(terminationSource);
        style.addLayer(terminationLayer);
        // Hands the same style to the arrow layer so it can add its own source and layer.
        listener.addTo(style);
    }


    /**
     * Updates the flight path features
     */
    public void updatePath(List<GeoPoint> flightPath, ConnectionPath connection, boolean addBase, GeoPoint upTo) {
        // Both parts start empty, so if upTo is not in the path nothing of the path is drawn,
        // though the termination circle still is.
        List<GeoPoint> before = new ArrayList<>();
        List<GeoPoint> after = new ArrayList<>();

        if (upTo == null) {
            before = flightPath;
        } else {

            // indexOf finds the first point equal to upTo.
            int index = flightPath.indexOf(upTo);
            if (index != -1) {
                // upTo lies in both sublists so the two drawn parts meet there: with five points
                // and upTo at index 2, before holds points 0 to 2 and after holds 2 to 4.
                before = flightPath.subList(0, index + 1);
                after = flightPath.subList(index, flightPath.size());
            }
        }
        List<Feature> result = new ArrayList<>();

        ArrowLayer.ArrowBuilder ab = new ArrowLayer.ArrowBuilder();
        boolean inNoFlyZone = false;

        // A complete connection, or a matching group found for the reachable part, sets one no-fly
        // flag that applies to the reachable part, the connection and the termination point.
        if (connection != null && connection.isComplete()) {
            inNoFlyZone = true;
        } else if (FlightManagerProvider.getInstance().getFlightManager().hasMatchingGroup(before)) {
            inNoFlyZone = true;
        }

        result.addAll(buildFeatureList(before, ab, true, inNoFlyZone));
        // The remainder is drawn only when addBase is set, flagged unreachable and checked for
        // matching groups on its own.
        if (addBase && !after.isEmpty()) {
            // In this case, the path is unreachable
            result.addAll(buildFeatureList(after, ab, false, FlightManagerProvider.getInstance().getFlightManager().hasMatchingGroup(after)));
        }
        // A connection is drawn whenever one is given, complete or not.
        if (connection != null) {
            result.addAll(buildFeatures(connection, ab, inNoFlyZone));
        }
        lineSource.setGeoJson(FeatureCollection.fromFeatures(result));
        updateTerminationPoint(upTo, inNoFlyZone);
        // Every part shares one ArrowBuilder, so its arrows are read once after all lines are
        // built.
        listener.setFeatures(ab.getFeatures());
    }

    /**
     * Reset the entire flight path layer.
     */
    public void clear() {
        lineSource.setGeoJson(MapConstants.emptyFeatures);
        terminationSource.setGeoJson(MapConstants.emptyFeatures);
        listener.clear();
    }


    /**
     * Builds a {@link Feature} from a list of {@link Point}
     */
    private Feature toFeature(List<Point> pts, ArrowLayer.ArrowBuilder arrowBuilder, ArrowLayer.ArrowFlags statusFlags, boolean isReachable) {
        // Only reachable runs go through PathFeatures.buildLine with the arrow builder;
        // unreachable runs become plain LineStrings and never touch it.
        if (isReachable) {
            return PathFeatures.buildLine(pts, arrowBuilder, statusFlags);
        } else {
            return Feature.fromGeometry(LineString.fromLngLats(pts));
        }
    }

    private List<Feature> buildFeatures(ConnectionPath connection, ArrowLayer.ArrowBuilder arrowBuilder, boolean inNoFlyZone) {
        List<GeoPoint> flightPath = new ArrayList<>();
        // Hidden landing points are dropped here; buildFeatureList skips the same mode again.
        for (GeoPoint p : connection.getWaypoints()) {
            if (p.getMode() == WaypointList.FlightPointType.CONNECTION_LANDING_INVISIBLE) {
                continue;
            }
            flightPath.add(p);
        }
        return buildFeatureList(flightPath, arrowBuilder, true, inNoFlyZone);
    }

    /**
     * Cuts the points into polyline runs at each elevator point. An elevator gets its own feature
     * from PathFeatures.lineFeature, the run built so far is ended with the start point found for
     * it and emitted, and a new run begins from the elevator's end point. Either found point may
     * be null and is then left out.
     */
    private List<Feature> buildFeatureList(List<GeoPoint> connectionPoints, ArrowLayer.ArrowBuilder arrowBuilder, boolean isReachable, boolean inNoFlyZone) {
        List<Point> currentPoints = new ArrayList<>();
        List<Feature> featureList = new ArrayList<>();
        // One set of flags is shared by every run of this list.
        ArrowLayer.ArrowFlags statusFlags = new ArrowLayer.ArrowFlags.ArrowFlagsBuilder().setInNoFlyZone(inNoFlyZone).build();
        GeoPoint lastAddedPoint = null;
        for (int i = 0; i < connectionPoints.size(); i++) {
            GeoPoint p = connectionPoints.get(i);
            if (p.getMode() == WaypointList.FlightPointType.CONNECTION_LANDING_INVISIBLE) {
                continue;
            }
            if (p.isElevator()) {
                Feature lineToAdd = PathFeatures.lineFeature(p);
                applyFlightPathFlags(lineToAdd, inNoFlyZone, isReachable);
                featureList.add(lineToAdd);
                Point startPoint = PathFeatures.findStartPoint(connectionPoints, i, lastAddedPoint, p);
                if (startPoint != null) {
                    currentPoints.add(startPoint);
                }
                if (!currentPoints.isEmpty()) {
                    Feature feature = toFeature(currentPoints, arrowBuilder, statusFlags, isReachable);
                    applyFlightPathFlags(feature, inNoFlyZone, isReachable);
                    featureList.add(feature);
                    currentPoints = new ArrayList<>();
                }
                Point endPoint = PathFeatures.findEndPoint(connectionPoints, i, p);
                if (endPoint != null) {
                    currentPoints.add(endPoint);
                }
            } else {
                // A plain point right after an elevator is left out, because that elevator's end
                // point has already begun the new run.
                if (lastAddedPoint == null || !lastAddedPoint.isElevator()) {
                    currentPoints.add(Point.fromLngLat(p.getLng(), p.getLat()));
                }
            }
            // Holds the previous kept point, elevator or not; hidden points do not change it.
            lastAddedPoint = p;
        }
        // Emits the last run; an empty input list gives an empty feature list.
        if (!currentPoints.isEmpty()) {
            Feature feature = toFeature(currentPoints, arrowBuilder, statusFlags, isReachable);
            applyFlightPathFlags(feature, inNoFlyZone, isReachable);
            featureList.add(feature);

        }
        return featureList;
    }

    private void updateTerminationPoint(GeoPoint upTo, boolean inNoFlyZone) {
        if (upTo != null) {
            Feature feature = Feature.fromGeometry(Point.fromLngLat(upTo.getLng(), upTo.getLat()));
            feature.addBooleanProperty("in-no-fly-zone", inNoFlyZone);
            // A single point feature replaces whatever the source held.
            terminationSource.setGeoJson(feature);
        } else {
            terminationSource.setGeoJson(MapConstants.emptyFeatures);
        }
    }

    /**
     * Every path feature gets both flags, which the layers' expressions read for color and
     * opacity.
     */
    private void applyFlightPathFlags(Feature feature, boolean inNoFlyZone, boolean isReachable) {
        //Sets whether this feature lies in a no fly zone
        feature.addBooleanProperty("in-no-fly-zone", inNoFlyZone);
        //Can be sketched or not, based on reachability
        feature.addBooleanProperty("flight-path-unreachable", !isReachable);
    }

    //Unreachable parts of the flight path are drawn with a lower opacity
    private static final Expression unreachableOpacity = Expression.switchCase(Expression.get("flight-path-unreachable"),
            Expression.literal(0.4f), Expression.literal(1.0f));


    /**
     * Sources and layers are built once in the constructor and reused for every update.
     */
    private final GeoJsonSource lineSource;
    private final LineLayer lineLayer;
    private final GeoJsonSource terminationSource;
    private final CircleLayer terminationLayer;
    private final ArrowLayer listener;

}
