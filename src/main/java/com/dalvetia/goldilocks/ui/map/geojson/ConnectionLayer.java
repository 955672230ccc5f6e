/*
 * Marks connection waypoints of connection paths as white circles with a black outline on one
 * circle layer. setConnections rebuilds the whole source from the given paths on each call, and
 * clear empties it. Neither shows anything until addTo has put the source and layer into the
 * style.
 */
package com.dalvetia.goldilocks.ui.map.geojson;

import android.graphics.Color;

import com.delair.delairflightdeck.R;
import com.dalvetia.goldilocks.models.connection.ConnectionPath;
import com.dalvetia.goldilocks.models.connection.WaypointList;
import com.dalvetia.goldilocks.models.flight.GeoPoint;
import com.dalvetia.goldilocks.ui.map.ColorExpressions;
import com.dalvetia.goldilocks.ui.map.MapConstants;
import com.mapbox.geojson.Feature;
import com.mapbox.geojson.FeatureCollection;
import com.mapbox.geojson.Point;
import com.mapbox.mapboxsdk.maps.Style;
import com.mapbox.mapboxsdk.style.expressions.Expression;
import com.mapbox.mapboxsdk.style.layers.CircleLayer;
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource;

import java.util.ArrayList;
import java.util.List;

import static com.mapbox.mapboxsdk.style.layers.PropertyFactory.circleColor;
import static com.mapbox.mapboxsdk.style.layers.PropertyFactory.circleRadius;
import static com.mapbox.mapboxsdk.style.layers.PropertyFactory.circleStrokeColor;
import static com.mapbox.mapboxsdk.style.layers.PropertyFactory.circleStrokeWidth;

public class ConnectionLayer {

    private final CircleLayer layer;
    private final GeoJsonSource source;

    private static final Expression connectionColor = ColorExpressions.colorExpression(R.color.white);

    public ConnectionLayer() {
        // Source and layer ids are fixed, so every instance uses the same ids.
        source = new GeoJsonSource("connections-circle-source");
        layer = new CircleLayer("connections-circle-layer", source.getId());
        layer.setProperties(
                circleRadius(16f),
                circleColor(connectionColor),
                circleStrokeWidth(2.5f),
                circleStrokeColor(Color.BLACK)
        );
    }

    public void addTo(Style style) {
        style.addSource(source);
        style.addLayer(layer);
    }

    public void clear() {
        source.setGeoJson(MapConstants.emptyFeatures);
    }

    /**
     * Every waypoint whose mode is CONNECTION becomes one circle and other modes are skipped. An
     * empty list leaves the map with no circles.
     */
    public void setConnections(List<ConnectionPath> connectionPaths) {
        final List<Feature> features = new ArrayList<>();
        for (ConnectionPath cp : connectionPaths) {
            for (GeoPoint wp : cp.getWaypoints()) {
                if (wp.getMode() == WaypointList.FlightPointType.CONNECTION) {
                    // fromLngLat takes longitude first.
                    features.add(Feature.fromGeometry(Point.fromLngLat(wp.getLng(), wp.getLat())));
                }
            }
        }
        source.setGeoJson(FeatureCollection.fromFeatures(features));
    }
}
