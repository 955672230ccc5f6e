/*
 * Holds a snapshot of one picture report, built once from a CU PictureInfo payload and then
 * read-only. It copies the sensor id and timestamp, the three velocity fields and the quality
 * exposure value. It also reduces the overall health rating to a three-level quality and reads
 * five bits of the picture flags into booleans for the fault queries.
 */
package com.dalvetia.goldilocks.models.camera;

import com.dalvetia.goldilocks.models.msg.CuMessage;
import com.dalvetia.goldilocks.models.msg.HealthStatus;
import com.dalvetia.goldilocks.models.msg.SensorType;

public final class ImageState {
    public static enum  Quality {
        GOOD, MEDIUM, BAD;

        /**
         * OK and UNKNOWN map to GOOD, WARNING to MEDIUM, and any other rating to BAD.
         */
        private static Quality from(HealthStatus rating) {
            switch (rating) {
                case OK:
                case UNKNOWN:
                    return GOOD;
                case WARNING:
                    return MEDIUM;
                default:
                    return BAD;
            }
        }
    }

    private SensorType message;
    private long timestamp;
    private float exposure, gain, offset;
    private int count;
    private Quality quality;
    private boolean flagA, flagB, flagC, flagD, flagE;

    public static ImageState from(CuMessage.PictureInfo info) {
        return new ImageState(info);
    }

    private ImageState(CuMessage.PictureInfo msg) {
        this.message = msg.sensorId;
        CuMessage.GpsPosition pic = msg.pictureInfo;
        this.timestamp = pic.timestamp;
        this.exposure = pic.velocityNorth;
        this.gain = pic.velocityEast;
        this.offset = pic.velocityDown;
        CuMessage.PictureQuality q = msg.pictureQuality;
        this.count = q.exposure;
        this.quality = Quality.from(q.overall);
        // Bits 0, 1, 3, 4 and 5 are read; bit 2 is not.
        this.flagA = q.picFlags.isBitSet(0);
        this.flagB = q.picFlags.isBitSet(1);
        this.flagC = q.picFlags.isBitSet(3);
        this.flagD = q.picFlags.isBitSet(4);
        this.flagE = q.picFlags.isBitSet(5);
    }

    /**
     * Bit 0 or bit 1.
     */
    public boolean hasFault() {
        return flagB || flagA;
    }

    /**
     * Bit 3: the picture is noisy.
     */
    public boolean isNoisy() {
        return flagC;
    }

    /**
     * Bits 4 and 5 are the attitude faults; CtuModel projects no footprint when either is set.
     */
    public boolean hasPitchFault() {
        return flagD;
    }

    public boolean hasRollFault() {
        return flagE;
    }

    public int getCount() {
        return count;
    }

    public boolean hasCount() {
        // A count of -1 is treated as absent.
        return count != -1;
    }

    public Quality getQuality() {
        return quality;
    }
}
