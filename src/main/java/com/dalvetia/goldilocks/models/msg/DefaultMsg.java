/*
 * Base for message types with no body: the numbered constructor clears payload, and unpackBody
 * reads nothing from the buffer, clears payload and always reports success.
 */
package com.dalvetia.goldilocks.models.msg;

import java.nio.ByteBuffer;

/**
 * Base class for messages without a payload.
 */
abstract class DefaultMsg extends InterMsg {

    DefaultMsg(String mclass, int nNumber) {
        super(mclass, nNumber);
        payload = null;
    }


    DefaultMsg(MsgHeader header, ByteBuffer in) {
        super(header, in);
    }

    @Override
    protected boolean unpackBody(ByteBuffer in) {
        payload = null;
        return true;
    }
}
