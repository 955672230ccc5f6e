/*
 * Builds ZoneLayers whose line, fill and circle GeoJSON sources all start empty and share the
 * given id as a prefix; ZoneLayers reuses that prefix for its layer ids. The two zone builders
 * differ only in the source holder: createZoneLayers passes a ZoneSources and createZoneLayersAlt
 * passes a NoOpPathLayer, which must therefore be a ZoneSources subtype. createGeoJsonOverlay
 * takes no id and returns a new GeofenceLayer on each call.
 */
package com.dalvetia.goldilocks.ui.map.geojson;

import com.dalvetia.goldilocks.ui.map.MapConstants;
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource;

public class ZoneLayerFactory {
  public static ZoneLayers createZoneLayers(String sourceId) {
    GeoJsonSource lineSource = new GeoJsonSource(sourceId + "-line-source", MapConstants.emptyFeatures);
    GeoJsonSource fillSource = new GeoJsonSource(sourceId + "-fill-source", MapConstants.emptyFeatures);
    GeoJsonSource circleSource = new GeoJsonSource(sourceId + "-circle-source", MapConstants.emptyFeatures);
    ZoneSources sources = new ZoneSources(lineSource, fillSource, circleSource);
    return new ZoneLayers(sourceId, sources);
  }

  public static ZoneLayers createZoneLayersAlt(String sourceId) {
    GeoJsonSource lineSource = new GeoJsonSource(sourceId + "-line-source", MapConstants.emptyFeatures);
    GeoJsonSource fillSource = new GeoJsonSource(sourceId + "-fill-source", MapConstants.emptyFeatures);
    GeoJsonSource circleSource = new GeoJsonSource(sourceId + "-circle-source", MapConstants.emptyFeatures);
    NoOpPathLayer sources = new NoOpPathLayer(lineSource, fillSource, circleSource);
    return new ZoneLayers(sourceId, sources);
  }

  public static GeofenceLayer createGeoJsonOverlay() {
    return new GeofenceLayer();
  }
}
