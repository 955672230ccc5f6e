// Stand-in for MPAndroidChart (not served). Written from the app's calls (ElevationView, HistogramView):
// one line of a custom legend.
package com.github.mikephil.charting.components;

/**
 * A legend line: its text and the colour of its form.
 */
public class LegendEntry {
    public String label;
    public int formColor;
}
