package com.dalvetia.goldilocks.models.msg;

import com.dalvetia.goldilocks.logging.LogManager;

import java.nio.ByteBuffer;
import java.util.EnumSet;

/**
 * <p>HG message</p>
 */

public class HgMessage extends InterMsg {

    /**
     * @brief Default constructor for any type of HG message
     * @param header Header of HG Message
     * @param body   ByteBuffer containing the body
     */
    HgMessage(InterMsg.MsgHeader header, ByteBuffer body) {
        super(header, body);
    }

    /**
     * @param buffer Decode the body from this buffer
     * @return True if Valid
     */
    @Override
    protected boolean unpackBody(ByteBuffer buffer) {
        boolean valid = true;
        // We have to instantiate the payload class here if we know what it will be.
        payload = null;

        //Unpack header body
        switch (header.number) {
            // Only HG-1 has a decoder; any other number is logged, leaves the payload null and
            // marks the message invalid.
            case 1:
                payload = new HgPayload(buffer);
                break;
            default: {
                valid = false;
                LogManager.getInstance().logCategories(
                        "MsgHG",
                        EnumSet.of(LogManager.LogCategory.UAV, LogManager.LogCategory.ERROR),
                        "Unpacking not implemented for num " + header.number
                );
            }
        }

        // Return true if we have a valid load, false otherwise
        return valid;
    }

    /**
     * @brief HG-1 payload: a sensor id followed by 59 readings
     */
    public static final class HgPayload extends Payload {
        int sensorId;

        public int[] readings;

        HgPayload(ByteBuffer buffer) {
            super(buffer);
        }

        @Override
        public void reset() {
            sensorId = 0;
            // decode fills this array without allocating it, so reset must run before decode.
            readings = new int[59];
        }

        @Override
        public void decode(ByteBuffer buffer) {
            // Read unsigned: the byte 0xFF gives 255, not -1.
            this.sensorId = buffer.get() & 0xFF;

            // Exactly 59 bytes follow the id, 60 in all; a shorter buffer throws
            // BufferUnderflowException.
            int nbvalues= 59; // read exactly this number of values.
            for(int i=0;i<nbvalues;i++)
                this.readings[i]= buffer.get() & 0xFF;

        }

        @Override
        public String describe() {
            StringBuilder buffer = new StringBuilder();
            buffer.append("SensorId: ").append(sensorId).append(" buf:");
            for (int reading : this.readings) {
                buffer.append(" ").append(reading);
            }

            return buffer.toString();
        }

        @Override
        public void encode(ByteBuffer buffer) {
            // n/a
        }
    }
}
