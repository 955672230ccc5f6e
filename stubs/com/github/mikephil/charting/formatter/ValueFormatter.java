// Stand-in for MPAndroidChart (not served). Written from the app's calls (ElevationView, HistogramView):
// axis label text.
package com.github.mikephil.charting.formatter;

/**
 * Turns axis values into label text.
 */
public abstract class ValueFormatter {
    /** Label of a value; by default the value with one decimal. */
    public String getFormattedValue(float value) {
        return String.format(java.util.Locale.US, "%.1f", value);
    }
}
