// Stand-in for MPAndroidChart (not served). Written from the app's calls (ElevationView, HistogramView):
// a chart part that can be switched off.
package com.github.mikephil.charting.components;

/**
 * Base of the chart parts (axes, legend, description).
 */
public abstract class ComponentBase {
    private boolean enabled = true;

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }
}
