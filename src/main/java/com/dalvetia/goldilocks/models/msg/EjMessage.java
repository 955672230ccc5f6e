/*
 * A plain EJ-category message with default handling; the public constructor always creates number
 * 1.
 */
package com.dalvetia.goldilocks.models.msg;

import java.nio.ByteBuffer;

public class EjMessage extends DefaultMsg {

    EjMessage(MsgHeader header, ByteBuffer payload) {
        super(header, payload);
    }

    public EjMessage(){
        super("EJ", 1);
    }
}
