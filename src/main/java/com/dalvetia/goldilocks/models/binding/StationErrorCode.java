/*
 * Numeric error codes reported to binding observers, with a lookup from a number and a display
 * form.
 */
package com.dalvetia.goldilocks.models.binding;

public enum StationErrorCode {
    UNALLOWED_NOT_MASTER(1),
    INTERNAL_ERROR_NO_WPA(3),
    INTERNAL_ERROR_WPA_FAILURE(4),
    UNEXPECTED_CLIENT_IDENTIFIER(5),
    UNEXPECTED_STATE(6),
    INTERNAL_UNEXPLAINED_ERROR(7),
    REJECTED(8),
    UNKNOWN(256),
    VERSION_NOK(260),
    INVALID_SAF(261),
    TIMEOUT(262);

    public final int code;

    StationErrorCode(int code) {
        this.code = code;
    }

    /**
     * Searches all values in order; an unlisted number such as 2 maps to UNKNOWN (256).
     */
    public static StationErrorCode fromInt(int i) {
        for (StationErrorCode e : values()) {
            if (e.code == i) {
                return e;
            }
        }
        return UNKNOWN;
    }

    /**
     * For example, TIMEOUT gives "A262".
     */
    public String getErrorCodeAsString() {
        return "A" + code;
    }
}
