/*
 * Shows a single icon at a single position: update puts one Point geometry into the source, and
 * clear replaces it with empty features. The icon is looked up by the name given to the
 * constructor, and addTo adds the source before the layer that reads it.
 */
package com.dalvetia.goldilocks.ui.map.geojson;

import static com.mapbox.mapboxsdk.style.layers.PropertyFactory.iconAllowOverlap;
import static com.mapbox.mapboxsdk.style.layers.PropertyFactory.iconIgnorePlacement;
import static com.mapbox.mapboxsdk.style.layers.PropertyFactory.iconImage;

import com.dalvetia.goldilocks.models.flight.GeoPosition;
import com.dalvetia.goldilocks.ui.map.MapConstants;
import com.mapbox.mapboxsdk.maps.Style;
import com.mapbox.mapboxsdk.style.layers.SymbolLayer;
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource;

public class SymbolOverlay {
  private final GeoJsonSource source;
  private final SymbolLayer symbolLayer;

  public SymbolOverlay(String id, String iconImage) {
    source = new GeoJsonSource(id + "-symbol-source");
    symbolLayer = new SymbolLayer(id + "-symbol-layer", source.getId());
    // Placement is ignored and overlap is allowed, so the icon stays visible even where it
    // collides with other symbols.
    symbolLayer.setProperties(
        iconImage(iconImage),
        iconIgnorePlacement(true),
        iconAllowOverlap(true)
    );
  }

  public void addTo(Style style) {
    style.addSource(source);
    style.addLayer(symbolLayer);
  }

  public void update(GeoPosition position) {
    source.setGeoJson(position.toPoint());
  }

  public void clear() {
    source.setGeoJson(MapConstants.emptyFeatures);
  }
}
