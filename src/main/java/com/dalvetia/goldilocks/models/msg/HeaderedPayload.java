package com.dalvetia.goldilocks.models.msg;

import java.nio.ByteBuffer;

/**
 * @brief A payload that has a common header.
 */
public  abstract class HeaderedPayload extends Payload {
    /**
     * Only the MessageId constructor sets this directly; the buffer constructor leaves it to
     * decode, and encode reads it.
     */
    private MessageId header;

    HeaderedPayload(MessageId header) {
        this.header = header;
    }

    HeaderedPayload(ByteBuffer buffer) {
        super(buffer);
    }

    @Override
    public void reset() {
    }

    @Override
    public void decode(ByteBuffer buffer) {
        this.header = MessageId.readFrom(buffer);
    }

    @Override
    public void encode(ByteBuffer buffer) {
        this.header.write(buffer);
    }

    @Override
    public String describe() {
        // Concatenation prints a null header as "null" instead of throwing.
        return "" + header;
    }
    /**
     * Gets the Header associated with this message payload
     * @return MessageId object reference
     */
    public MessageId getHeader() {
        return header;
    }
}
