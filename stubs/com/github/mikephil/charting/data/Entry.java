// Stand-in for MPAndroidChart (not served). Written from the app's calls (ElevationView, HistogramView):
// one chart point.
package com.github.mikephil.charting.data;

/**
 * A point of a data set: x and y in chart units.
 */
public class Entry {
    private final float x;
    private final float y;

    public Entry(float x, float y) {
        this.x = x;
        this.y = y;
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }

    @Override
    public String toString() {
        return "Entry, x: " + x + " y: " + y;
    }
}
