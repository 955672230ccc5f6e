/*
 * Holds a float and the wall-clock millisecond time it was last set, both -1 until the first
 * setValue.
 */
package com.dalvetia.goldilocks.helpers;

public class TimedValue {
    private float value = -1.0f;
    private long timestamp = -1;

    public void setValue(float value) {
        this.value = value;
        this.timestamp = System.currentTimeMillis();
    }
}
