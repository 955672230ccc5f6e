// Stand-in for MPAndroidChart (not served). Written from the app's calls (ElevationView, HistogramView):
// a highlighted x position in one data set.
package com.github.mikephil.charting.highlight;

/**
 * A highlight of the value at x in the data set at dataSetIndex.
 */
public class Highlight {
    private final float x;
    private final int dataSetIndex;

    public Highlight(float x, int dataSetIndex) {
        this.x = x;
        this.dataSetIndex = dataSetIndex;
    }

    public float getX() {
        return x;
    }

    public int getDataSetIndex() {
        return dataSetIndex;
    }
}
