/*
 * Maps numeric health codes to four fixed states, and folds each state into an acknowledgement
 * result for a payload.
 */
package com.dalvetia.goldilocks.models.msg;

public enum HealthStatus {
    OK(0),
    WARNING(1),
    CRITICAL(2),
    UNKNOWN(3);

    public final int value;

    HealthStatus(int value) {
        this.value = value;
    }

    public static HealthStatus fromInt(int value) {
        for (HealthStatus s : values()) {
            if (s.value == value) {
                return s;
            }
        }
        // Unknown codes fall back to UNKNOWN.
        return HealthStatus.UNKNOWN;
    }

    /**
     * WARNING and CRITICAL both become NOT_OK, so the result no longer tells them apart; UNKNOWN
     * reaches the default branch.
     */
    public AckResult toPayloadStatus() {
        switch (this) {
            case OK:

                return AckResult.OK;
            case CRITICAL:
            case WARNING:
                return AckResult.NOT_OK;
            default:
                return AckResult.UNKNOWN;
        }
    }
}
