/*
 * Turns an Android color resource into a Mapbox color expression by resolving it to a packed ARGB
 * int through the application context.
 */
package com.dalvetia.goldilocks.ui.map;

import androidx.annotation.ColorInt;
import androidx.annotation.ColorRes;
import androidx.core.content.ContextCompat;

import com.dalvetia.goldilocks.GoldilocksApplication;
import com.mapbox.mapboxsdk.style.expressions.Expression;

public final class ColorExpressions {

    /**
     * Creates an expression that evaluates to the specified color resource
     */
    public static Expression colorExpression(@ColorRes int colorRes) {
        @ColorInt
        int color = ContextCompat.getColor(GoldilocksApplication.getAppContext(), colorRes);
        // The expression holds the value resolved at this call, so a later resource change needs a
        // new call.
        return Expression.color(color);
    }

}
