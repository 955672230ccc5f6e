/*
 * Decodes AV-category messages. unpackBody picks the payload type from the header number, and only
 * number 1 is understood: its body is a single float read into FloatValue. Any other number is
 * logged under the UAV and ERROR categories and leaves the payload null.
 */
package com.dalvetia.goldilocks.models.msg;

import com.dalvetia.goldilocks.logging.LogManager;
import com.dalvetia.goldilocks.logging.LogManager.LogCategory;

import java.nio.ByteBuffer;
import java.util.EnumSet;

public class AvMessage extends InterMsg {
    /**
     * <ul>
     *     <li>null for messages with no payload</li>
     *     <li>{@link AvMessage.FloatValue} for messages with float payloads</li>
     * </ul>
     */
    protected AvMessage (MsgHeader header, ByteBuffer payload) {
        super (header, payload);
    }

    /**
     * The result is true only when a payload object was built. For number 1, FloatValue consumes
     * four bytes from the buffer's current position.
     */
    @Override
    protected boolean unpackBody(ByteBuffer message) {
        payload = null;

        switch(header.number) {
            case 1:
                payload = new FloatValue(message);
                break;
            default:
                LogManager.getInstance().logCategories("MsgAV", EnumSet.of(LogCategory.UAV, LogCategory.ERROR), "Unpacking not implemented for num " + header.number);
                break;
        }
        return payload != null;
    }

    public class FloatValue extends Payload {

        public float value;

        public FloatValue(ByteBuffer payload) {
            super(payload);
        }

        @Override
        public void reset() {
            // The default before decoding is 1.0, not 0.
            this.value = 1.0f;
        }

        @Override
        public void decode(ByteBuffer payload) {
            // Reads four bytes as a float in the buffer's byte order and advances its position.
            // encode writes the same four bytes back, so a body is exactly 4 bytes.
            this.value = payload.getFloat();
        }

        @Override
        public void encode(ByteBuffer payload) {
            payload.putFloat(this.value);
        }

        @Override
        public String describe() {
            return ""+this.value;
        }
    }
}
