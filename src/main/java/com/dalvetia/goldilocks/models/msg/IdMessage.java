package com.dalvetia.goldilocks.models.msg;

import com.dalvetia.goldilocks.logging.LogManager;
import com.dalvetia.goldilocks.models.session.OptionalText;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.EnumSet;
import java.util.Locale;

public class IdMessage extends InterMsg {

    /**
     * @param num     Number of the message
     */
    public IdMessage(int num) {
        super("ID", num);
        // We have to instantiate the payload class here if we know what it will be.
        this.payload = null;
        // Outgoing ID-0 and ID-1 carry empty payloads; the replies decode as version and time.
        switch (num) {
            case 0:
                this.payload = new IdEmptyPayload();
                break;

            case 1:
                this.payload = new IdNullPayload();
                break;
        }
    }


    /**
     * Default constructor for any type of ID message
     *
     * @param header Header of ID Message
     * @param body   ByteBuffer containing the body
     */
    IdMessage(InterMsg.MsgHeader header, ByteBuffer body) {
        super(header, body);
    }

    /**
     * @param buffer Decode the body from this buffer
     * @return True if Valid
     */
    @Override
    protected boolean unpackBody(ByteBuffer buffer) {
        // We have to instantiate the payload class here if we know what it will be.
        this.payload = null;

        //Unpack header body
        switch (this.header.number) {
            // Incoming ID-0 is the version reply and ID-1 the time reply; an unknown number leaves
            // the payload null, so the result is false.
            case 0:
                this.payload = new IdVersionPayload(buffer);
                break;

            case 1:
                this.payload = new IdTimePayload(buffer);
                break;

            default:
                LogManager.getInstance().logCategories(
                        "MsgID",
                        EnumSet.of(LogManager.LogCategory.UAV, LogManager.LogCategory.ERROR),
                        "Unpacking not implemented for num " + header.number);
        }

        // Return true if the payload is not empty.
        return payload != null;
    }

    /**
     * ID-0 payload: version words, a 36-byte id block (name, date, dirty count,
     * state codes, flags) and a 12-byte release string.
     */
    public static class IdVersionPayload extends Payload {
        // version as 3 x 32-bit values
        public long[] versions;

        //A user visible string for the release of this software
        public OptionalText releaseInfo;

        public String date;
        public String name;

        public int dirtyCount;

        public String flags;
        // one state code for each of the 7 items
        public UpdateStatus[] stateCodes;

        IdVersionPayload(ByteBuffer buffer) {
            super(buffer);
        }


        @Override
        public void reset() {
            versions = new long[3];
            versions[0] = 0;
            versions[1] = 0;
            versions[2] = 0;

            releaseInfo = new OptionalText();
            name = "";
            date = "";
            dirtyCount = 0;
            flags = "";

            resetStates();
        }

        /**
         * @param buffer the buffer to be read
         */
        @Override
        public void decode(ByteBuffer buffer) {
            // reset allocates versions and stateCodes before they are filled.
            this.reset();

            // Get the version code
            this.versions[0] = InterMsg.readUInt32(buffer);
            this.versions[1] = InterMsg.readUInt32(buffer);
            this.versions[2] = InterMsg.readUInt32(buffer);

            // Read the 36-byte id block
            byte[] idBytes = new byte[36];
            // The whole 36-byte block is consumed before parsing, so a parse failure never shifts
            // the release string that follows.
            buffer.get(idBytes);
            // Layout by character offset: name 0-6, date 8-17, dirty count 19-20, state letters
            // 22-28, flags 30-34. The offsets count characters after UTF-8 decoding, so they match
            // the bytes only while the block is single-byte. Any exception, such as a decoded
            // string shorter than 35 characters, stops parsing silently; fields not yet set keep
            // their reset values.
            try {
                String id = new String(idBytes, Charset.forName("UTF-8"));
                this.name = id
                        .substring(0, 7)
                        .trim();

                this.date = id
                        .substring(8, 18)
                        .trim();

                // dirty count
                try {
                    // Two characters, possibly space padded, so they are trimmed before parsing.
                    dirtyCount = Integer.valueOf(id
                            .substring(19, 21)
                            .trim());
                } catch (NumberFormatException e)
                {
                    dirtyCount = 0; // not a number
                }

                // A field such as "-5" parses, so negatives are clamped to 0.
                if (dirtyCount < 0)
                    dirtyCount = 0;

                // file state codes as array
                String statesLetters = id.substring(22, 29);
                if (stateCodes == null || stateCodes.length < 7)
                    stateCodes = new UpdateStatus[7];

                for (int i = 0; i < 7; i++) {
                    stateCodes[i] = UpdateStatus.fromChar(statesLetters.charAt(i));
                }

                // flags as is
                flags = id
                        .substring(30, 35)
                        .trim();

            } catch (Exception e) {
                // ignore invalid data encoding
            }

            // read release information
            byte[] releaseBytes = new byte[12];
            // Always 12 bytes, so the buffer advances 36 + 12 bytes after the version words
            // whatever the content.
            buffer.get(releaseBytes);
            try {
                // Strings are US_ASCII, not UTF8/16.
                String release = new String(releaseBytes, StandardCharsets.US_ASCII);
                releaseInfo.setValue(release.trim());
            } catch (Exception e) {
                LogManager.getInstance().logException("MsgID", e, "Failed to read release string in ID-0: ");
            }
        }

