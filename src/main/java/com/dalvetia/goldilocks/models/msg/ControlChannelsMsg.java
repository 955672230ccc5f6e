/*
 * Converts "PC" messages about controller channels between a ByteBuffer and typed payloads. The
 * public constructor builds an empty payload for an outgoing message, and unpackBody picks the
 * payload type from header.number and decodes it from the buffer. Four numbers (desired, joystick,
 * basic and ecker set) share the fixed eleven-slot ChannelValueSet, while the ecker state uses the
 * variable-length NestedChannelMap. The other numbers carry a float-and-flag pair, a string or a
 * set of controller ids. Both channel layouts pack each channel number into the low seven bits of
 * a byte and a writable flag into the high bit.
 */
package com.dalvetia.goldilocks.models.msg;

import android.util.SparseArray;

import com.dalvetia.goldilocks.logging.LogManager;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.EnumSet;
import java.util.TreeSet;

/**
 * ControlChannelsMsg class is the definition of the "PC" messages
 * related to controller channels.
 */

public class ControlChannelsMsg extends InterMsg {

    /**
     * Carries one number and an 8-bit flag word as a 4-byte float followed by one byte, five bytes
     * in all.
     */
    public class FloatFlagPart extends Payload {

        int scaledValue;
        int flags;

        @Override
        public void reset() {
            scaledValue = 0; flags = 0;
        }

        FloatFlagPart() {
        }
        FloatFlagPart(ByteBuffer buf) {
            super(buf);
        }

        public void decode(ByteBuffer buf) {
            // The float is rounded to the nearest int on decode, so a wire value of 2.6 becomes 3
            // and any fraction is lost; encode then writes that int back as a float.
            scaledValue = Math.round(buf.getFloat());
            // Masking with 0xff keeps flags in 0..255 instead of a negative sign-extended byte.
            flags = buf.get() & 0xff;
        }

        @Override
        public void encode(ByteBuffer buf) {
            buf.putFloat(scaledValue);
            buf.put((byte)flags);
        }

        @Override
        public String describe() {
            return scaledValue+ " " + flags;
        }

   }

    /**
     * Holds the distinct controller ids of a message, kept in ascending order by the TreeSet.
     */
    public class ControllerIdSet extends Payload {

        public TreeSet<Integer> ids;

        @Override
        public void reset() {
            ids = new TreeSet<>();
        }

        @Override
        public String describe() {
            String res = "";
            for (int i : ids) {
                res += i + " ";
            }
            return res;
        }

        ControllerIdSet() {
        }
        ControllerIdSet(ByteBuffer buf) {
            super(buf);
        }
        public void decode(ByteBuffer buf) {
            reset();
            // Always reads exactly four id bytes; NO_CONTROLLER bytes are dropped and duplicates
            // collapse, so the bytes 5, 5, 2 and NO_CONTROLLER's id decode to {2, 5}.
            for (int i=0; i < 4; ++i) {
                int id = (int) buf.get() & 0xff;
                if (id != ControllerType.NO_CONTROLLER.getId()) {
                    // only add valid controller types
                    ids.add(id);
                }
            }
        }

        @Override
        public void encode(ByteBuffer buf) {
            // Writes one byte per stored id in ascending order, so the number of bytes written
            // equals the number of ids rather than a fixed four.
            for (int i : ids) {
                if (i != ControllerType.NO_CONTROLLER.getId()) {
                    // only encode valid controller types
                    buf.put((byte)i);
                }
            }
        }

    }

    /**
     * A single channel reading: a float value plus whether the channel may be written.
     */
    public static class ChannelValue {

        public ChannelValue(float value, boolean writable) {
            this.value = value;
            this.writable = writable;
        }

        // true if the channel can be written
        public boolean writable;
        // float values (input and output) or 0/1 for bool values
        // (for int values, use getRawInt)
        public float value;
        // int representation of a float len (0.75f = 0x3f400000)
        public int getRawBits() {
            return Float.floatToRawIntBits(value);
        }
        // get value rounded to the closest integer
        public int getRoundedValue() {
            // Math.round rounds halves upward, so 2.5 gives 3 and -2.5 gives -2.
            return (int)Math.round(value);
        }
        // true if value is 1
        public boolean isUnity() {
            // This is an exact float comparison, so only 1.0 counts and 0.999 or 2 read as false;
            // it matches the 0/1 that ChannelValueSet.putBool stores.
            return value==1;
        }

