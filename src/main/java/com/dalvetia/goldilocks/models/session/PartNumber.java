/*
 * Maps each part number to its text code, with UNKNOWN standing for anything unrecognised.
 * fromPartNumber does an exact, case-sensitive match in declaration order and returns UNKNOWN when
 * nothing matches, including for null input.
 */
package com.dalvetia.goldilocks.models.session;

/**
 * An enumeration of part number values.
 */
public enum PartNumber {
    UNKNOWN(""),
    UX11("UX11"),
    UX11AG("UX11AG");

    private final String mPartNumber;

    PartNumber(String partNumber) {
        this.mPartNumber = partNumber;
    }

    /**
     * Retrieves the part number value.
     */
    public String getPartNumber() {
        return mPartNumber;
    }


    public static PartNumber fromPartNumber(String text) {
        for (PartNumber other : PartNumber.values()) {
            if (other.mPartNumber.equals(text)) {
                return other;
            }
        }
        return UNKNOWN;
    }
}