        private void resetStates() {
            stateCodes = new UpdateStatus[7];
            for (int i = 0; i < 7; i++)
                stateCodes[i] = UpdateStatus.UNKNOWN;
        }

        /**
         * A missing or short array is first replaced with seven UNKNOWN states, and null entries
         * print as '?'.
         */
        private String formatStates() {
            StringBuilder s = new StringBuilder();
            if (stateCodes == null || stateCodes.length < 7)
                resetStates();

            for (int i = 0; i < 7; i++)
                s.append(stateCodes[i] == null ? '?' : stateCodes[i].charValue());

            return s.toString();
        }

        public boolean isDirty() {
            return dirtyCount > 0;
        }

        String getVersionString() {
            // The masks give the unsigned value so each word prints as exactly 8 hex digits; 0x1A
            // prints as 0000001A.
            return String.format(Locale.US, "%08X%08X%08X", versions[0] & 0xFFFFFFFFL, versions[1] & 0xFFFFFFFFL, versions[2] & 0xFFFFFFFFL);
        }

        @Override
        public String describe() {

            String s = getVersionString() + " " + name;
            s += " " + date;

            if (isDirty()) {
                s += " Dirty" + " (" + dirtyCount + ")";
            }

            s += " " + formatStates();
            s += " (" + flags + ")";
            s += " " + releaseInfo.toString();

            return s;
        }

        @Override
        public void encode(ByteBuffer buffer) {
        }

    }

    /**
     * ID-1 payload: time, position, distance flown, geoid separation and velocity.
     */
    public static class IdTimePayload extends Payload {

        public long timestamp;
        public double latitude;
        public double longitude;
        public float distance;
        public float geoid;
        public float[] velocity;

        IdTimePayload(ByteBuffer buffer) {
            super(buffer);
        }


        @Override
        public void reset() {
            this.timestamp = 0;
            this.latitude = 0.0;
            this.longitude = 0.0;
            this.distance = 0.0f;
            this.geoid = 0.0f;
            this.velocity = new float[3];
        }

        /**
         * @param buffer Payload packet containing this message's data
         */
        @Override
        public void decode(ByteBuffer buffer) {
            reset();

            // An epoch of 0 means no time; the timestamp stays 0 and hasTime reports false.
            long epoch = InterMsg.readUInt32(buffer);
            if (epoch != 0) {
                this.timestamp = TimeUtils.decodeTimestamp(epoch, 0);
            } else
                this.timestamp = 0;

            this.latitude = InterMsg.readCoordinate(buffer);
            this.longitude = InterMsg.readCoordinate(buffer);
            this.distance = buffer.getFloat();
            this.geoid = buffer.getFloat();

            // velocity holds 3 entries from reset, so exactly 3 floats are read last.
            for (int n = 0; n < this.velocity.length; n++)
                this.velocity[n] = buffer.getFloat();
        }

        /**
         * @return Describes the message supplied to decode
         */
        @Override
        public String describe() {
            return "" + TimeUtils.formatTime(timestamp) + " (" + latitude + ", " + longitude + ") distance flown: "
                    + distance + " geoide: " + geoid;
        }

        public boolean hasTime() {
            return timestamp != 0;
        }

        @Override
        public void encode(ByteBuffer buffer) {
        }

    }

    /**
     * Empty payload of an outgoing ID-0 message.
     */
    public static class IdEmptyPayload extends Payload {

        IdEmptyPayload() {
        }

        @Override
        public void reset() {
        }

        @Override
        public void decode(ByteBuffer buffer) {
        }

        @Override
        public String describe() {
            return null;
        }

        @Override
        public void encode(ByteBuffer buffer) {
        }

    }

    /**
     * Empty payload of an outgoing ID-1 message.
     */
    public static class IdNullPayload extends Payload {

        IdNullPayload() {
        }

        @Override
        public void reset() {
        }

        @Override
        public void decode(ByteBuffer buffer) {
        }

        @Override
        public void encode(ByteBuffer buffer) {
        }

        @Override
        public String describe() {
            return null;
        }

    }
}
