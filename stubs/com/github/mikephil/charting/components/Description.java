// Stand-in for MPAndroidChart (not served). Written from the app's calls (ElevationView, HistogramView):
// the description text of a chart.
package com.github.mikephil.charting.components;

/**
 * Text describing the chart.
 */
public class Description extends ComponentBase {
    private String text = "Description Label";

    public void setText(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }
}
