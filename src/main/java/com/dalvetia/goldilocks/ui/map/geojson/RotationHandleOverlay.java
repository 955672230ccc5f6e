/*
 * Draws rotation handles: a dashed line from each handle's target to its anchor, plus a white
 * circle and a tinted rotate icon at the anchor. Two GeoJSON sources feed three layers. The line
 * layer reads the line source, while the circle and symbol layers both read the circle source, so
 * the icon and the circle always sit on the same points. addTo registers the icon image, the
 * sources and the layers on a style; update rebuilds both sources from a list of HandlePoint, and
 * clear empties them.
 */
package com.dalvetia.goldilocks.ui.map.geojson;

import static com.mapbox.mapboxsdk.style.layers.PropertyFactory.circleColor;
import static com.mapbox.mapboxsdk.style.layers.PropertyFactory.circleRadius;
import static com.mapbox.mapboxsdk.style.layers.PropertyFactory.iconAllowOverlap;
import static com.mapbox.mapboxsdk.style.layers.PropertyFactory.iconIgnorePlacement;
import static com.mapbox.mapboxsdk.style.layers.PropertyFactory.iconImage;
import static com.mapbox.mapboxsdk.style.layers.PropertyFactory.lineColor;
import static com.mapbox.mapboxsdk.style.layers.PropertyFactory.lineDasharray;
import static com.mapbox.mapboxsdk.style.layers.PropertyFactory.lineWidth;

import android.graphics.Color;
import android.graphics.drawable.Drawable;

import androidx.core.content.ContextCompat;

import com.delair.delairflightdeck.R;
import com.dalvetia.goldilocks.GoldilocksApplication;
import com.dalvetia.goldilocks.helpers.GeoUtils;
import com.dalvetia.goldilocks.ui.map.MapConstants;
import com.mapbox.geojson.Feature;
import com.mapbox.geojson.FeatureCollection;
import com.mapbox.geojson.LineString;
import com.mapbox.geojson.Point;
import com.mapbox.mapboxsdk.maps.Style;
import com.mapbox.mapboxsdk.style.layers.CircleLayer;
import com.mapbox.mapboxsdk.style.layers.LineLayer;
import com.mapbox.mapboxsdk.style.layers.SymbolLayer;
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class RotationHandleOverlay {
  /**
   * Resolved once, when the class is first loaded, so the application context must already exist
   * at that time.
   */
  private static final int BLUE_DARKER_FULL = ContextCompat.getColor(GoldilocksApplication.getAppContext(), R.color.blue_darker_full);
  private static final int ROTATION_ICON_TINT = BLUE_DARKER_FULL;

  private final GeoJsonSource lineSource;
  private final GeoJsonSource circleSource;
  private final LineLayer lineLayer;
  private final CircleLayer circleLayer;
  private final SymbolLayer symbolLayer;

  public RotationHandleOverlay(String id) {
    lineSource = new GeoJsonSource(id + "-line-source");
    circleSource = new GeoJsonSource(id + "-circle-source");

    lineLayer = new LineLayer(id + "-line-layer", lineSource.getId());
    lineLayer.setProperties(
        lineWidth(2.5f),
        lineColor(BLUE_DARKER_FULL),
        lineDasharray(new Float[]{1f, 2f}));

    circleLayer = new CircleLayer(id + "-circle-layer", circleSource.getId());
    circleLayer.setProperties(
        circleRadius(16f),
        circleColor(Color.WHITE));

    symbolLayer = new SymbolLayer(id + "-symbol-layer", circleSource.getId());
    // Overlap and placement checks are off, so the icon is drawn even where it collides with other
    // symbols.
    symbolLayer.setProperties(
        iconAllowOverlap(true),
        iconIgnorePlacement(true),
        iconImage("rotation-handle-icon"));
  }

  public void addTo(Style style) {
    Drawable rotationIcon = GeoUtils.tintDrawable(GoldilocksApplication.getAppContext(),
        R.drawable.ic_map_rotate, ROTATION_ICON_TINT);
    if (rotationIcon != null) {
      // This id must match the iconImage set on the symbol layer; if tinting returns null, no
      // image is registered under it.
      style.addImage("rotation-handle-icon", rotationIcon);
    }

    style.addSource(lineSource);
    style.addSource(circleSource);
    // Layers added later draw on top, so the icon covers the white circle and both cover the
    // dashed line.
    style.addLayer(lineLayer);
    style.addLayer(circleLayer);
    style.addLayer(symbolLayer);
  }

  /**
   * Builds one circle point and one two-point line per handle, then replaces both sources'
   * contents; an empty list leaves both sources empty.
   */
  public void update(List<HandlePoint> handles) {
    List<Feature> lineFeatures = new ArrayList<>();
    List<Feature> circleFeatures = new ArrayList<>();
    for (HandlePoint handle : handles) {
      Point anchor = handle.getAnchor().toPoint();
      circleFeatures.add(Feature.fromGeometry(anchor));
      lineFeatures.add(Feature.fromGeometry(LineString.fromLngLats(Arrays.asList(handle.getTarget().toPoint(), anchor))));
    }

    circleSource.setGeoJson(FeatureCollection.fromFeatures(circleFeatures));
    lineSource.setGeoJson(FeatureCollection.fromFeatures(lineFeatures));
  }

  public void clear() {
    circleSource.setGeoJson(MapConstants.emptyFeatures);
    lineSource.setGeoJson(MapConstants.emptyFeatures);
  }
}
