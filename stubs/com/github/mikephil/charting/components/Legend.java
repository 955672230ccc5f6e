// Stand-in for MPAndroidChart (not served). Written from the app's calls (ElevationView, HistogramView):
// the chart legend.
package com.github.mikephil.charting.components;

import java.util.ArrayList;
import java.util.List;

/**
 * The legend of a chart; a custom legend replaces the entries taken from the data sets.
 */
public class Legend extends ComponentBase {
    private List<LegendEntry> customEntries = new ArrayList<>();

    public void setCustom(List<LegendEntry> entries) {
        this.customEntries = new ArrayList<>(entries);
    }

    public LegendEntry[] getEntries() {
        return customEntries.toArray(new LegendEntry[0]);
    }
}
