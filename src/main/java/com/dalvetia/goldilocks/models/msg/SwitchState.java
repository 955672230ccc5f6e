/*
 * Maps codes 0 and 1 to OFF and ON; fromInt reads any other code as OFF.
 */
package com.dalvetia.goldilocks.models.msg;

public enum SwitchState {
    OFF(0),
    ON(1);

    public final int value;

    SwitchState(int nValue) {
        this.value = nValue;
    }

    public static SwitchState fromInt(int nValue) {
        for (SwitchState b : SwitchState.values()) {
            if (b.value == nValue) {
                return b;
            }
        }
        return SwitchState.OFF;
    }
}
