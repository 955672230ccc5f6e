package com.dalvetia.goldilocks.models.msg;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Flight code of at most {@code maxLength} characters, written as {@code maxLength} bytes.
 */
public final class FlightCode {
    /**
     * Static and not final, so a change applies to every FlightCode, including ones already
     * created.
     */
    private static int maxLength = 20;
    private final String code;

    private FlightCode(String value) {
        code = value;
    }

    /**
     * Create a new Flight Code with the given value
     *
     * @param value the value for the Flight code
     * @return The Flight Code object
     */
    public static FlightCode create(String value) {
        // length() counts UTF-16 chars, not bytes. Non-ASCII codes can pass this check and still
        // be cut in toBytes, possibly mid-character. A null value throws.
        if (value.length() > maxLength) {
            throw new IllegalArgumentException("flightCode size was " + value.length() + " expected: <= " + maxLength);
        }
        return new FlightCode(value);
    }

    /**
     * Write the Flight Code to the buffer
     *
     * @param bb the buffer being written
     */
    void write(ByteBuffer bb) {
        bb.put(toBytes());
    }

    @Override
    public String toString() {
        return code;
    }

    /**
     * Returns the UTF-8 bytes of the code, zero-padded or cut to {@code maxLength} bytes.
     *
     * @return the flight code as bytes.
     */
    private byte[] toBytes() {
        // Always returns maxLength bytes: "AB" becomes 2 bytes followed by 18 zero bytes.
        return Arrays.copyOfRange(code.getBytes(StandardCharsets.UTF_8), 0, maxLength);
    }


}
