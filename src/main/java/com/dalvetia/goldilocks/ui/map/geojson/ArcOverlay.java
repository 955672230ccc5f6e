/*
 * Draws a closed racetrack outline and a small V-shaped direction mark, both in one GeoJSON line
 * layer. update derives every vertex from the racetrack's position, heading, width and length
 * through chained GeoUtils.offsetPosition calls. It samples the two half-circle turns with
 * arcPoints and replaces the source's whole feature collection; a null racetrack sets the source
 * to empty features instead. addTo puts the source and then the layer that reads it into a style.
 */
package com.dalvetia.goldilocks.ui.map.geojson;

import static com.mapbox.mapboxsdk.style.layers.PropertyFactory.lineColor;
import static com.mapbox.mapboxsdk.style.layers.PropertyFactory.lineWidth;

import com.dalvetia.goldilocks.helpers.GeoUtils;
import com.dalvetia.goldilocks.models.flight.GeoPosition;
import com.dalvetia.goldilocks.models.flight.Racetrack;
import com.dalvetia.goldilocks.models.FlightConstants.RotationDirection;
import com.dalvetia.goldilocks.ui.map.MapConstants;
import com.mapbox.geojson.Feature;
import com.mapbox.geojson.FeatureCollection;
import com.mapbox.geojson.LineString;
import com.mapbox.geojson.Point;
import com.mapbox.mapboxsdk.maps.Style;
import com.mapbox.mapboxsdk.style.layers.LineLayer;
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ArcOverlay {
  private final GeoJsonSource source;
  private final LineLayer lineLayer;

  public ArcOverlay(String id) {
    source = new GeoJsonSource(id);
    // The layer reads this source by id, so each update shows up without touching the layer again.
    lineLayer = new LineLayer(id, source.getId());
    lineLayer.setProperties(
        lineColor(MapConstants.Colors.strokeActive),
        lineWidth(2f)
    );
  }

  public void update(Racetrack racetrack) {
    if (racetrack == null) {
      source.setGeoJson(MapConstants.emptyFeatures);
      return;
    }

    float bearing = racetrack.getHeading();
    // The turns are half circles whose radius is half the width. For example, width 40 and length
    // 200 give radius 20 and straight legs of 160, which is the length minus both radii.
    float halfOuterRadius = racetrack.getWidth() * 0.5f;
    float totalLength = racetrack.getLength();
    float legLength = totalLength - racetrack.getWidth();

    GeoPosition position = racetrack.getPosition();

    // Half the track width to the side of the position
    GeoPosition arcStart = GeoUtils.offsetPosition(position, halfOuterRadius, bearing + 90);
    // Half a leg backwards
    GeoPosition curveCenter = GeoUtils.offsetPosition(arcStart, 0.5f * legLength, bearing + 180);
    // Across the track width, then a whole leg forwards
    GeoPosition arcEnd = GeoUtils.offsetPosition(
        GeoUtils.offsetPosition(curveCenter, racetrack.getWidth(), bearing + 270),
        1.0f * legLength, bearing + 0);
    // Centres of the two turns
    GeoPosition ccwStart = GeoUtils.offsetPosition(arcEnd, halfOuterRadius, bearing + 90);
    GeoPosition ccwCenter = GeoUtils.offsetPosition(curveCenter, halfOuterRadius, bearing + 270);

    // The cast truncates a fractional heading before the angle is added; each turn is 33 points
    // spread over 180 degrees.
    List<Point> leftCurvePoints =
        arcPoints(ccwStart, halfOuterRadius, 32, (int) bearing + 270, 180);

    List<Point> rightCurvePoints =
        arcPoints(ccwCenter, halfOuterRadius, 32, (int) bearing + 90, 180);

    // Vertex order is start, the point half a leg back, one turn, end, the other turn, then start
    // again, so the line forms a closed loop.
    List<Point> arcPoints = new ArrayList<>();
    arcPoints.add(arcStart.toPoint());
    arcPoints.add(curveCenter.toPoint());
    arcPoints.addAll(rightCurvePoints);
    arcPoints.add(arcEnd.toPoint());
    arcPoints.addAll(leftCurvePoints);
    // Return to the first point to close the track
    arcPoints.add(arcStart.toPoint());

    // Both features go into the same source, so the direction mark shares the colour and width set
    // in the constructor.
    Feature trackFeature = Feature.fromGeometry(LineString.fromLngLats(arcPoints));
    // Arrow head oriented by the rotation direction
    Feature directionFeature = racetrack.getDirection() == RotationDirection.CW
        ? buildCornerMarks(arcEnd, racetrack.getHeading())
        : buildCornerMarks(arcEnd, racetrack.getHeading() + 180);

    source.setGeoJson(FeatureCollection.fromFeatures(new Feature[]{trackFeature, directionFeature}));
  }

  public void addTo(Style style) {
    style.addSource(source);
    style.addLayer(lineLayer);
  }

  /**
   * Returns count + 1 points so both ends of the sweep are included. Each bearing is startAngle +
   * totalAngle * i / count, computed in double to avoid integer division; for example, count 32,
   * total 180 and i 1 gives a step of 5.625 degrees.
   */
  private static List<Point> arcPoints(GeoPosition center, double radius, int count, int startAngle, int totalAngle) {
    List<Point> rawPoints = new ArrayList<>();
    for (int i = 0; i <= count; i++) {
      double bearing = startAngle + (double) totalAngle * i / count;
      rawPoints.add(GeoUtils.offsetPosition(center, radius, bearing).toPoint());
    }
    return rawPoints;
  }

  /**
   * Builds a three-point polyline whose tip is center: two points at distance 30 at bearing + 225
   * and bearing + 135, joined through center.
   */
  private Feature buildCornerMarks(GeoPosition center, float bearing) {
    double offset = 30.0;
    List<GeoPosition> cornerPoints = Arrays.asList(
        GeoUtils.offsetPosition(center, offset, bearing + 225),
        center,
        GeoUtils.offsetPosition(center, offset, bearing + 135));
    return Feature.fromGeometry(LineString.fromLngLats(GeoPosition.toPoints(cornerPoints)));
  }
}
