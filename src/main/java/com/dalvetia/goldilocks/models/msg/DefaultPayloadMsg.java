/*
 * Wraps any message body in a StringMsg payload, whatever the header number, and always reports
 * success.
 */
package com.dalvetia.goldilocks.models.msg;

import java.nio.ByteBuffer;

public class DefaultPayloadMsg extends InterMsg {
    protected DefaultPayloadMsg(MsgHeader header, ByteBuffer buf) {
        super(header, buf);
    }

    @Override
    protected boolean unpackBody(ByteBuffer buf) {
        payload = new StringMsg(buf);
        return true;
    }
}
