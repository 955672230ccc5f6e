/*
 * Holds a copied slice of bytes with its creation time, and tests whether that slice appears in
 * another byte array from a given start onward.
 */
package com.dalvetia.goldilocks.comm;

import java.util.Arrays;

public class TimedBuffer {
    private boolean expired = false;
    byte[] data = null;
    private final long createdAt;

    public TimedBuffer() {
        createdAt = System.currentTimeMillis();
    }

    /**
     * Copies indices start to start+length-1. Any null or out-of-range input leaves data null, and
     * matches then returns false.
     */
    public void setData(byte[] orig, int start, int length) {
        if (orig != null && (start + length) <= orig.length && length >= 0 && start >= 0) {
            this.data = Arrays.copyOfRange(orig, start, start + length);
        } else {
            this.data = null;
        }
    }

    public void expire() {
        this.expired = true;
    }

    public boolean isOlderThan(long ms) {
        return (ms < System.currentTimeMillis() - createdAt);
    }

    /**
     * Slides a window the size of data across candidate, from origStart to the end. For example, 3
     * bytes of data with origStart 2 and a 6-byte candidate compare indices 2..4, then 3..5.
     * origLength only takes part in the guards.
     */
    public boolean matches(byte[] candidate, int origStart, int origLength) {
        boolean result = false;
        if (data != null &&
                candidate != null &&
                origLength >= 0 &&
                origStart >= 0 &&
                origStart <= origLength &&
                (data.length + origStart <= candidate.length)) {
            int max = candidate.length;
            int start = origStart;
            int offset = start + data.length - 1;
            while (offset < max) {
                boolean match = true;
                int localStart = 0;
                for (int i = start; i <= offset && match; i++) {
                    if (data[localStart] != candidate[i]) {
                        match = false;
                    }
                    localStart++;
                }
                if (match) {
                    result = true;
                    break;
                }
                offset++;
                start++;
            }

            // A found match marks this buffer expired.
            if (result) {
                expire();
            }
        }
        return result;
    }

}
