/*
 * Styles polygon zones with three layers (outline, fill and vertex circles) fed by a ZoneSources
 * holder. Colours and line widths are data-driven expressions over feature properties that
 * ZoneSources writes: type, selected, is-frozen, is-flown and line-stroke-is-margin. update and
 * clear change only source data, setFilter applies one filter to all three layers, and addTo
 * registers the layers and then the sources on a style.
 */
package com.dalvetia.goldilocks.ui.map.geojson;

import static com.mapbox.mapboxsdk.style.layers.PropertyFactory.circleColor;
import static com.mapbox.mapboxsdk.style.layers.PropertyFactory.circleRadius;
import static com.mapbox.mapboxsdk.style.layers.PropertyFactory.circleStrokeColor;
import static com.mapbox.mapboxsdk.style.layers.PropertyFactory.circleStrokeWidth;
import static com.mapbox.mapboxsdk.style.layers.PropertyFactory.fillColor;
import static com.mapbox.mapboxsdk.style.layers.PropertyFactory.lineColor;
import static com.mapbox.mapboxsdk.style.layers.PropertyFactory.lineWidth;

import android.graphics.Color;

import com.delair.delairflightdeck.R;
import com.dalvetia.goldilocks.models.zone.PolygonZone;
import com.dalvetia.goldilocks.models.zone.ZoneType;
import com.dalvetia.goldilocks.ui.map.ColorExpressions;
import com.dalvetia.goldilocks.ui.map.MapConstants;
import com.mapbox.mapboxsdk.maps.Style;
import com.mapbox.mapboxsdk.style.expressions.Expression;
import com.mapbox.mapboxsdk.style.layers.CircleLayer;
import com.mapbox.mapboxsdk.style.layers.FillLayer;
import com.mapbox.mapboxsdk.style.layers.LineLayer;

import java.util.Collections;
import java.util.List;

public class ZoneLayers {
  /**
   * Margin outlines, which carry line-stroke-is-margin, draw at width 1.5; zone outlines draw at
   * 2.5.
   */
  private static final Expression ZONE_LINE_WIDTH = Expression.switchCase(
      Expression.has("line-stroke-is-margin"),
      Expression.literal(1.5f),
      Expression.literal(2.5f));

  /**
   * Fallback used when type matches none of the listed zone ids.
   */
  private static final Expression DEFAULT_COLOR = Expression.rgb(248f, 24f, 148);
  private static final Expression COVER_FILL_COLOR = ColorExpressions.colorExpression(R.color.blue_map_25);
  private static final Expression COVER_LINE_COLOR = ColorExpressions.colorExpression(R.color.blue_map);
  private static final Expression NO_FLY_FILL_COLOR = ColorExpressions.colorExpression(R.color.red_map_25);
  private static final Expression NO_FLY_LINE_COLOR = ColorExpressions.colorExpression(R.color.red_map);
  private static final Expression GEOFENCE_FILL_COLOR = ColorExpressions.colorExpression(R.color.geofence_fill);
  private static final Expression OFFLINE_FILL_COLOR = ColorExpressions.colorExpression(R.color.offline_map_25);
  private static final Expression OFFLINE_LINE_COLOR = ColorExpressions.colorExpression(R.color.offline_map);
  private static final Expression DEM_LINE_COLOR = ColorExpressions.colorExpression(R.color.black);
  private static final Expression FLOWN_LINE_COLOR = ColorExpressions.colorExpression(R.color.green_map);
  private static final Expression FLOWN_FILL_COLOR = ColorExpressions.colorExpression(R.color.green_map_25);
  private static final Expression FROZEN_LINE_COLOR = ColorExpressions.colorExpression(R.color.white);
  private static final Expression FROZEN_FILL_COLOR = ColorExpressions.colorExpression(R.color.white_25);

