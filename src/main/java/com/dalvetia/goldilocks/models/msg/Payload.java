package com.dalvetia.goldilocks.models.msg;

import java.nio.ByteBuffer;

/**
 * This is the base class for a 'Payload'
 * so that classes can represent more
 * complex message payloads.
 */
public abstract class Payload {

    public abstract void reset();
    public abstract void decode(ByteBuffer in);
    public abstract void encode(ByteBuffer out);
    public abstract String describe();

    /**
     * reset() runs before decode(). Both run before the subclass constructor body and field
     * initializers, which would overwrite decoded values.
     */
    public Payload(ByteBuffer in) {
        reset();
        decode(in);
    }

    public Payload() {
        reset();
    }


}
