package com.dalvetia.goldilocks.ui.map;

/**
 * The value passed is always meters per pixel, whatever distance unit is displayed.
 */
public interface ScaleListener {
    /**
     * @param metersPerPixel
     *            Map scale in meters/pixel
     */
    void onScaleChanged(float metersPerPixel);
}
