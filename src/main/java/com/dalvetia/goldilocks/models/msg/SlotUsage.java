package com.dalvetia.goldilocks.models.msg;

/**
 * Define the usage state of a slot
 */
public enum SlotUsage {
    /**
     * The slot has nothing in it
     */
    UNUSED(0),
    /**
     * The slots has something without any information
     */
    USED_WITHOUT_INFO(1),
    /**
     * The slot has something and we have information on it
     */
    USED_WITH_INFO(2);

    /**
     * Numeric code of the usage state. fromInt maps unknown codes to UNUSED, so they look the same
     * as 0.
     */
    public final int value;

    SlotUsage(int value) {
        this.value = value;
    }

    /**
     * Returns the {@link SlotUsage} corresponding to {@code value}, or {@link SlotUsage#UNUSED} if <code>value</code> does
     * not correspond to any value.
     *
     * @param value the value for the slot usage
     * @return the generated Slot Usage
     */
    public static SlotUsage fromInt(int value) {
        for (SlotUsage s : values()) {
            if (s.value == value) {
                return s;
            }
        }
        return UNUSED;
    }

    /**
     * Returns the Slot Usage as a float
     *
     * @return the Slot Usage value as a float
     */
    public float fValue() {
        // Widening 0..2 to float is exact.
        return value;
    }
}
