package com.dalvetia.goldilocks.models.msg;

import java.nio.ByteBuffer;
import java.util.Random;

/**
 * Message identifier wrapping a long value.
 */
public final class MessageId {
    private long value = 0L;

    /**
     * Internal constructor.
     */
    private MessageId() {
    }

    /**
     * Generate a new Message Id from a random number.
     *
     * @return the new Message Id
     */
    public static MessageId newRandom() {
        MessageId ret = new MessageId();
        // A new Random is made on each call, so ids carry no ordering and may repeat. Any long,
        // including 0 and negatives, can come out.
        ret.value = new Random().nextLong();
        return ret;
    }

    /**
     * Generate a new Message Id from a byte buffer
     *
     * @param bb the ByteBuffer containing the Message Id data
     * @return the new Message Id
     */
    public static MessageId readFrom(ByteBuffer bb) {
        MessageId ret = new MessageId();
        // Reads 8 bytes in the buffer's current byte order and advances the position by 8. Fails
        // with BufferUnderflowException if fewer remain.
        ret.value = bb.getLong();
        return ret;
    }

    /**
     * Generate a new Message Id from a given value
     *
     * @param value the value of the new Message Id
     * @return the new Message Id
     */
    public static MessageId of(long value) {
        MessageId ret = new MessageId();
        ret.value = value;
        return ret;
    }

    @Override
    public String toString() {
        return "" + value;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        MessageId messageId = (MessageId) o;
        return value == messageId.value;
    }

    @Override
    public int hashCode() {
        // Folds the high and low 32 bits together, so messages that are equal by value also get
        // the same hash.
        return (int) (value ^ (value >>> 32));
    }

    /**
     * Check if the current Message Id value is the same as the given one
     *
     * @param other the Message Id to compare
     * @return true if the values are the same
     */
    public boolean sameValue(MessageId other) {
        // Compares values only. Unlike equals, a null argument throws.
        return value == other.value;
    }

    /**
     * Serialize the Message Id value into a buffer
     *
     * @param bb the ByteBuffer to write the data into
     */
    void write(ByteBuffer bb) {
        // Writes 8 bytes in the buffer's byte order. readFrom gives the value back only if both
        // sides use the same order.
        bb.putLong(value);
    }

    /**
     * Get the current value of the Message Id
     *
     * @return the value of the Message Id
     */
    public long getValue() {
        return value;
    }

}