  /**
   * Cases are tried in order: a flown zone is filled green even if it is frozen, and a frozen zone
   * is filled white whatever its type. Only after those does type choose the colour; DEM zones
   * have no fill entry here, so they take the default.
   */
  private static final Expression FILL_COLOR_EXPRESSION = Expression.switchCase(
      Expression.get("is-flown"), FLOWN_FILL_COLOR,
      Expression.get("is-frozen"), FROZEN_FILL_COLOR,
      Expression.match(Expression.get("type"),
          Expression.literal(ZoneType.COVER_ZONE.getId()), COVER_FILL_COLOR,
          Expression.literal(ZoneType.NO_FLY_ZONE.getId()), NO_FLY_FILL_COLOR,
          Expression.literal(ZoneType.GEOFENCE_ZONE.getId()), GEOFENCE_FILL_COLOR,
          Expression.literal(ZoneType.OFFLINE_ZONE.getId()), OFFLINE_FILL_COLOR,
          DEFAULT_COLOR));
  /**
   * Uses the same order as the fill, with selected checked after is-frozen, so a selected outline
   * turns orange only when the zone is neither flown nor frozen.
   */
  private static final Expression LINE_COLOR_EXPRESSION = Expression.switchCase(
      Expression.get("is-flown"), FLOWN_LINE_COLOR,
      Expression.get("is-frozen"), FROZEN_LINE_COLOR,
      Expression.get("selected"), MapConstants.Colors.orangeMap,
      Expression.match(Expression.get("type"),
          Expression.literal(ZoneType.COVER_ZONE.getId()), COVER_LINE_COLOR,
          Expression.literal(ZoneType.NO_FLY_ZONE.getId()), NO_FLY_LINE_COLOR,
          Expression.literal(ZoneType.GEOFENCE_ZONE.getId()), MapConstants.Colors.geofenceStroke,
          Expression.literal(ZoneType.OFFLINE_ZONE.getId()), OFFLINE_LINE_COLOR,
          Expression.literal(ZoneType.DEM_ZONE.getId()), DEM_LINE_COLOR,
          DEFAULT_COLOR));

  /**
   * A selected vertex is yellow; other vertices take the fill expression and so follow the same
   * flown, frozen and type rules.
   */
  private static final Expression CIRCLE_COLOR_EXPRESSION = Expression.switchCase(
      Expression.get("selected"), MapConstants.Colors.yellowFull,
      FILL_COLOR_EXPRESSION);

  private final ZoneSources sources;

  private final LineLayer lineLayer;
  private final FillLayer fillLayer;
  private final CircleLayer circleLayer;

  /**
   * ZoneLayerFactory passes the same prefix it used for the source ids; the layer ids add
   * -line-layer, -fill-layer and -circle-layer to it.
   */
  ZoneLayers(String layerPrefix, ZoneSources sources) {
    this.sources = sources;
    String lineLayerId = layerPrefix + "-line-layer";
    String fillLayerId = layerPrefix + "-fill-layer";
    String circleLayerId = layerPrefix + "-circle-layer";
    lineLayer = createLineLayer(lineLayerId, this.sources.getLineSourceId());
    fillLayer = createFillLayer(fillLayerId, this.sources.getFillSourceId());
    circleLayer = createCircleLayer(circleLayerId, this.sources.getCircleSourceId());
  }

  /**
   * Wraps one zone in a one-element list; each update replaces every feature, so zones left out of
   * the call disappear.
   */
  public void update(PolygonZone geoZone) {
    sources.update(Collections.singletonList(geoZone));
  }

  public void update(List<? extends PolygonZone> geoZones) {
    sources.update(geoZones);
  }

  public void clear() {
    sources.clear();
  }

  /**
   * Features the filter excludes are hidden from drawing, not removed from the sources.
   */
  public void setFilter(Expression filter) {
    lineLayer.setFilter(filter);
    fillLayer.setFilter(filter);
    circleLayer.setFilter(filter);
  }

  public void addTo(Style style) {
    style.addLayer(lineLayer);
    style.addLayer(fillLayer);
    style.addLayer(circleLayer);
    sources.addTo(style);
  }

  private LineLayer createLineLayer(String layerId, String sourceId) {
    LineLayer layer = new LineLayer(layerId, sourceId);
    layer.setProperties(
        lineColor(LINE_COLOR_EXPRESSION),
        lineWidth(ZONE_LINE_WIDTH));
    return layer;
  }

  private FillLayer createFillLayer(String layerId, String sourceId) {
    FillLayer layer = new FillLayer(layerId, sourceId);
    layer.setProperties(
        fillColor(FILL_COLOR_EXPRESSION));
    return layer;
  }

  /**
   * Radius 16 with a black stroke of 2.5; these circles appear only at the vertices of editable
   * zones.
   */
  private CircleLayer createCircleLayer(String layerId, String sourceId) {
    CircleLayer layer = new CircleLayer(layerId, sourceId);
    layer.setProperties(
        circleColor(CIRCLE_COLOR_EXPRESSION),
        circleStrokeColor(Color.BLACK),
        circleStrokeWidth(2.5f),
        circleRadius(16f));
    return layer;
  }
}
