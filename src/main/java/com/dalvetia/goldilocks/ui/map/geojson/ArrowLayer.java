/*
 * Draws direction arrows as icons of one symbol layer fed by a GeoJSON source. ArrowBuilder turns
 * path segments into point features placed near each segment's middle, each with a rotation and
 * three boolean flags written by ArrowFlags. setFeatures then hands the collected list to the
 * source. The layer's expressions read those properties per feature to pick the icon and its
 * rotation, so the property names here and in the builder must match.
 */
package com.dalvetia.goldilocks.ui.map.geojson;

import com.dalvetia.goldilocks.helpers.GeoUtils;
import com.dalvetia.goldilocks.models.flight.GeoPoint;
import com.dalvetia.goldilocks.ui.map.MapConstants;
import com.mapbox.geojson.Feature;
import com.mapbox.geojson.FeatureCollection;
import com.mapbox.geojson.Point;
import com.mapbox.mapboxsdk.maps.Style;
import com.mapbox.mapboxsdk.style.expressions.Expression;
import com.mapbox.mapboxsdk.style.layers.SymbolLayer;
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource;

import java.util.ArrayList;
import java.util.List;

import static com.mapbox.mapboxsdk.style.expressions.Expression.get;
import static com.mapbox.mapboxsdk.style.layers.Property.ICON_ROTATION_ALIGNMENT_MAP;
import static com.mapbox.mapboxsdk.style.layers.PropertyFactory.iconAllowOverlap;
import static com.mapbox.mapboxsdk.style.layers.PropertyFactory.iconIgnorePlacement;
import static com.mapbox.mapboxsdk.style.layers.PropertyFactory.iconImage;
import static com.mapbox.mapboxsdk.style.layers.PropertyFactory.iconRotate;
import static com.mapbox.mapboxsdk.style.layers.PropertyFactory.iconRotationAlignment;

public class ArrowLayer {
    private final SymbolLayer layer;

    private final GeoJsonSource source;

    /**
     * switchCase takes the first true condition, so no-fly-zone beats flown, which beats
     * from-drone. A feature that is both flown and from the drone shows "arrow-icon-flown", and
     * one with every flag false gets "arrow-icon".
     */
    private static final Expression iconExpression =
            Expression.switchCase(
                    Expression.get(
                            "in-no-fly-zone"), Expression.literal("arrow-icon-in-no-fly-zone"),
                    Expression.get("is-flown"), Expression.literal("arrow-icon-flown"),
                    Expression.get("is-from-drone"), Expression.literal("arrow-icon-from_drone"),
                    Expression.literal("arrow-icon")
            );

    public ArrowLayer(String namePrefix) {
        source = new GeoJsonSource(namePrefix + "-symbol-source");
        layer = new SymbolLayer(namePrefix + "-symbol-layer", source.getId());
        // Icons rotate with the map and ignore collisions, so every arrow stays drawn and keeps
        // pointing along its segment as the map turns.
        layer.setProperties(
                iconImage(iconExpression),
                iconRotationAlignment(ICON_ROTATION_ALIGNMENT_MAP),
                iconIgnorePlacement(true),
                iconAllowOverlap(true),
                iconRotate(get("rotation-value")));
    }

    public void addTo(Style style) {
        style.addSource(source);
        style.addLayer(layer);
    }

    public void setFeatures(List<Feature> arrows) {
        // Replaces all arrows previously shown by this layer.
        source.setGeoJson(FeatureCollection.fromFeatures(arrows));
    }

    public void clear() {
        source.setGeoJson(MapConstants.emptyFeatures);
    }

    @SuppressWarnings("WeakerAccess")
    static class ArrowBuilder {
        /**
         * Collects features across many addSegment calls, so one builder can gather the arrows of
         * several lines.
         */
        private final List<Feature> features = new ArrayList<>();

        void addSegment(GeoPoint start, GeoPoint end, ArrowFlags flags) {
            final double distance = start.distanceTo(end);
            // Segments of 2 or less, in distanceTo's units, get no arrow.
            if (distance > 2) {
                final double heading = GeoUtils.getHeading(start, end);
                // The arrow sits at 49% of the segment length from the start, along its heading.
                // For a segment of length 100 that is 49 from the start.
                final Point arrowPoint = GeoUtils.offsetPosition(start.toCoordinate(), distance * 0.49, heading).toPoint();

                final Feature feature = Feature.fromGeometry(arrowPoint);
                // Read per feature by the layer's iconRotate expression.
                feature.addNumberProperty("rotation-value", heading);
                flags.applyTo(feature);

                features.add(feature);
            }
        }

        void addSegment(Point start, Point end, ArrowFlags flags) {
            // Latitude and longitude are read by name, so GeoJSON's longitude-first order does not
            // reach GeoPoint.
            final GeoPoint startPos = new GeoPoint(start.latitude(), start.longitude());
            final GeoPoint endPos = new GeoPoint(end.latitude(), end.longitude());
            addSegment(startPos, endPos, flags);
        }

        List<Feature> getFeatures() {
            // Returns a copy, so later addSegment calls do not change a list already handed to
            // setFeatures.
            return new ArrayList<>(features);
        }
    }

    @SuppressWarnings("WeakerAccess")
    static class ArrowFlags {
        private final boolean inNoFlyZone;
        private final boolean isFromDrone;
        private final boolean isFlown;

        ArrowFlags(boolean inNoFlyZone, boolean isFromDrone, boolean isFlown) {
            this.inNoFlyZone = inNoFlyZone;
            this.isFromDrone = isFromDrone;
            this.isFlown = isFlown;
        }

        private void applyTo(Feature feature) {
            feature.addBooleanProperty("in-no-fly-zone", inNoFlyZone);
            feature.addBooleanProperty("is-from-drone", isFromDrone);
            feature.addBooleanProperty("is-flown", isFlown);
        }

        public static class ArrowFlagsBuilder {
            /**
             * Any flag not set stays false.
             */
            private boolean inNoFlyZone = false;
            private boolean isFromDrone = false;
            private boolean isFlown = false;

            public ArrowFlagsBuilder setInNoFlyZone(boolean inNoFlyZone) {
                this.inNoFlyZone = inNoFlyZone;
                return this;
            }

            public ArrowFlagsBuilder setIsFromDrone(boolean fromDrone) {
                this.isFromDrone = fromDrone;
                return this;
            }

            public ArrowFlagsBuilder setIsFlown(boolean isFlown) {
                this.isFlown = isFlown;
                return this;
            }

            public ArrowFlags build() {
                return new ArrowFlags(inNoFlyZone, isFromDrone, isFlown);
            }
        }
    }
}
