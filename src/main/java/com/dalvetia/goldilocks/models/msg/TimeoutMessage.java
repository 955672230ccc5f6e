/*
 * Models the NC message that carries one timeout as a 4-byte float. createTimeout builds outgoing
 * message number 0 with the given value. unpackBody decodes a received number 0 into the same
 * TimeoutPayload, and other numbers are logged and not unpacked.
 */
package com.dalvetia.goldilocks.models.msg;

import com.dalvetia.goldilocks.logging.LogManager;

import java.nio.ByteBuffer;
import java.util.EnumSet;

public final class TimeoutMessage extends InterMsg {
    static final class TimeoutPayload extends Payload {

        float timeout;

        TimeoutPayload(float pTimeout) {
            timeout = pTimeout;
        }

        TimeoutPayload(ByteBuffer pBuffer) {
            super(pBuffer);
        }

        @Override
        public void reset() {
            // 30 stays the timeout until decode replaces it.
            timeout = 30f;
        }

        @Override
        public void decode(ByteBuffer pBuffer) {
            // Reads four bytes as a float in the buffer's byte order, mirroring encode, so a value
            // sent by createTimeout comes back unchanged.
            timeout = pBuffer.getFloat();
        }

        @Override
        public void encode(ByteBuffer pBuffer) {
            pBuffer.putFloat(timeout);
        }

        @Override
        public String describe() {
            return "timeout: " + timeout;
        }
    }

    private TimeoutMessage(int pNumber) {
        // Outgoing constructor that tags the message as type NC.
        super("NC", pNumber);
    }

    TimeoutMessage(MsgHeader pHeader, ByteBuffer pBuffer) {
        super(pHeader, pBuffer);
    }

    public static TimeoutMessage createTimeout(float pTimeout) {
        TimeoutMessage result = new TimeoutMessage(0);
        result.payload = new TimeoutPayload(pTimeout);
        return result;
    }

    @Override
    protected boolean unpackBody(ByteBuffer pBuffer) {
        boolean unpacked = true;
        switch (header.number) {
            case 0:
                payload = new TimeoutPayload(pBuffer);
                break;
            default:
                unpacked = false;
                // Any number but 0 is logged under UAV and ERROR and reported as not unpacked.
                LogManager.getInstance().logCategories("MsgNC",
                        EnumSet.of(LogManager.LogCategory.UAV, LogManager.LogCategory.ERROR),
                        "Unpacking not implemented for num " + header.number);
                break;
        }
        return unpacked;
    }
}
