/*
 * Turns landing strips into line and point features in one GeoJSON source. Hidden strips are
 * skipped, disabled ones become a single point flagged "show-as-circle", and enabled ones become
 * four lines: a cross at the center, an elliptical exit arc, a bearing line behind the center and
 * a side turn circle. Every feature gets the same state flags from applyProperties for the style
 * expressions of the layers that read this source. The owner adds the source to a style and builds
 * the layers that draw it.
 */
package com.dalvetia.goldilocks.ui.map.geojson;

import com.dalvetia.goldilocks.helpers.GeoUtils;
import com.dalvetia.goldilocks.models.flight.GeoPosition;
import com.dalvetia.goldilocks.models.zone.LandingStrip;
import com.dalvetia.goldilocks.ui.map.MapConstants;
import com.mapbox.geojson.Feature;
import com.mapbox.geojson.FeatureCollection;
import com.mapbox.geojson.LineString;
import com.mapbox.geojson.Point;
import com.mapbox.mapboxsdk.maps.Style;
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource;

import java.util.ArrayList;
import java.util.List;

class RouteSource {

    private final GeoJsonSource source;

    /**
     * The source is supplied by the owner, which builds its layers on the same source id.
     */
    RouteSource(GeoJsonSource source) {
        this.source = source;
    }

    void addToStyle(Style style) {
        style.addSource(source);
    }

    void updateFeatures(List<LandingStrip> landingStrips, boolean isFlown) {

        List<Feature> result = new ArrayList<>();

        for (LandingStrip strip : landingStrips) {
            // Hidden strips produce no feature at all.
            if (!strip.isVisible()) {
                continue;
            }
            if (!strip.isEnabled()) {
                //Not enabled, display just as circle mark
                Feature turnPoint = Feature.fromGeometry(strip.getCenter().toPoint());
                applyProperties(turnPoint, strip, isFlown);
                // This key is what marks a feature as a point to draw as a circle.
                turnPoint.addBooleanProperty("show-as-circle", true);
                result.add(turnPoint);
                continue;
            }
            Feature lzCenterMark = buildCornerMarks(strip.getCenter(), strip.getHeading());
            applyProperties(lzCenterMark, strip, isFlown);
            Feature arc = buildArc(strip);
            applyProperties(arc, strip, isFlown);

            Feature bearingLine = buildBearingLine(strip);
            applyProperties(bearingLine, strip, isFlown);

            Feature sideLine = buildSideLine(strip);
            applyProperties(sideLine, strip, isFlown);

            result.add(lzCenterMark);
            result.add(arc);
            result.add(bearingLine);
            result.add(sideLine);
        }

        // Create a FeatureCollection from the features
        FeatureCollection collection = FeatureCollection.fromFeatures(result);
        // Replaces all previous features; an empty or fully hidden list leaves the source empty.
        source.setGeoJson(collection);
    }

    /**
     * Reset the source for this layer
     */
    void clear() {
        source.setGeoJson(MapConstants.emptyFeatures);
    }


    /**
     * One line that returns to the center between corners gives 7 points and four spokes, at 45,
     * 135, 225 and 315 degrees from the heading, each of length 3 via GeoUtils.offsetPosition.
     */
    private Feature buildCornerMarks(GeoPosition position, float headingDegrees) {
        List<Point> cornerPoints = new ArrayList<>();
        Point centerOfLZ = position.toPoint();
        double distance = 3;
        cornerPoints.add(GeoUtils.offsetPosition(position, distance, 45f + headingDegrees).toPoint());
        cornerPoints.add(centerOfLZ);
        cornerPoints.add(GeoUtils.offsetPosition(position, distance, 135f + headingDegrees).toPoint());
        cornerPoints.add(centerOfLZ);
        cornerPoints.add(GeoUtils.offsetPosition(position, distance, 225f + headingDegrees).toPoint());
        cornerPoints.add(centerOfLZ);
        cornerPoints.add(GeoUtils.offsetPosition(position, distance, 315f + headingDegrees).toPoint());
        return Feature.fromGeometry(LineString.fromLngLats(cornerPoints));
    }

