/*
 * Turns takeoff zones into line geometry for a map GeoJSON source. The caller registers the source
 * once through addToStyle. Each updateFeatures call then replaces the whole collection with one
 * feature per visible takeoff, and clear swaps in the shared empty collection. Each feature is a
 * single LineString that traces the square zone outline and then an arrow along the heading. It
 * carries boolean properties that style layers can filter on.
 */
package com.dalvetia.goldilocks.ui.map.geojson;

import androidx.annotation.NonNull;

import com.dalvetia.goldilocks.helpers.GeoUtils;
import com.dalvetia.goldilocks.models.flight.GeoPosition;
import com.dalvetia.goldilocks.models.zone.Takeoff;
import com.dalvetia.goldilocks.ui.map.MapConstants;
import com.mapbox.geojson.Feature;
import com.mapbox.geojson.FeatureCollection;
import com.mapbox.geojson.LineString;
import com.mapbox.geojson.Point;
import com.mapbox.mapboxsdk.maps.Style;
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

class FlightAreaLayer {
    private final GeoJsonSource source;

    FlightAreaLayer(@NonNull GeoJsonSource source){
        this.source = source;
    }

    void addToStyle(@NonNull Style style){
        style.addSource(source);
    }

    /**
     * Rebuilds the collection from scratch on every call, so takeoffs missing from the list or
     * hidden vanish from the map, and an empty list leaves an empty collection. loadLocated and
     * isFlown apply alike to every feature built in one call.
     */
    void updateFeatures(@NonNull List<Takeoff> takeoffs, boolean loadLocated, boolean isFlown){
        List<Feature> features = new ArrayList<>();
        for(Takeoff takeoff : takeoffs){
            if(!takeoff.isVisible()){
                continue;
            }
            Feature feature = buildFeature(takeoff, loadLocated);
            feature.addBooleanProperty("selected", takeoff.isSelected());
            feature.addBooleanProperty("editable", takeoff.isEditable());
            feature.addBooleanProperty("in-no-fly-zone", takeoff.isValid());
            feature.addBooleanProperty("is-from-drone", takeoff.isFromMessage());
            feature.addBooleanProperty("is-flown", isFlown);
            features.add(feature);
        }
        source.setGeoJson(FeatureCollection.fromFeatures(features));
    }

    void clear(){
        source.setGeoJson(MapConstants.emptyFeatures);
    }

    /**
     * The outline is a square of side width centred on the takeoff centre. For width 100,
     * halfWidth is 50 and centerline lies 50 ahead of the centre. wingTip1 and wingTip2 lie 50 to
     * either side of it. wingTip3 is 100 back from wingTip2 and wingTip4 is 100 across from that,
     * so every edge lies 50 from the centre.
     */
    private Feature buildFeature(@NonNull Takeoff takeoff, boolean loadLocated){
        GeoPosition coords = takeoff.getCenter();
        float angle = takeoff.getHeading();
        float takeoffLength = takeoff.getWidth();
        float halfWidth = takeoffLength/2;
        float extendRight = 0;

        final double E = 30;
        final double A = halfWidth;
        final float C = 80;
        final float F = extendRight + 45;

        // Outline of the zone, then an arrow starting from its center line along the heading
        GeoPosition centerline = GeoUtils.offsetPosition(coords, A, extendRight + angle);
        // The arrow tip lies offset minus halfWidth ahead of centerline, which is offset ahead of
        // the centre, and 80 less when loadLocated is set. For offset 200 and width 100 that is
        // 150 past centerline, or 70 past it with loadLocated.
        GeoPosition pointA = GeoUtils.offsetPosition(centerline, (loadLocated ? takeoff.getOffset() - C : takeoff.getOffset()) - halfWidth, extendRight + angle);
        // The two 30-long barbs leave the tip at heading+225 and heading+135 (F is 45 because
        // extendRight is 0), so both point back toward the zone.
        GeoPosition pointB = GeoUtils.offsetPosition(pointA, E, F + 180 + angle);
        GeoPosition pointC = GeoUtils.offsetPosition(pointA, E, F + 90 + angle);

        GeoPosition wingTip1 = GeoUtils.offsetPosition(centerline, A, extendRight + 90 + angle);
        GeoPosition wingTip2 = GeoUtils.offsetPosition(centerline, A, extendRight + 270 + angle);
        GeoPosition wingTip3 = GeoUtils.offsetPosition(wingTip2, takeoffLength, extendRight + 180 + angle);
        GeoPosition wingTip4 = GeoUtils.offsetPosition(wingTip3, takeoffLength, extendRight + 90 + angle);

        // The order draws one open polyline: around the square and back to centerline, out to the
        // tip, to one barb, back to the tip, then to the other barb.
        List<GeoPosition> locations = Arrays.asList(
                centerline, wingTip2, wingTip3, wingTip4, wingTip1, centerline,
                pointA, pointB, pointA, pointC
        );

        List<Point> points = GeoPosition.toPoints(locations);
        return Feature.fromGeometry(LineString.fromLngLats(points));
    }
}