        public String describe() {
            return value + "/" + (writable?"rw":"r");
        }

    }

    /**
     * nestedChannelMap Payload contains a map of controllerId to a 2-dim map of controller channel number to channelValue
     * SparseArray is used in replacement for hashMap.
     */
    public class NestedChannelMap extends Payload {

        /** Map key is the controllerId
         *  Map value is Map of channel number to channel value
         */
        public SparseArray<SparseArray<ChannelValue>> channels;

        /**
         * Creates the inner map for a controller on first use, then adds the entry for channelId
         * or replaces an existing one.
         */
        public void putChannel(int controllerId, int channelId, ChannelValue value) {
            SparseArray<ChannelValue> channelMap = channels.get(controllerId);
            if (channelMap == null) {
                channelMap = new SparseArray<>();
                channels.put(controllerId, channelMap);
            }
            channelMap.put(channelId, value);
        }

        @Override
        public void reset() {
            channels = new SparseArray<>();
        }

        NestedChannelMap()
        {
        }
        NestedChannelMap(ByteBuffer buf) {
            super(buf);
        }

        public void decode(ByteBuffer buf) {
            reset();
            // Layout: one controller-count byte, then for each controller an id byte, a
            // channel-count byte and five bytes per channel.
            int controllerCount = (int)buf.get()&0xff;
            // Stops early when fewer than two bytes remain, since each controller needs at least
            // its id and count bytes.
            for (int controllerIndex =0; controllerIndex< controllerCount && buf.remaining()>=2; ++controllerIndex) {
                int controllerId = (int)buf.get()&0xff;
                SparseArray<ChannelValue> channelMap = new SparseArray<>();
                channels.put(controllerId, channelMap);
                int channelsCount = (int)buf.get()&0xff;
                // Each channel needs five bytes (its number byte and a 4-byte float), so a
                // truncated body ends the loop instead of underflowing the buffer.
                for (int channelIndex = 0; channelIndex< channelsCount && buf.remaining()>=5; ++channelIndex) {
                    byte channelAndWritable = buf.get();
                    // For example, a byte of 0x85 decodes as channel 5, writable.
                    short channel = (short)(channelAndWritable & 0x7F); // 127 is max supported
                    boolean writable = (channelAndWritable & 0x80) != 0;
                    float value = buf.getFloat();
                    channelMap.put(channel, new ChannelValue(value, writable));
                }
            }
        }

        @Override
        public void encode(ByteBuffer buf) {
            // Stop putting items when remaining space is not bigger than worst case
            buf.put((byte)channels.size());
            // Seven bytes is the smallest useful controller entry: the id, the channel count and
            // one five-byte channel.
            for (int controllerIndex= 0; controllerIndex < channels.size() && buf.capacity()-buf.position()>=7; ++controllerIndex) {
                int controllerId = channels.keyAt(controllerIndex);
                buf.put((byte)controllerId);
                SparseArray<ChannelValue> channelMap = channels.valueAt(controllerIndex);
                int countToWrite = channelMap.size();
                // limit the channel count to what still fits in the buffer
                int possibleChannelCount = (buf.capacity()-buf.position()-1) / 5;
                // For example, with 19 bytes left after the id byte, (19 - 1) / 5 allows 3
                // channels, because one byte is kept for the count itself.
                if (countToWrite > possibleChannelCount) {
                    countToWrite = possibleChannelCount;
                }
                buf.put((byte)countToWrite);
                // Channels are written in SparseArray key order, so a list that is cut short keeps
                // the lowest channel numbers.
                for (int channelIndex = 0; channelIndex< countToWrite; ++channelIndex) {
                    int channel  = channelMap.keyAt(channelIndex);
                    ChannelValue cv = channelMap.valueAt(channelIndex);
                    // The writable flag goes in the high bit, the same packing that decode reads
                    // back.
                    if (cv.writable) {
                        buf.put((byte)(0x80 | channel));
                    } else {
                        buf.put((byte)channel);
                    }
                    buf.putFloat(cv.value);
                }
            }
        }

