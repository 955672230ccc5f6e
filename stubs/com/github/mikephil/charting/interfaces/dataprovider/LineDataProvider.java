// Stand-in for MPAndroidChart (not served). Written from the app's calls (ElevationView, HistogramView):
// what a fill formatter may ask the chart.
package com.github.mikephil.charting.interfaces.dataprovider;

import com.github.mikephil.charting.data.LineData;

/**
 * A chart drawing line data.
 */
public interface LineDataProvider {
    LineData getLineData();

    /** Lowest y value the chart shows. */
    float getYChartMin();
}
