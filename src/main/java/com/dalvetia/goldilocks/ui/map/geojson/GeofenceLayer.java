/*
 * Draws a circular geofence as two outline rings, the outer boundary and an inner margin, plus a
 * center handle when the zone is editable. updateGeofence acts only on circle-mode zones and tags
 * each ring with "selected" and, for the inner ring, a margin key; the static expressions turn
 * those tags into line color and width. addToStyle attaches the layers and sources, and clear
 * empties both sources.
 */
package com.dalvetia.goldilocks.ui.map.geojson;

import android.graphics.Color;

import com.dalvetia.goldilocks.helpers.GeoUtils;
import com.dalvetia.goldilocks.models.flight.GeoPosition;
import com.dalvetia.goldilocks.models.zone.GeofenceZone;
import com.dalvetia.goldilocks.ui.map.MapConstants;
import com.mapbox.geojson.Feature;
import com.mapbox.geojson.FeatureCollection;
import com.mapbox.geojson.LineString;
import com.mapbox.mapboxsdk.maps.Style;
import com.mapbox.mapboxsdk.style.expressions.Expression;
import com.mapbox.mapboxsdk.style.layers.CircleLayer;
import com.mapbox.mapboxsdk.style.layers.LineLayer;
import com.mapbox.mapboxsdk.style.layers.PropertyFactory;
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource;

import java.util.ArrayList;
import java.util.List;

public class GeofenceLayer {

    /**
     * Uses presence only, so any feature carrying the margin key, as the inner ring does, gets
     * width 1.5 and every other ring 2.5.
     */
    private static final Expression marginWidth = Expression.switchCase(
            Expression.has("line-stroke-is-margin"),
            Expression.literal(1.5f),
            Expression.literal(2.5f)
    );

    /**
     * Selected rings draw orange; others use the geofence stroke color.
     */
    private static final Expression selectedColor = Expression.switchCase(
            Expression.get("selected"),
            MapConstants.Colors.orangeMap,
            MapConstants.Colors.geofenceStroke);
    private final GeoJsonSource circleSource = new GeoJsonSource("circle-geofence-line-source");
    private final GeoJsonSource handleSource = new GeoJsonSource("handle-circle-geofence-circle-source");
    private final LineLayer geofenceLine = new LineLayer("circle-geofence-line-layer", circleSource.getId());
    private final CircleLayer handleLayer;

    /**
     * Package-private, so only classes in this package can create the layer.
     */
    GeofenceLayer() {
        geofenceLine.setProperties(
                PropertyFactory.lineWidth(marginWidth),
                PropertyFactory.lineColor(selectedColor)
        );

        handleLayer = new CircleLayer("handle-circle-geofence-circle-layer", handleSource.getId());
        handleLayer.setProperties(
                PropertyFactory.circleRadius(16f / 2),
                PropertyFactory.circleStrokeColor(Color.BLACK),
                PropertyFactory.circleStrokeWidth(5f / 2),
                PropertyFactory.circleColor(MapConstants.Colors.yellowFull)
        );
    }

    public void updateGeofence(GeofenceZone zone) {
        // Zones not in circle mode return early and leave whatever the sources already show.
        if (!zone.isCircleMode()) {
            return;
        }
        List<Feature> outlines = new ArrayList<>();
        GeoPosition position = zone.getCenter();

        double outerRadius = zone.getRadius();
        double innerRadius = zone.getInnerRadius();

        // Both rings share the zone center and differ only in radius.
        Feature outer = Feature.fromGeometry(LineString.fromLngLats(GeoUtils.circlePoints(position, outerRadius)));
        outer.addBooleanProperty("selected", zone.isSelected());

        outlines.add(outer);

        Feature inner = Feature.fromGeometry(LineString.fromLngLats(GeoUtils.circlePoints(position, innerRadius)));
        inner.addBooleanProperty("selected", zone.isSelected());
        inner.addBooleanProperty("line-stroke-is-margin", true);

        outlines.add(inner);

        circleSource.setGeoJson(FeatureCollection.fromFeatures(outlines));

        // A non-editable zone does not clear the handle source, so a handle from an earlier
        // editable zone stays until clear is called.
        if (zone.isEditable()) {
            handleSource.setGeoJson(position.toPoint());
        }
    }

    public void clear() {
        circleSource.setGeoJson(MapConstants.emptyFeatures);
        handleSource.setGeoJson(MapConstants.emptyFeatures);
    }

    public void addToStyle(Style style) {
        style.addLayer(geofenceLine);
        style.addLayer(handleLayer);
        style.addSource(circleSource);
        style.addSource(handleSource);
    }
}
