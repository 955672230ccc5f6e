package com.dalvetia.goldilocks.models.msg;

import com.dalvetia.goldilocks.logging.LogManager;
import com.dalvetia.goldilocks.models.FlightConstants;
import com.dalvetia.goldilocks.models.FlightConstants.RotationDirection;

import java.nio.ByteBuffer;
import java.util.EnumSet;
import java.util.Locale;

/**
 * @brief HP message
 */
public class HpMessage extends InterMsg {
    /**
     * @param num     Number of the message
     */
    public HpMessage(int num) {
        // Only numbers 1 and 2 get a payload to send; HP-2 goes out empty, while an incoming HP-2
        // is decoded as an area.
        super("HP", num);
        // We have to instantiate the payload class here if we know what it will be.
        this.payload = null;
        switch (num) {
            case 1:
                this.payload = new HpBoxPayload();
                break;
            case 2:
                this.payload = new HpEmptyPayload();
                break;
        }
    }

    /**
     * Default constructor for any type of HP message
     *
     * @param header Header of HP Message
     * @param body   ByteBuffer containing the body
     */
    HpMessage(InterMsg.MsgHeader header, ByteBuffer body) {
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
        this.payload = null;

        //Unpack header body
        switch (this.header.number) {
            // Incoming HP-2 carries an area payload, unlike the empty one built for sending.
            case 1:
                this.payload = new HpBoxPayload(buffer);
                break;
            case 2:
                this.payload = new HpAreaPayload(buffer);
                break;
            default: {
                valid = false;
                LogManager.getInstance().logCategories(
                        "MsgHP",
                        EnumSet.of(LogManager.LogCategory.UAV, LogManager.LogCategory.ERROR),
                        "Unpacking not implemented for num " + this.header.number
                );
            }
        }

        // Return true if we have a valid load, false otherwise
        return valid;
    }

    /**
     * HP-1 payload: latitude, longitude, heading, length, width and type.
     * The sign of the width carries the rotation.
     */
    public static class HpBoxPayload extends Payload {
        public double latitude;
        public double longitude;
        public float heading;
        public float length;
        public float width;
        public RotationDirection rotation;
        public float type;

        HpBoxPayload() {
        }

        HpBoxPayload(ByteBuffer buffer) {
            super(buffer);
        }

        @Override
        public void reset() {
            // -9999 marks fields not yet set; type starts at 3, the value normalize falls back to.
            this.latitude = -9999.0;
            this.longitude = -9999.0;
            this.heading = -9999.0f;
            this.length = -9999.0f;
            this.width = -9999.0f;
            this.type = 3.0f;
            this.rotation = RotationDirection.CW;
        }

        @Override
        public void decode(ByteBuffer buffer) {
            this.latitude = InterMsg.readCoordinate(buffer);
            this.longitude = InterMsg.readCoordinate(buffer);
            this.heading = buffer.getFloat();
            this.length = buffer.getFloat();
            this.width = buffer.getFloat();
            // Starts as CW; normalize switches it to CCW only if the value that ends up as the
            // width was negative.
            this.rotation = RotationDirection.CW;
            this.type = buffer.getFloat();

            normalize();
        }

        @Override
        public void encode(ByteBuffer buffer) {
            // normalize runs first so the width is positive and the rotation is final; the sign is
            // then restored, so width 20 with CCW is written as -20.
            normalize();
            InterMsg.writeCoordinate(buffer, this.latitude);
            InterMsg.writeCoordinate(buffer, this.longitude);
            buffer.putFloat(this.heading);
            buffer.putFloat(this.length);
            if (this.rotation == RotationDirection.CW) {
                buffer.putFloat(this.width);
            } else {
                buffer.putFloat(-this.width);
            }
            buffer.putFloat(this.type);
        }

        @Override
        public String describe() {

            // Locale.US keeps a dot as the decimal separator whatever the device locale.
            String s = String.format(Locale.US, "[%.5f,%.5f]", this.latitude, this.longitude);
            s += " " + this.heading;
            s += " " + this.length;
            s += " " + this.width;
            s += " " + this.rotation;
            s += " t" + Math.round(this.type);

            return s;
        }

        /**
         * Example: length -10 and width 40 become length 40, width 10, CCW. With equal magnitudes
         * the order is kept and the sign comes from the width. Rotation is never set back to CW
         * here, so an earlier CCW stays.
         */
        protected void normalize() {
            // ensure positive values for length and width, the larger one
            // being the length, storing the orientation as rotation.
            float a = Math.abs(this.length);
            float b = Math.abs(this.width);
            if (b > a) {
                if (this.length < 0) {
                    this.rotation = RotationDirection.CCW;
                }
                this.width = a;
                this.length = b;
            } else {
                if (this.width < 0) {
                    this.rotation = RotationDirection.CCW;
                }
                this.width = b;
                this.length = a;
            }

            // normalize heading to -180 to +180
            this.heading %= 360f;
            // % keeps the sign of the dividend: 530 gives 170, -200 gives 160 and 190 gives -170;
            // exactly 180 and -180 are both kept.
            if (this.heading < -180f) {
                this.heading += 360f;
            }
            if (this.heading > 180f) {
                this.heading -= 360f;
            }

            // only types 3 and 4 are kept
            if (this.type != 4.0f) {
                // Any other value, NaN included, becomes 3.
                this.type = 3.0f;
            }
        }

    }

    /**
     * HP-2 payload: latitude, longitude, heading, length, width and type.
     * The sign of the width carries the rotation.
     */
    public static class HpAreaPayload extends Payload {
        public double    latitude;
        public double    longitude;
        public float    heading;
        public float width;
        public float length;
        public FlightConstants.RotationDirection rotation;
        public float type;

        HpAreaPayload(ByteBuffer buffer) {
            super(buffer);
        }


        @Override
        public void reset() {
            this.latitude   = -9999.0;
            this.longitude  = -9999.0;
            this.heading    = -9999;
            this.width     = -9999;
            this.type = -9999;

            this.rotation = RotationDirection.CW;
        }

        /**
         * Unlike HpBoxPayload there is no normalize: heading and length are kept as received, and
         * only the width sign is turned into the rotation.
         */
        @Override
        public void decode(ByteBuffer buffer) {
            this.latitude = InterMsg.readCoordinate(buffer);
            this.longitude = InterMsg.readCoordinate(buffer);
            this.heading  = buffer.getFloat();
            this.length     = buffer.getFloat();
            // The raw value is kept for toRotation after abs; -25 gives width 25 and CCW.
            float w       = buffer.getFloat();
            this.width   = Math.abs(w);
            this.type = buffer.getFloat();

            this.rotation = toRotation(w);

        }

        private FlightConstants.RotationDirection toRotation(float input) {
            // Zero, -0 and NaN all count as CW, since none of them is below 0.
            FlightConstants.RotationDirection result = FlightConstants.RotationDirection.CW;

            // positive values indicate a CW-rotated rectangle, negative values
            // indicate CCW orientation.
            if (input < 0)
                result = FlightConstants.RotationDirection.CCW;

            return result;
        }

        @Override
        public void encode(ByteBuffer buffer) {
        }


        @Override
        public String describe() {

            String s = String.format(Locale.US, "[%.8f,%.8f]", this.latitude, this.longitude) + " heading: " + this.heading;
            s += " length: " + this.length;
            s += " width: " + this.width;
            s += " rotation: " + this.rotation;
            s += " type: " + Math.round(this.type);
            return s;
        }
    }

    /**
     * Empty payload
     */
    public static class HpEmptyPayload extends Payload {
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
            // Returns null rather than text, as there is nothing to describe.
            return null;
        }

    }
}
