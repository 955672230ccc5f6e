/*
 * Maps numeric acknowledgement codes to constants; fromInt scans every constant by code and
 * returns UNKNOWN when none matches, so 0 and any unlisted code read alike.
 */
package com.dalvetia.goldilocks.models.msg;

public enum AckResult {
    UNKNOWN(0),
    OK(1),
    NOT_OK(2);

    private int mValue;

    AckResult(int value) {
        mValue = value;
    }

    public int value() {
        return mValue;
    }

    public static AckResult fromInt(int i) {
        for (AckResult ackResult : AckResult.values()) {
            if (ackResult.value() == i) {
                return ackResult;
            }
        }

        return AckResult.UNKNOWN;
    }
}
