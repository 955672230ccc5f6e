/*
 * Builds and decodes FP-category messages. Only number 0 is known: it carries WaypointSettings, a
 * one-byte end action followed by a signed 16-bit maximum height, three bytes in all.
 * WaypointEndAction pairs each action with its wire byte. fromByte maps received bytes back to
 * actions and falls back to WP_ONE_WAY_THEN_LAND for an unknown value.
 */
package com.dalvetia.goldilocks.models.msg;

import com.dalvetia.goldilocks.logging.LogManager;
import com.dalvetia.goldilocks.logging.LogManager.LogCategory;

import java.nio.ByteBuffer;
import java.util.EnumSet;

public class FpMessage extends InterMsg {

    /**
     * <ul>
     *     <li>null for messages with no payload</li>
     *     <li>{@link WaypointSettings} for messages with number 0</li>
     * </ul>
     */
    public FpMessage(int number) {
        super("FP",number);
        // Only number 0 gets a body object here; other numbers leave the payload as the superclass
        // set it.
        if(number == 0) {
            this.payload = new WaypointSettings();
        }
    }

    FpMessage(MsgHeader header, ByteBuffer payload) {
        super(header, payload);

    }

    @Override
    protected boolean unpackBody(ByteBuffer message) {
        // Cleared first, so any rejected number leaves the payload null when false is returned.
        payload = null;

        switch(header.number) {
            case 0:
                payload = new WaypointSettings(message);
                break;
            default:
                LogManager.getInstance().logCategories("MsgFP", EnumSet.of(LogCategory.UAV, LogCategory.ERROR), "Unpacking not implemented for num " + header.number);
                return(false);
        }
        return(true);
    }

    public static final class WaypointSettings extends Payload {
        public WaypointEndAction mode;
        public short maxHeight;

        WaypointSettings() {
        }

        WaypointSettings(ByteBuffer payload) {
            super(payload);
        }

        @Override
        public void reset() {
            this.mode = WaypointEndAction.WP_ONE_WAY_THEN_LAND;
            // Short.MIN_VALUE marks that no height has been set yet.
            this.maxHeight = Short.MIN_VALUE;
        }

        @Override
        public void decode(ByteBuffer payload) {
            // Unknown action bytes decode to WP_ONE_WAY_THEN_LAND, so decode never leaves mode
            // null.
            this.mode = WaypointEndAction.fromByte(payload.get());
            this.maxHeight = payload.getShort();
        }

        @Override
        public void encode(ByteBuffer payload) {
            // The action's int value is narrowed to one byte; all defined values fit in 0 to 7.
            payload.put((byte)this.mode.value);
            payload.putShort(this.maxHeight);
        }

        @Override
        public String describe() {
            return this.mode + ", max height: " + this.maxHeight;
        }
    }

    /**
     * Ending mode for the waypoints
     */
    public enum WaypointEndAction {
        WP_ONE_WAY_THEN_LAND(0x00),
        WP_ROUND_TRIP_THEN_LAND(0x01),
        WP_ROUND_TRIP_CYCLE(0x02),
        WP_LAST_TO_FIRST_CYCLE(0x03),
        WP_ONE_WAY_THEN_WAIT(0x04),
        WP_ROUND_TRIP_THEN_WAIT(0x05),
        WP_ONE_WAY_THEN_HOME(0x06),
        WP_ROUND_TRIP_THEN_HOME(0x07);

        int value;
        WaypointEndAction(int value) {
            this.value = value;
        }
        static WaypointEndAction fromByte(byte value) {
            for (WaypointEndAction action : values()) {
                // The byte is masked to 0..255 before comparing, so 0x85 is compared as 133,
                // matches no action, and falls through to the default.
                if(action.value == (value & 0xFF))
                    return action;
            }
            return WP_ONE_WAY_THEN_LAND;
        }
    }
}
