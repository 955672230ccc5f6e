// Stand-in for MPAndroidChart (not served). Written from the app's calls (ElevationView, HistogramView):
// a vertical axis.
package com.github.mikephil.charting.components;

/**
 * A y axis, left or right.
 */
public class YAxis extends AxisBase {
}
