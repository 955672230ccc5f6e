/*
 * Draws a flight path as line features on one line layer and hands its arrows to an ArrowLayer.
 * setPath splits the path into runs whose color changes where the flown part ends. It draws each
 * elevator point as its own circle and cuts the line around it, so the line stops and restarts 80
 * from the elevator. PathFeatures builds the geometry and adds an arrow per segment. addTo and
 * clear act on both layers together.
 */
package com.dalvetia.goldilocks.ui.map.geojson;

import com.dalvetia.goldilocks.models.flight.GeoPoint;
import com.dalvetia.goldilocks.ui.map.MapConstants;
import com.mapbox.geojson.Feature;
import com.mapbox.geojson.FeatureCollection;
import com.mapbox.geojson.Point;
import com.mapbox.mapboxsdk.maps.Style;
import com.mapbox.mapboxsdk.style.expressions.Expression;
import com.mapbox.mapboxsdk.style.layers.LineLayer;
import com.mapbox.mapboxsdk.style.layers.PropertyFactory;
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource;

import java.util.ArrayList;
import java.util.List;

public class FlightPathLayer {

    private final LineLayer layer;
    private final GeoJsonSource source;

    /**
     * Lines whose is-flown property is true use the flown color.
     */
    private final static Expression flownColor = Expression.switchCase(Expression.get("is-flown"), MapConstants.Colors.strokeActiveFlown, MapConstants.Colors.strokeActive);

    private final ArrowLayer arrowLayer;

    public FlightPathLayer(String namePrefix, ArrowLayer arrowLayer) {
        this.arrowLayer = arrowLayer;
        source = new GeoJsonSource(namePrefix);
        layer = new LineLayer(namePrefix, source.getId()); // has same id as the source

        layer.setProperties(
                PropertyFactory.lineWidth(2f),
                PropertyFactory.lineColor(flownColor)
        );
    }

    public void addTo(Style style) {
        style.addSource(source);
        style.addLayer(layer);
        arrowLayer.addTo(style);
    }

    public void setPath(List<GeoPoint> pathPoints, int flownIndex) {
        final List<Feature> lines = new ArrayList<>();

        final ArrowLayer.ArrowBuilder arrowBuilder = new ArrowLayer.ArrowBuilder();
        List<Point> linePoints = new ArrayList<>(pathPoints.size());
        // These are the flags of an unflown run, which all segments keep when flownIndex is
        // negative.
        ArrowLayer.ArrowFlags arrowFlags = new ArrowLayer.ArrowFlags.ArrowFlagsBuilder().setIsFromDrone(true).build();

        boolean currentLineActive = false;
        GeoPoint lastPoint = null;
        Feature f;

        for (int i = 0; i < pathPoints.size(); i++) {
            GeoPoint p = pathPoints.get(i);

            // flownIndex is inclusive: with flownIndex 2 and five points, points 0 to 2 are flown
            // and the switch happens at point 3.
            boolean flown = i <= flownIndex;
            // At a switch the open run is closed and the new one starts from its last point, so
            // flown and unflown lines join without a gap. In the example the unflown line starts
            // at point 2.
            if (currentLineActive != flown) {
                if (!linePoints.isEmpty()) {
                    f = PathFeatures.buildLine(linePoints, arrowBuilder, arrowFlags);
                    setFlownProperty(f, currentLineActive);
                    lines.add(f);
                    Point last = linePoints.get(linePoints.size() - 1);
                    linePoints = new ArrayList<>();
                    linePoints.add(last);
                }
                arrowFlags = new ArrowLayer.ArrowFlags.ArrowFlagsBuilder()
                        .setIsFromDrone(true)
                        .setIsFlown(flown)
                        .build();
                currentLineActive = flown;
            }

            if (p.isElevator()) {
                // elevator point: draw its own line and finish off the current line
                f = PathFeatures.lineFeature(p);
                setFlownProperty(f, i <= flownIndex);
                lines.add(f);

                // optionally build line from last point to new
                Point pathStart = PathFeatures.findStartPoint(pathPoints, i, lastPoint, p);
                if (pathStart != null) {
                    linePoints.add(pathStart);
                }
                if (!linePoints.isEmpty()) {
                    f = PathFeatures.buildLine(linePoints, arrowBuilder, arrowFlags);
                    setFlownProperty(f, currentLineActive);
                    lines.add(f);
                    linePoints = new ArrayList<>(); //new line
                }
                //start connecting
                Point pathEnd = PathFeatures.findEndPoint(pathPoints, i, p);
                if (pathEnd != null) {
                    linePoints.add(pathEnd);
                }

            } else if (lastPoint == null || !lastPoint.isElevator()) {
                linePoints.add(Point.fromLngLat(p.getLng(), p.getLat()));
            }
            lastPoint = p;
        }

        //finish off
        f = PathFeatures.buildLine(linePoints, arrowBuilder, arrowFlags);
        setFlownProperty(f, currentLineActive);
        lines.add(f);

        //update rendering
        source.setGeoJson(FeatureCollection.fromFeatures(lines));
        // The arrows of every run replace those shown before.
        arrowLayer.setFeatures(arrowBuilder.getFeatures());
    }

    public void clear() {
        source.setGeoJson(MapConstants.emptyFeatures);
        arrowLayer.clear();
    }

    private void setFlownProperty(Feature feature, boolean flown) {
        feature.addBooleanProperty("is-flown", flown);
    }
}
