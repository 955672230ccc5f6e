package com.dalvetia.goldilocks.ui.map;

import android.content.Context;
import android.graphics.drawable.Drawable;

import androidx.annotation.ColorRes;

import com.delair.delairflightdeck.R;
import com.dalvetia.goldilocks.GoldilocksApplication;
import com.dalvetia.goldilocks.helpers.GeoUtils;
import com.dalvetia.goldilocks.helpers.UnitSettings;
import com.mapbox.mapboxsdk.style.expressions.Expression;

/**
 * Expressions and colors that depend on the selected map style
 */
public class MapStyleExpressions {

    /**
     * Style-dependent generator for no-fly-zones expression
     */
    public static Expression noFlyZoneExpression() {
        // Features flagged in-no-fly-zone are red. All others get the contrast color for the
        // current style.
        return Expression.switchCase(
                Expression.get("in-no-fly-zone"),
                MapConstants.Colors.redMap,
                styleColorExpression()
        );
    }

    /**
     * Style-dependent generator for flight path colors expression
     */
    public static Expression flightPathExpression() {
        // switchCase takes the first true condition, so the order is the priority. For example, a
        // flown segment inside a no-fly zone gets the flown color, not red.
        return Expression.switchCase(
                Expression.get("is-flown"),
                MapConstants.Colors.strokeActiveFlown,
                Expression.get("is-from-drone"),
                MapConstants.Colors.strokeActive,
                Expression.get("selected"),
                MapConstants.Colors.orangeMap,
                Expression.get("in-no-fly-zone"),
                MapConstants.Colors.redMap,
                styleColorExpression()
        );
    }

    /**
     * Style-dependent generator for default path colors expression
     */
    public static Expression defaultPathExpression() {
        // Same cases and the same priority order as flightPathExpression().
        return Expression.switchCase(
                Expression.get("is-flown"),
                MapConstants.Colors.strokeActiveFlown,
                Expression.get("is-from-drone"),
                MapConstants.Colors.strokeActive,
                Expression.get("selected"),
                MapConstants.Colors.orangeMap,
                Expression.get("in-no-fly-zone"),
                MapConstants.Colors.redMap,
                styleColorExpression()
        );
    }

    /**
     * Returns a tinted version of the icon that suits the style
     */
    public static Drawable tintIconForStyle(Context context, Drawable icon) {
        // Only the two bright Mapbox styles get black. Every other style value falls through to
        // white.
        switch (UnitSettings.getMapStyle(context)) {
            case MAPBOX_OUTDOORS:
            case MAPBOX_STREETS:
                // For bright maps, the drawable is tinted black
                return GeoUtils.tintDrawable(context, icon, R.color.black);

            default:
                // For dark maps, the drawable needs to be tinted white
                return GeoUtils.tintDrawable(context, icon, R.color.white);
        }
    }

    /**
     * Returns a color that works well with selected map style
     */
    public static @ColorRes
    int getTextColorRes(Context context) {
        switch (UnitSettings.getMapStyle(context)) {
            case MAPBOX_OUTDOORS:
            case MAPBOX_STREETS:
                // For bright maps, black
                return R.color.black;

            default:
                // For dark maps, white
                return R.color.white;
        }
    }

    /**
     * Returns the color that should be used as an opposite/primary color for the selected style.
     */
    public static @ColorRes
    int getOppositeColorRes(Context context) {
        // Always the inverse of getTextColorRes() for the same style.
        switch (UnitSettings.getMapStyle(context)) {
            case MAPBOX_OUTDOORS:
            case MAPBOX_STREETS:
                // For bright maps, white
                return R.color.white;

            default:
                // For dark maps, black
                return R.color.black;
        }
    }

    /**
     * Reads the style when called, so an expression built earlier keeps the old color until it is
     * rebuilt.
     */
    private static Expression styleColorExpression() {
        UnitSettings.MapStyle current = UnitSettings.getMapStyle(GoldilocksApplication.getAppContext());

        switch (current) {
            case MAPBOX_OUTDOORS:
            case MAPBOX_STREETS:
                return ColorExpressions.colorExpression(R.color.black);
            default:
                return ColorExpressions.colorExpression(R.color.white);
        }
    }
}
