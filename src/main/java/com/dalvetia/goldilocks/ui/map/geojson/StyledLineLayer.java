/*
 * Draws landing-strip features from a RouteSource with a line layer and a circle layer, all ids
 * built from one name prefix so several instances can share a style. The line layer styles every
 * feature with the default path expression, while the circle layer is filtered to features flagged
 * "show-as-circle". setItems and setItem draw strips as not flown; setItemFlown passes the flag
 * through.
 */
package com.dalvetia.goldilocks.ui.map.geojson;

import androidx.core.content.ContextCompat;

import com.delair.delairflightdeck.R;
import com.dalvetia.goldilocks.GoldilocksApplication;
import com.dalvetia.goldilocks.models.zone.LandingStrip;
import com.dalvetia.goldilocks.ui.map.MapStyleExpressions;
import com.mapbox.mapboxsdk.maps.Style;
import com.mapbox.mapboxsdk.style.expressions.Expression;
import com.mapbox.mapboxsdk.style.layers.CircleLayer;
import com.mapbox.mapboxsdk.style.layers.LineLayer;
import com.mapbox.mapboxsdk.style.layers.PropertyFactory;
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource;

import java.util.Collections;
import java.util.List;

public class StyledLineLayer {

    /**
     * Resolved once, at class load, from the application context.
     */
    private static final Expression blueColor = Expression.color(ContextCompat.getColor(GoldilocksApplication.getAppContext(), R.color.blue_map_25));
    private final LineLayer lineLayer;
    private final CircleLayer circleLayer;

    private final RouteSource features;

    /**
     * The name must differ between instances added to the same style, since every source and layer
     * id is derived from it.
     */
    public StyledLineLayer(String name) {
        // Initialize the line layer
        GeoJsonSource sales_line = new GeoJsonSource(name + "-line-source");
        features = new RouteSource(sales_line);
        lineLayer = new LineLayer(name + "-line-layer", sales_line.getId());

        lineLayer.setProperties(
                PropertyFactory.lineColor(MapStyleExpressions.defaultPathExpression()),
                PropertyFactory.lineWidth(2.0f));
        // Both layers read the same source; the filter below keeps only the points of disabled
        // strips in this one.
        circleLayer = new CircleLayer(name + "-circle-layer", sales_line.getId());
        circleLayer.setProperties(
                PropertyFactory.circleRadius(16f / 2),
                PropertyFactory.circleStrokeColor(MapStyleExpressions.defaultPathExpression()),
                PropertyFactory.circleStrokeWidth(5f / 2),
                PropertyFactory.circleColor(blueColor)
        );
        circleLayer.setFilter(
                Expression.has("show-as-circle")
        );
    }

    public void addToStyle(Style style) {
        // The source is added before the layers that refer to it.
        features.addToStyle(style);

        style.addLayer(lineLayer);
        style.addLayer(circleLayer);
    }


    /**
     * Replaces all strips with this single one, drawn as not flown.
     */
    public void setItem(LandingStrip landingStrip) {
        setItems(Collections.singletonList(landingStrip));
    }

    public void setItemFlown(LandingStrip landingStrip, boolean isFlown) {
        features.updateFeatures(Collections.singletonList(landingStrip), isFlown);
    }


    public void setItems(List<LandingStrip> zoneList) {
        features.updateFeatures(zoneList, false);

    }

    public void clear() {
        features.clear();
    }

    /**
     * Filters only the line layer; the circle layer keeps its "show-as-circle" filter.
     */
    public void setFilter(Expression expression) {
        lineLayer.setFilter(expression);
    }
}
