package com.dalvetia.goldilocks.models.msg;

import java.util.List;

/**
 * The frame offset and length start at -1 until a decoder assigns them.
 */
public abstract class AbstractMsg {

    public int frameOffset = -1;

    public int frameLength = -1;

    /**
     * Returns the type name associated with the msg
     *
     * @return The type for this msg
     */
    public abstract String getName();


    /**
     * Exception type for message (de)serialization errors.
     */
    public static class MsgFormatException extends Exception {
        public MsgFormatException(String message) {
            super(message);
        }
    }

    /**
     * Message payload encoding.
     */
    public interface PayloadCodec {
        /**
         * Returns the mnemonic text associated with the payload.
         * @return Text that represents message's payload type.
         */
        String getName();

        /**
         * Serializes the specified message into the buffer.
         * @param msg AbstractMsg with a valid association to this PayloadCodec
         * @param buffer Bytes written to buffer
         * @param state State value that applies to this message
         * @return Serialized bytes
         * @throws MsgFormatException Values in msg were not compatible with required encoding
         */
        public byte[] pack(
                AbstractMsg msg,
                byte[] buffer,
                int state
        ) throws MsgFormatException;

        /**
         * @return Length of payload data.
         */
        public int getPayload();
    }

    /**
     * Parser side of PayloadCodec: one buffer may yield several messages, and the state value is
     * passed through as it is for pack.
     */
    public interface MsgParser {
        public List<AbstractMsg> parse(byte[] buffer, int length, int state) throws MsgFormatException;
    }

    /**
     * Returns the message object that goes with the payload.
     *
     * @return The message object
     */
    public abstract InterMsg getPayload();
}