        @Override
        public String describe() {
            String res = "";
            // Produces text such as {1:{5:0.5/rw,6:2.0/r}},{3:{1:0.0/r}}, with controllers and
            // channels in ascending key order.
            for (int controllerChannelIndex=0; controllerChannelIndex < channels.size(); ++controllerChannelIndex) {
                if (controllerChannelIndex > 0) res += ",";
                res += "{" + channels.keyAt(controllerChannelIndex) + ":{";
                SparseArray<ControlChannelsMsg.ChannelValue> channelValues = channels.valueAt(controllerChannelIndex);
                for (int channelValuesIndex=0; channelValuesIndex<channelValues.size(); ++channelValuesIndex) {
                    if (channelValuesIndex > 0) res += ",";
                    res += channelValues.keyAt(channelValuesIndex)+":"+channelValues.valueAt(channelValuesIndex).describe();
                }
                res += "}}";
            }
            return res;
        }
    }

    /**
     * The ChannelValueSet is specific of a ONE controller id.
     * This payload can contain at most 11 channels.
     */
    public static class ChannelValueSet extends Payload {

        /**
         * count travels as the leading byte and is independent of how many channels are stored.
         */
        public int count;

        public SparseArray<ChannelValue> channels;

        public void reset() {
            count = 0;
            channels = new SparseArray<>();
        }

        /**
         * All lookups key on the channel number, and each getter returns defaultValue when the
         * channel is absent.
         */
        public boolean hasChannel(short channelId) {
            return channels.get(channelId)!=null;
        }

        public float getFloat(short channelId, float defaultValue) {
            ChannelValue cv = channels.get(channelId);
            return cv==null ? defaultValue : cv.value;
        }
        public int getInt(short channelId, int defaultValue) {
            ChannelValue cv = channels.get(channelId);
            return cv==null ? defaultValue : cv.getRoundedValue();
        }
        public int getRawInt(short channelId, int defaultValue) {
            ChannelValue cv = channels.get(channelId);
            return cv==null ? defaultValue : cv.getRawBits();
        }
        public boolean getBool(short channelId, boolean defaultValue) {
            ChannelValue cv = channels.get(channelId);
            return cv==null ? defaultValue : cv.isUnity();
        }
        /**
         * Refuses a new channel once 11 are held, to match the fixed slot count on the wire, but
         * still replaces an existing one. For example, with 11 channels stored, putFloat on a new
         * number returns false. Every value put here is marked not writable.
         */
        public boolean putFloat(short channelNumber, float value) {
            if (channels.size() >= 11 && channels.get(channelNumber)==null) {
                return false;
            }
            channels.put(channelNumber, new ChannelValue(value, false));
            return true;
        }

        public boolean putBool(short channelNumber, boolean value) {
            // Stores true as 1 and false as 0, the values getBool reads back.
            return putFloat(channelNumber, value?1:0);
        }

        public ChannelValueSet(){}
        ChannelValueSet(ByteBuffer buf) {
            super(buf);
        }

        /**
         * Reads a fixed layout of 56 bytes: a count byte, 11 channel bytes, then 11 floats in the
         * same slot order.
         */
        public void decode(ByteBuffer buf) {
            reset();
            count = buf.get() & 0xff;
            short[] channelMapOrder = new short[NumChannels];
            boolean[] channelMapIsWritable = new boolean[NumChannels];
            float[] channelMapValues = new float[NumChannels];
            for (int i=0; i<NumChannels; ++i) {
                byte b = buf.get();
                channelMapIsWritable[i] = (b & 0x80)!=0;
                channelMapOrder[i] = (short)(b&0x7F);
            }
            for (int i=0; i<NumChannels; ++i) {
                channelMapValues[i] = buf.getFloat();
            }
            for (int i=0; i<NumChannels; ++i) {
                // Slots whose channel number is 0 are treated as empty and skipped, so channel 0
                // is never decoded; if a channel number appears in two slots, the later value
                // wins.
                if (channelMapOrder[i] != 0) {
                    channels.put(channelMapOrder[i], new ChannelValue(channelMapValues[i], channelMapIsWritable[i]));
                }
            }
        }

