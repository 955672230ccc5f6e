// Stand-in for MPAndroidChart (not served). Written from the app's calls (ElevationView, HistogramView):
// the zoom state of a chart.
package com.github.mikephil.charting.utils;

/**
 * Zoom of the chart content: scale 1 shows everything, larger scales show a part.
 */
public class ViewPortHandler {
    private float scaleX = 1f;
    private float scaleY = 1f;
    private float minScaleX = 1f;
    private float minScaleY = 1f;
    private float maxScaleX = Float.MAX_VALUE;
    private float maxScaleY = Float.MAX_VALUE;

    public float getScaleX() {
        return scaleX;
    }

    public float getScaleY() {
        return scaleY;
    }

    public float getMinScaleX() {
        return minScaleX;
    }

    public float getMinScaleY() {
        return minScaleY;
    }

    /** True when no further zoom-out is possible along x. */
    public boolean isFullyZoomedOutX() {
        return scaleX <= minScaleX;
    }

    /** True when no further zoom-out is possible along y. */
    public boolean isFullyZoomedOutY() {
        return scaleY <= minScaleY;
    }

    /** Lowest x scale allowed; the current scale is raised to it if needed. */
    public void setMinimumScaleX(float xScale) {
        minScaleX = Math.max(1f, xScale);
        scaleX = clamp(scaleX, minScaleX, maxScaleX);
    }

    /** Multiplies the current scales, keeping them within their limits. */
    public void zoom(float factorX, float factorY) {
        scaleX = clamp(scaleX * factorX, minScaleX, maxScaleX);
        scaleY = clamp(scaleY * factorY, minScaleY, maxScaleY);
    }

    private static float clamp(float value, float min, float max) {
        return Math.max(min, Math.min(max, value));
    }
}
