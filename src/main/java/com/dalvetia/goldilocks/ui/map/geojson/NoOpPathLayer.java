/*
 * Subclasses ZoneSources with a toPolygon that returns null for any point list, passing the three
 * given sources straight to the superclass.
 */
package com.dalvetia.goldilocks.ui.map.geojson;

import com.mapbox.geojson.Feature;
import com.mapbox.geojson.Point;
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource;

import java.util.List;

public class NoOpPathLayer extends ZoneSources {

    NoOpPathLayer(GeoJsonSource viewerSource, GeoJsonSource borderSource, GeoJsonSource controlPointSource) {
        super(viewerSource, borderSource, controlPointSource);
    }

    @Override
    protected Feature toPolygon(List<Point> features) {
        return null;
    }

}
