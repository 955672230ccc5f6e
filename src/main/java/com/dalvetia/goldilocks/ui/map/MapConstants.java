/*
 * Shared map constants, each built once when its nested class is first loaded: an empty feature
 * collection, a touch radius in pixels, and color expressions resolved from resources.
 */
package com.dalvetia.goldilocks.ui.map;

import com.delair.delairflightdeck.R;
import com.dalvetia.goldilocks.helpers.GeoUtils;
import com.mapbox.geojson.Feature;
import com.mapbox.geojson.FeatureCollection;
import com.mapbox.mapboxsdk.style.expressions.Expression;

public final class MapConstants {

    public static final FeatureCollection emptyFeatures = FeatureCollection.fromFeatures(new Feature[0]);

    public static final class Dimens {
        /**
         * 16 dp converted to screen pixels; WaypointDragController grabs points within this
         * distance.
         */
        public static final float touchRadius = GeoUtils.dpToPx(16.0F);
    }

    public static final class Colors {
        /**
         * Resolved at class initialization, so these colors do not follow later resource changes.
         */
        public static final Expression orangeMap = ColorExpressions.colorExpression(R.color.orange_map);
        public static final Expression redMap = ColorExpressions.colorExpression(R.color.red_map);
        public static final Expression strokeActive = ColorExpressions.colorExpression(R.color.color_stroke_active);
        public static final Expression strokeActiveFlown = ColorExpressions.colorExpression(R.color.color_stroke_active_flown);
        public static final Expression geofenceStroke = ColorExpressions.colorExpression(R.color.geofence_stroke);
        public static final Expression yellowFull = ColorExpressions.colorExpression(R.color.yellow_full);
    }

}
