/*
 * Maps capture codes 1 and 2 to IDLE and CAPTURING; fromInt returns IDLE for any other code,
 * including 0.
 */
package com.dalvetia.goldilocks.models.msg;

public enum CaptureState {
    IDLE(1),
    CAPTURING(2);

    public final int value;

    CaptureState(int nValue) {
        this.value = nValue;
    }

    public static CaptureState fromInt(int nValue) {
        for (CaptureState b : CaptureState.values()) {
            if (b.value == nValue) {
                return b;
            }
        }
        return CaptureState.IDLE;
    }
}
