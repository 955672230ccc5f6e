// Stand-in for MPAndroidChart (not served). Written from the app's calls (ElevationView, HistogramView):
// the horizontal axis.
package com.github.mikephil.charting.components;

/**
 * The x axis.
 */
public class XAxis extends AxisBase {

    /** Where the axis and its labels are placed (HistogramView puts them at the bottom). */
    public enum XAxisPosition {
        TOP, BOTTOM
    }

    private XAxisPosition position = XAxisPosition.TOP;

    public void setPosition(XAxisPosition position) {
        this.position = position;
    }
}