        @Override
        public void encode(ByteBuffer buf) {
            buf.put((byte)count);
            // Only the first 11 channels in key order are written, because the wire has 11 slots.
            int size = Math.min(channels.size(), NumChannels);
            // write writable boolean and channel number
            int i = 0;
            for (;i<size;++i) {
                int channel = channels.keyAt(i);
                ChannelValue cv = channels.get(channel);
                if (cv.writable) {
                    buf.put((byte)(0x80 | channel)); // flags the writable bit
                } else {
                    buf.put((byte)channel); // just the channel
                }
            }
            // skip the unused channel number slots
            ((Buffer) buf).position(buf.position()+ NumChannels-size);

            // write values
            for (i=0;i<size;++i) {
                // Values follow the same key order as the channel bytes, so slot i pairs channel
                // byte i with float i.
                float value = channels.valueAt(i).value;
                buf.putFloat(value);
            }
        }

        @Override
        public String describe() {
            // Produces text such as "3 {2:1.0/r, 7:0.5/rw}".
            String res = count + " {";
            for (int i=0; i<channels.size(); ++i) {
                res += (i==0?"":", ") + channels.keyAt(i)+":" + channels.valueAt(i).describe();
            }
            res += "}";
            return res;
        }

        // maximum number of channels in one payload
        private static final int NumChannels = 11;
    }

    /**
     * Builds an empty outgoing payload for the given number; a number not listed leaves payload as
     * the superclass set it.
     */
    public ControlChannelsMsg(int specificNumber) {
        super("PC", specificNumber);
        switch (specificNumber) {
            case MsgPcXyz: payload = new FloatFlagPart(); break;
            case MsgPcWin: payload = new StringMsg(); break;
            case MsgPcSet: payload = new ControllerIdSet(); break;

            case MsgPcDesired: payload = new ChannelValueSet(); break;
            case MsgPcJoySet: payload = new ChannelValueSet(); break;
            case MsgPcBasicSet: payload = new ChannelValueSet(); break;
            case MsgPcEckerSet: payload = new ChannelValueSet(); break;
            case MsgPcEckerState: payload = new NestedChannelMap(); break;
        }
    }

    protected ControlChannelsMsg(MsgHeader header, ByteBuffer buf) {
        super(header, buf);
    }

    /**
     * These numbers are switched on both in the constructor and in unpackBody, so a new number
     * must be added in both places.
     */
    static final int MsgPcXyz = 3;
    static final int MsgPcWin = 4;
    public static final int MsgPcSet = 200;
    public static final int MsgPcDesired = 100;
    public static final int MsgPcJoySet = 101;
    public static final int MsgPcBasicSet = 102;
    public static final int MsgPcEckerSet = 103;
    public static final int MsgPcEckerState = 201;

    @Override
    protected boolean unpackBody(ByteBuffer buf) {
        boolean res = true;
        // Cleared first so that a failed unpack leaves no payload from an earlier message.
        payload = null;
        switch (header.number) {
            case MsgPcXyz: payload = new FloatFlagPart(buf); break;
            case MsgPcWin: payload = new StringMsg(buf); break;
            case MsgPcSet: payload = new ControllerIdSet(buf); break;
            case MsgPcEckerState: payload = new NestedChannelMap(buf); break;
            // These four numbers share one layout and differ only in the header number.
            case MsgPcDesired:
            case MsgPcJoySet:
            case MsgPcBasicSet:
            case MsgPcEckerSet: payload = new ChannelValueSet(buf); break;
            default:
                // Unknown numbers are logged under the UAV and ERROR categories and reported as a
                // failure, with payload still null.
                LogManager.getInstance().logCategories("MsgPC", EnumSet.of(LogManager.LogCategory.UAV, LogManager.LogCategory.ERROR), "Unpacking not implemented for num " + header.number);
                res = false;
        }
        return res;
    }

}
