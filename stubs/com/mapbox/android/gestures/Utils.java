// Stand-in for mapbox-android-gestures (not served). Written from the app's calls.
package com.mapbox.android.gestures;

import android.content.res.Resources;
import android.util.TypedValue;

/**
 * Unit helpers of the gestures library.
 */
public final class Utils {

    private Utils() {
    }

    /** Density-independent pixels to pixels, at the system display density. */
    public static float dpToPx(float dp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, Resources.getSystem().getDisplayMetrics());
    }
}
