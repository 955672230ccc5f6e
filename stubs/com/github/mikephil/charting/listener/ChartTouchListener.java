// Stand-in for MPAndroidChart (not served). Written from the app's calls (ElevationView, HistogramView):
// the gesture kinds a chart reports.
package com.github.mikephil.charting.listener;

/**
 * Touch handling of a chart; only its gesture kinds are used here.
 */
public abstract class ChartTouchListener {
    /** Kind of the last gesture. */
    public enum ChartGesture {
        NONE, DRAG, X_ZOOM, Y_ZOOM, PINCH_ZOOM, ROTATE, SINGLE_TAP, DOUBLE_TAP, LONG_PRESS, FLING
    }
}
