/*
 * Payload of one float read and written in the buffer's byte order; value holds -9999 until decode
 * runs.
 */
package com.dalvetia.goldilocks.models.msg;

import java.nio.ByteBuffer;

/**
 * Payload holding a single float value.
 */
public class SingleFloatMsg extends Payload {
    public float value;

    public SingleFloatMsg() {
        ;
    }

    public SingleFloatMsg(ByteBuffer in) {
        super(in);
    }

    @Override
    public void reset() {
        value = -9999.0F;
    }

    @Override
    public void decode(ByteBuffer in) {
        value = in.getFloat();
    }

    @Override
    public void encode(ByteBuffer out) {
        out.putFloat(value);
    }

    @Override
    public String describe() {
        // Rounds to the nearest whole number: 12.5 prints as 13.
        return "" + Math.round(value);
    }

}
