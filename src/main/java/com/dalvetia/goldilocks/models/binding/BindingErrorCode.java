/*
 * Maps numeric binding error codes to named constants and turns each constant into display text
 * with a "B" prefix.
 */
package com.dalvetia.goldilocks.models.binding;

public enum BindingErrorCode {
    UNKNOWN_BINDING_TYPE(1),
    ANOTHER_ONGOING_BINDING(2),
    INITIAL_BINDING_ALREADY_DONE(3),
    BINDING_TIME_OUT(4),
    INVALID_OR_NOT_APPLICABLE_FC(5),
    UNKNOWN(256),
    VERSION_NOK(260);

    /**
     * The number that fromInt matches against and that getErrorCodeAsString appends after the
     * prefix.
     */
    public final int code;

    BindingErrorCode(int code) {
        this.code = code;
    }

    /**
     * Unlisted codes fall back to UNKNOWN, never null.
     */
    public static BindingErrorCode fromInt(int i){
        // Linear scan in declaration order; the seven codes are all distinct, so at most one
        // matches.
        for (BindingErrorCode e : values()) {
            if (e.code == i) {
                return e;
            }
        }
        return UNKNOWN;
    }

    /**
     * E.g. BINDING_TIME_OUT gives "B4".
     */
    public String getErrorCodeAsString() {
        return "B" + code;
    }
}