    private Feature buildArc(LandingStrip strip) {
        // The exit arc is an ellipse whose long axis runs along the heading. With entry length 30
        // and width 10 the radius is 20 and the center moves 10 ahead of the strip center, so the
        // arc reaches 10 behind the center and 30 ahead, with a half-width of half the exit
        // length.
        float radius = (strip.getEntryLength() + strip.getEntryWidth()) / 2f;

        Point exitCircleCenter = GeoUtils.offsetPosition(strip.getCenter(), radius - strip.getEntryWidth(), strip.getHeading()).toPoint();
        List<Point> circlePoints = buildCircle(exitCircleCenter, radius, strip.getExitLength() / 2f, strip.getHeading());
        return Feature.fromGeometry(LineString.fromLngLats(circlePoints));
    }

    private Feature buildBearingLine(LandingStrip strip) {
        List<Point> bearingLinePoints = new ArrayList<>();
        bearingLinePoints.add(strip.getCenter().toPoint());
        // Heading plus 180 points back along the approach, so the line runs from the strip center
        // to a point offset behind it.
        bearingLinePoints.add(GeoUtils.offsetPosition(strip.getCenter(), strip.getOffset(), strip.getHeading() + 180).toPoint());
        return Feature.fromGeometry(LineString.fromLngLats(bearingLinePoints));

    }

    private Feature buildSideLine(LandingStrip strip) {
        float radius = strip.getTurnRadius() / 2f;

        // A left entry circle lies 90 degrees left of the heading; any other value puts it on the
        // right.
        float strafeAngle = strip.getEntryCircle() == LandingStrip.EntryCircle.ENTRY_CIRCLE_LEFT ? -90f : 90f;
        GeoPosition runwayCenter = GeoUtils.offsetPosition(strip.getCenter(), strip.getOffset(), strip.getHeading() + 180);
        // The circle center sits one radius to the side of the runway center, so the circle passes
        // through that point: turn radius 40 gives a circle of radius 20 centered 20 to the side.
        GeoPosition p1 = GeoUtils.offsetPosition(runwayCenter, radius, strafeAngle + strip.getHeading());
        return Feature.fromGeometry(LineString.fromLngLats(GeoUtils.circlePoints(p1, radius)));
    }

    /**
     * Applies all boolean flag properties for a feature
     */
    private void applyProperties(Feature feature, LandingStrip area, boolean isFlown) {
        feature.addBooleanProperty("selected", area.isSelected());
        feature.addBooleanProperty("editable", area.isEditable());
        feature.addBooleanProperty("in-no-fly-zone", area.isValid());
        // Imported and locked strips both count as from the drone.
        feature.addBooleanProperty("is-from-drone", area.isImported() || area.isLocked());
        feature.addBooleanProperty("is-flown", isFlown);
    }


    /**
     * Samples one point per degree of an ellipse rotated clockwise from north by rotationDegrees:
     * cx is the north offset in meters and cy the east offset, then both are turned into degrees
     * around the center. The closing point gives 361 points.
     */
    private List<Point> buildCircle(Point circleCenter, float longAxis, float shortAxis, float rotationDegrees) {
        double rotation = Math.toRadians(rotationDegrees);
        List<Point> circlePoints = new ArrayList<>();
        for (int i = 0; i < 360; i++) {
            double angle = Math.toRadians(i);
            double cx = longAxis * Math.cos(angle) * Math.cos(rotation) - shortAxis * Math.sin(angle) * Math.sin(rotation);
            double cy = longAxis * Math.cos(angle) * Math.sin(rotation) + shortAxis * Math.sin(angle) * Math.cos(rotation);
            double latitude = GeoUtils.metersToLatitude(cx) + circleCenter.latitude();
            //Correct shape of the drawn circles, relative to latitude
            double longitude = GeoUtils.metersToLongitude(cy, circleCenter.latitude()) + circleCenter.longitude();
            circlePoints.add(Point.fromLngLat(longitude, latitude));
        }
        //Force closure
        circlePoints.add(circlePoints.get(0));
        return circlePoints;
    }

}
