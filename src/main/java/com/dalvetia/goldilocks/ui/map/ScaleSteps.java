/*
 * Ascending value tables that a scale bar can snap to: metric steps, fine steps from 0.01 upward,
 * and feet steps that switch to whole-mile multiples at 5280 (1, 2, 5 and 10 miles onward).
 */
package com.dalvetia.goldilocks.ui.map;

class ScaleSteps {
    final static float[] metersSteps = {1, 2, 5, 10, 20, 50, 100, 200, 500, 1000, 2000, 5000, 10000, 20000, 50000,
            100000, 200000, 500000, 1000000, 2000000, 5000000};

    /**
     * Scale steps in feet
     */
    final static float[] feetSteps = {3f, 6f, 10f, 20f, 50f, 100f, 200f, 500f, 1000f, 2000f, 5280f, 10_560f, 26_400f, 52_800f, 105_600f,
            264_000f, 528_000f, 1_056_000f, 2_640_000f, 5_280_000f, 10_560_000f, 26_400_000f};

    final static float[] fineSteps = {0.01f, 0.02f, 0.05f, 0.1f, 0.2f, 0.5f, 1.0f, 2.0f, 5.0f, 10.0f, 20.0f, 50.0f,
            100.0f, 200.0f, 500.0f, 1000.0f, 2000.0f, 5000.0f};
}
