/*
 * Converts polygon zones into three GeoJSON feature sets. The line source gets closed outlines
 * plus offset margin outlines, the fill source gets polygons, and the circle source gets the
 * vertex points of editable zones. Every feature carries the zone properties that the ZoneLayers
 * style expressions read. update rebuilds all three sources from scratch on each call, so the list
 * passed must be the whole set to show; clear empties them.
 */
package com.dalvetia.goldilocks.ui.map.geojson;

import androidx.annotation.Nullable;

import com.dalvetia.goldilocks.models.flight.GeoPoint;
import com.dalvetia.goldilocks.models.zone.CoverZone;
import com.dalvetia.goldilocks.models.zone.PolygonZone;
import com.dalvetia.goldilocks.ui.map.MapConstants;
import com.mapbox.geojson.Feature;
import com.mapbox.geojson.FeatureCollection;
import com.mapbox.geojson.LineString;
import com.mapbox.geojson.Point;
import com.mapbox.geojson.Polygon;
import com.mapbox.mapboxsdk.maps.Style;
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource;

import java.util.ArrayList;
import java.util.List;

class ZoneSources {
  private final GeoJsonSource lineSource;
  private final GeoJsonSource fillSource;
  private final GeoJsonSource circleSource;

  ZoneSources(GeoJsonSource lineSource, GeoJsonSource fillSource, GeoJsonSource circleSource) {
    this.lineSource = lineSource;
    this.fillSource = fillSource;
    this.circleSource = circleSource;
  }

  String getLineSourceId() {
    return lineSource.getId();
  }

  String getFillSourceId() {
    return fillSource.getId();
  }

  String getCircleSourceId() {
    return circleSource.getId();
  }

  void addTo(Style style) {
    style.addSource(lineSource);
    style.addSource(fillSource);
    style.addSource(circleSource);
  }

  void update(List<? extends PolygonZone> geoZones) {
    List<Feature> lineFeatures = new ArrayList<>();
    List<Feature> fillFeatures = new ArrayList<>();
    List<Feature> circleFeatures = new ArrayList<>();

    for (PolygonZone geoZone : geoZones) {
      if (!geoZone.isVisible()) {
        continue;
      }

      // The capacity leaves room for the closing point added below.
      List<Point> points = new ArrayList<>(geoZone.pointCount() + 1);
      for (GeoPoint geoPoint : geoZone.getPoints()) {
        points.add(Point.fromLngLat(geoPoint.getLng(), geoPoint.getLat()));
      }

      // Vertex markers are built before the ring is closed, so the repeated first point does not
      // get a second marker.
      if (geoZone.isEditable()) {
        // Vertex markers of editable zones
        for (int i = 0; i < points.size(); i++) {
          Feature geoFeature = Feature.fromGeometry(points.get(i));
          applyZoneProperties(geoFeature, geoZone);
          // This replaces the zone-level selected value set just above, so only the vertex at
          // getSelectedIndex is selected; for example, index 2 marks the third vertex.
          geoFeature.addBooleanProperty("selected", i == geoZone.getSelectedIndex());
          circleFeatures.add(geoFeature);
        }
      }

      // With two or fewer points the line stays open, because a single point or a segment is not
      // joined back on itself.
      if (points.size() > 2) {
        points.add(points.get(0));
      }

      Feature lineFeature = Feature.fromGeometry(LineString.fromLngLats(points));
      applyZoneProperties(lineFeature, geoZone);
      lineFeatures.add(lineFeature);

      Feature marginFeature = buildMarginFeature(geoZone);
      if (marginFeature != null) {
        applyZoneProperties(marginFeature, geoZone);
        marginFeature.addBooleanProperty("line-stroke-is-margin", true);
        lineFeatures.add(marginFeature);
      }

      // The fill polygon reuses the same list, so with three or more points its ring ends where it
      // starts.
      Feature fillFeature = toPolygon(points);
      if (fillFeature != null) {
        applyZoneProperties(fillFeature, geoZone);
        fillFeatures.add(fillFeature);
      }
    }

    // All three sources are replaced even when no zone is visible, which leaves them empty.
    lineSource.setGeoJson(FeatureCollection.fromFeatures(lineFeatures));
    fillSource.setGeoJson(FeatureCollection.fromFeatures(fillFeatures));
    circleSource.setGeoJson(FeatureCollection.fromFeatures(circleFeatures));
  }

  void clear() {
    circleSource.setGeoJson(MapConstants.emptyFeatures);
    lineSource.setGeoJson(MapConstants.emptyFeatures);
    fillSource.setGeoJson(MapConstants.emptyFeatures);
  }

  @Nullable
  protected Feature toPolygon(List<Point> lineString) {
    List<List<Point>> polygonCoordinates = new ArrayList<>();
    polygonCoordinates.add(lineString);
    return Feature.fromGeometry(Polygon.fromLngLats(polygonCoordinates));
  }

  @Nullable
  private Feature buildMarginFeature(PolygonZone geoZone) {
    // Called on every update, before the offset points are read; an empty result means the zone
    // gets no margin outline.
    geoZone.updateOffset();
    List<GeoPoint> offsetPoints = geoZone.getOffsetPoints();
    if (offsetPoints.isEmpty()) {
      return null;
    }

    List<Point> points = new ArrayList<>(offsetPoints.size() + 1);
    for (GeoPoint geoPoint : offsetPoints) {
      points.add(Point.fromLngLat(geoPoint.getLng(), geoPoint.getLat()));
    }
    // Same closing rule as the zone outline: three or more points are joined back to the first.
    if (points.size() > 2) {
      points.add(points.get(0));
    }

    return Feature.fromGeometry(LineString.fromLngLats(points));
  }

  /**
   * Every line, fill and circle feature gets these properties. is-frozen comes from isLocked, and
   * is-flown comes from a CoverZone's getEnabled and is false for every other zone type.
   */
  private void applyZoneProperties(Feature feature, PolygonZone geoZone) {
    feature.addStringProperty("type", geoZone.getType().getId());
    feature.addBooleanProperty("editable", geoZone.isEditable());
    feature.addBooleanProperty("selected", geoZone.isSelected());
    feature.addBooleanProperty("is-frozen", geoZone.isLocked());
    if (geoZone instanceof CoverZone) {
      feature.addBooleanProperty("is-flown", ((CoverZone) geoZone).getEnabled());
    } else {
      feature.addBooleanProperty("is-flown", false);
    }
  }
}
