package com.dalvetia.goldilocks.models.msg;

import java.util.Locale;

public class BitField {

    /**
     * Holds an unsigned 32-bit value; the constructor and setValue mask to the low 32 bits.
     */
    protected long value; // Actual data

    public BitField() {
        value = 0;
    }

    public BitField(long word) {
        value = 0xFFFFFFFFL & word;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof BitField
                && value == (((BitField) other).value);
    }

    @Override
    public String toString() {
        return String.format(Locale.US, "0x%08x", value);
    }

    public long getValue() {
        return value & 0xFFFFFFFFL;
    }

    public void setValue(long nValue) {
        this.value = (nValue &= 0xFFFFFFFFL);
    }
    // Convenience function for getting a single bit.
    public boolean isBitSet(int bit) {
        if (bit < 0 || bit > 31) {
            return false;
        }

        // For bit 31 the int mask sign-extends to a long. The result is still correct only because
        // value has no bits above 31.
        return (0 != (value & (0x1 << bit)));

    }

    /**
     * @param offset the offset (LSB) counting from 0
     * @param numBitsToGet the number to get
     * @return the value, an unsigned int
     */
    public int getBits(int offset, int numBitsToGet) {
        // Example: value 0x6000 with getBits(13, 2) shifts left 17, then right 17 and 13, giving
        // 3. -1 signals a range outside bits 0..31.
        int nLastBitIndex = offset + numBitsToGet - 1;
        if (offset < 0 || nLastBitIndex > 31 || numBitsToGet <= 0) {
            return -1;
        }
        //Shift the last wanted bit up to bit 31, dropping the higher bits
        long nVal = 0xFFFFFFFFL & (value << (31 - nLastBitIndex));

        //Shift back down so the wanted bits start at bit 0
        nVal = 0xFFFFFFFFL & (nVal >> (31 - nLastBitIndex) >> offset);

        return (int) nVal;
    }

    // Returns the bits sign-extended
    public int getSignedBits(int offset, int numBitsToGet) {
        // With bits 13..14 holding binary 11, the result is -1; holding 01, it is 1. The
        // arithmetic int shift copies the top bit down.
        int nLastBitIndex = offset + numBitsToGet - 1;

        // Error conditions
        if (offset < 0 || nLastBitIndex > 31 || numBitsToGet <= 0) {
            return -1;
        }

        //Shift the last wanted bit up to bit 31, dropping the higher bits
        int nVal = (int)(0xFFFFFFFFL & (value << (31 - nLastBitIndex)));

        // Sign extend
        nVal >>= (31 - nLastBitIndex + offset);
        return nVal;

    }
}
