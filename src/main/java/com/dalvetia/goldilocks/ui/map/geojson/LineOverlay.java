/*
 * Shows takeoffs, and optionally their flight paths, through a FlightAreaLayer that holds a
 * GeoJSON source and a line layer drawn from that source. Every update overload funnels into the
 * list form with three flags: single takeoffs are wrapped in a one-element list, and
 * includeEndpoints defaults to false. clear and setFilter pass straight through to the holder or
 * to the layer. addTo adds the source through the holder before adding the layer that reads it.
 */
package com.dalvetia.goldilocks.ui.map.geojson;

import static com.mapbox.mapboxsdk.style.layers.PropertyFactory.lineColor;
import static com.mapbox.mapboxsdk.style.layers.PropertyFactory.lineWidth;

import com.dalvetia.goldilocks.models.zone.Takeoff;
import com.dalvetia.goldilocks.ui.map.MapConstants;
import com.dalvetia.goldilocks.ui.map.MapStyleExpressions;
import com.mapbox.mapboxsdk.maps.Style;
import com.mapbox.mapboxsdk.style.expressions.Expression;
import com.mapbox.mapboxsdk.style.layers.LineLayer;
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource;

import java.util.Collections;
import java.util.List;

public class LineOverlay {
  private final FlightAreaLayer sourceHolder;
  private final LineLayer lineLayer;

  /**
   * The line colour comes from MapStyleExpressions.flightPathExpression() and is evaluated per feature.
   */
  public LineOverlay(String id) {
    // The source starts with empty features, so it holds valid data before the first update.
    GeoJsonSource source = new GeoJsonSource(id + "-line-source", MapConstants.emptyFeatures);
    sourceHolder = new FlightAreaLayer(source);
    lineLayer = new LineLayer(id + "-line-layer", source.getId());
    lineLayer.setProperties(
        lineColor(MapStyleExpressions.flightPathExpression()),
        lineWidth(2f)
    );
  }

  public void addTo(Style style) {
    sourceHolder.addToStyle(style);
    style.addLayer(lineLayer);
  }

  /**
   * Same as the list form with a one-element list; endpoints are left out.
   */
  public void update(Takeoff takeoff, boolean includeFlightPath) {
    update(Collections.singletonList(takeoff), includeFlightPath);
  }

  public void update(List<Takeoff> takeoffs, boolean includeFlightPath) {
    update(takeoffs, includeFlightPath, false);
  }

  public void update(Takeoff takeoff, boolean includeFlightPath, boolean includeEndpoints) {
    update(Collections.singletonList(takeoff), includeFlightPath, includeEndpoints);
  }

  public void update(List<Takeoff> takeoffs, boolean includeFlightPath, boolean includeEndpoints) {
    sourceHolder.updateFeatures(takeoffs, includeFlightPath, includeEndpoints);
  }

  public void clear() {
    sourceHolder.clear();
  }

  /**
   * Only changes what the layer draws; the features in the source stay as they are.
   */
  public void setFilter(Expression expression) {
    lineLayer.setFilter(expression);
  }
}
