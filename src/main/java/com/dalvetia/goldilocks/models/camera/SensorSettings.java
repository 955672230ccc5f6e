/*
 * Keeps the latest capture settings a UAV reports for one sensor and builds configuration messages
 * that change them. handleMessage decodes two message kinds, a status set with id 103 and a
 * configuration set with id 101, into ValueHolder fields that also keep each channel's writable
 * flag. It then posts the object on the event bus. Getters fall back to fixed defaults while a
 * field has never been received, and ground speed is recomputed from GSD and shutter time whenever
 * either is received. SettingsBuilder writes outgoing values into a message that uses the same id
 * as the configuration set.
 */
package com.dalvetia.goldilocks.models.camera;

import com.dalvetia.goldilocks.helpers.EventBusHelper;
import com.dalvetia.goldilocks.models.msg.AckResult;
import com.dalvetia.goldilocks.models.msg.BitField;
import com.dalvetia.goldilocks.models.msg.ControlChannelsMsg;
import com.dalvetia.goldilocks.models.msg.HealthStatus;
import com.dalvetia.goldilocks.models.msg.SensorType;
import com.dalvetia.goldilocks.models.msg.SlotUsage;

/**
 * Represents the characteristics reported for a sensor by the UAV
 */
public class SensorSettings {
    private final int sensorId;
    private final SensorType sensorType;
    /**
     * Each ValueHolder field stays null until its channel is first received, or, for
     * triggerEnabled, until updateStatus runs.
     */
    private ValueHolder<Float> shutterTime;
    private ValueHolder<Float> offset;
    private ValueHolder<Float> gain;
    private ValueHolder<Float> minValue;
    private ValueHolder<Float> maxValue;
    private ValueHolder<SlotUsage> triggerType;
    private ValueHolder<BitField> captureFlags;
    private ValueHolder<ImageType> imageType;
    private boolean receivedStatus;
    private boolean receivedConfig;

    /* CONFIG CHANNELS */
    private ValueHolder<Integer> sideOverlap;
    /**
     * Half of the overlap value last used to set sideOverlap, so 80 gives 40; it stays 0 until an
     * overlap arrives.
     */
    private float sideOverlapOffset;
    private ValueHolder<Integer> frontOverlap;
    private float frontOverlapOffset;
    private ValueHolder<Float> groundSampleDistance;
    /**
     * Derived rather than received: set only by updateGroundSpeed, where 0 means it could not be
     * computed.
     */
    private float groundSpeed;
    private ValueHolder<Boolean> triggerEnabled;
    private ValueHolder<Boolean> autoExposureEnabled;
    private ValueHolder<Float> focalLength;
    private ValueHolder<Float> xOffset;
    private ValueHolder<Boolean> autoGainEnabled;
    private ValueHolder<Float> yOffset;
    private ValueHolder<Float> rollAngle;
    private ValueHolder<Float> altitude;
    private ValueHolder<Float> heading;
    private ValueHolder<Float> pitchAngle;
    private ValueHolder<Boolean> dualCapture;
    private ValueHolder<Boolean> ndvi;

    private ValueHolder<Integer> sideOverlapValue;
    private ValueHolder<Integer> frontOverlapValue;
    private ValueHolder<Boolean> lockExposure;
    private ValueHolder<Boolean> lockGain;

    private AckResult payloadStatus = AckResult.UNKNOWN;

    public SensorSettings(int sensorId) {
        this.sensorId = sensorId;
        this.sensorType = SensorType.fromInt(sensorId);
        sideOverlapOffset = 0;
        frontOverlapOffset = 0;
    }

    public AckResult getPayloadStatus() {
        return payloadStatus;
    }

    public void setPayloadStatus(AckResult ack) {
        payloadStatus = ack;
    }

    /**
     * Update capture enabled state and payload status
     *
     * @param enabled True if capture enabled, False otherwise
     * @param status  The payload status
     * @return True if the capture state or the payload status changed
     */
    public boolean updateStatus(boolean enabled, HealthStatus status) {
        boolean rt = false;

        // The first call creates the holder with the one-argument constructor and counts as a
        // change, whatever the value.
        if (triggerEnabled == null) {
            triggerEnabled = new ValueHolder<>(enabled);
            rt = true;
        } else if (triggerEnabled.getValue() != enabled) {
            triggerEnabled.setValue(enabled);
            rt = true;
        } else {
            rt = false;
        }

        // A null status leaves the payload status as it is; only a differing converted value
        // counts as a change.
        if (status != null && payloadStatus != status.toPayloadStatus()) {
            payloadStatus = status.toPayloadStatus();
            rt = true;
        }

        return rt;
    }

    /**
     * Any non-null set is posted on the event bus at the end, even when msgId is neither 103 nor
     * 101 and nothing was read.
     */
    public void handleMessage(int msgId, ControlChannelsMsg.ChannelValueSet data) {
        if (data == null) {
            return;
        }

        // Status set: each channel is optional, and a missing one leaves the previous holder
        // untouched.
        if (msgId == 103) {
            receivedStatus = true;
            // retrieve shutterTime
            if (data.hasChannel((short) 1)) {
                // Channel 1 is scaled by 1e-6 before storage, then ground speed is recomputed
                // because it divides by this value.
                shutterTime = new ValueHolder<Float>(data.getFloat((short) 1, 0) * 0.000001f);
                updateGroundSpeed();
            }

            // retrieve coverage values
            if (data.hasChannel((short) 2)) {
                // The raw value is always replaced, but frontOverlap is seeded from it, as not
                // writable, only when no configuration has set it yet; a later configuration
                // channel 2 overrides it.
                frontOverlapValue = new ValueHolder<>(data.getInt((short) 2, 0));
                if (frontOverlap == null) {
                    frontOverlap = new ValueHolder<Integer>(frontOverlapValue.getValue(), false);
                    frontOverlapOffset = frontOverlap.getValue()*0.5f;
                }
            }

            if (data.hasChannel((short) 3)) {
                sideOverlapValue = new ValueHolder<>(data.getInt((short) 3, 0));
                if (sideOverlap == null) {
                    sideOverlap = new ValueHolder<Integer>(sideOverlapValue.getValue(), false);
                    sideOverlapOffset = sideOverlap.getValue()*0.5f;
                }
            }

            if (data.hasChannel((short) 5)) {
                lockExposure = new ValueHolder<>(data.getBool((short) 5, false));
            }

            if (data.hasChannel((short) 6)) {
                lockGain = new ValueHolder<>(data.getBool((short) 6, false));
            }

            // retrieve processing values
            if (data.hasChannel((short) 7)) {
                gain = new ValueHolder<>(data.getFloat((short) 7, 0));
            }

            if (data.hasChannel((short) 8)) {
                offset = new ValueHolder<>(data.getFloat((short) 8, 0));
            }

            if (data.hasChannel((short) 9)) {
                minValue = new ValueHolder<>(data.getFloat((short) 9, 0));
            }

            if (data.hasChannel((short) 10)) {
                maxValue = new ValueHolder<>(data.getFloat((short) 10, 0));
            }

            // retrieve trigger type
            if (data.hasChannel((short) 11)) {
                int val = data.getInt((short) 11, 0);
                triggerType = new ValueHolder<>(SlotUsage.fromInt(val));
            }

            // retrieve capture flags
            if (data.hasChannel((short) 12)) {
                // Read with getRawInt rather than getInt and wrapped in a BitField;
                // hasCaptureFlags tests bit 0 of it.
                int val = data.getRawInt((short) 12, 0);
                setCaptureFlags(new BitField(val));
            }
        } else if (msgId == 101) {
            // Configuration set: channel ids 0 to 16 are looked up, absent ones are skipped, id 0
            // is ignored and ids above 16 are never read; each holder is rebuilt with the
            // channel's writable flag.
            receivedConfig = true;
            // read the configuration channels to update local values
            for (int i = 0; i <= 16; i++) {
                ControlChannelsMsg.ChannelValue v = data.channels.get(i);

                if (v == null) {
                    continue;
                }

                switch (i) {
                    case 1:
                        // Scaled by 0.001, so a value of 20 becomes 0.02; with a stored shutter
                        // time of 0.001 the ground speed then becomes 20.
                        groundSampleDistance = new ValueHolder<Float>(v.value * 0.001f, v.writable);
                        updateGroundSpeed();
                        break;
                    case 2:
                        frontOverlap = new ValueHolder<>(v.getRoundedValue(), v.writable);
                        // The offset is taken from v.value directly, while the holder stores
                        // getRoundedValue().
                        frontOverlapOffset = v.value*0.5f;
                        break;
                    case 3:
                        sideOverlap = new ValueHolder<>(v.getRoundedValue(), v.writable);
                        sideOverlapOffset = v.value*0.5f;
                        break;
                    case 4:
                        // isUnity() turns the channel into a boolean; the same conversion is used
                        // for channels 6, 9, 13 and 15.
                        triggerEnabled = new ValueHolder<>(v.isUnity(), v.writable);
                        break;
                    case 5:
                        focalLength = new ValueHolder<>(v.value, v.writable);
                        break;
                    case 6:
                        autoExposureEnabled = new ValueHolder<>(v.isUnity(), v.writable);
                        break;
                    case 7:
                        xOffset = new ValueHolder<>(v.value, v.writable);
                        break;
                    case 8:
                        yOffset = new ValueHolder<>(v.value, v.writable);
                        break;
                    case 9:
                        autoGainEnabled = new ValueHolder<>(v.isUnity(), v.writable);
                        break;
                    case 10:
                        rollAngle = new ValueHolder<>(v.value, v.writable);
                        break;
                    case 11:
                        heading = new ValueHolder<>(v.value, v.writable);
                        break;
                    case 12:
                        pitchAngle = new ValueHolder<>(v.value, v.writable);
                        break;
                    case 13:
                        dualCapture = new ValueHolder<>(v.isUnity(), v.writable);
                        break;
                    case 14:
                        altitude = new ValueHolder<>(v.value, v.writable);
                        break;
                    case 15:
                        ndvi = new ValueHolder<>(v.isUnity(), v.writable);
                        break;
                    case 16:
                        imageType = new ValueHolder<ImageType>(ImageType.from(v.getRoundedValue()), v.writable);
                        break;
                    default:
                        break;
                }
            }
        }

        // notify capture settings changed
        EventBusHelper.post(this);
    }

    /**
     * Divides GSD by shutter time. A missing or non-positive shutter time, or a missing GSD,
     * resets the speed to 0, which hasGroundSpeed reports as false.
     */
    private void updateGroundSpeed() {
        if (shutterTime != null && shutterTime.getValue() > 0 && groundSampleDistance != null) {
            groundSpeed = groundSampleDistance.getValue() / shutterTime.getValue();
        } else {
            groundSpeed = 0;
        }
    }

    public SensorType getSensorType() {
        return SensorType.fromInt(sensorId);
    }

    /**
     * Returns 0 until a status or configuration message has set channel 3.
     */
    public int getSideOverlap() {
        return sideOverlap == null ? 0 : sideOverlap.getValue();
    }

    public int getFrontOverlap() {
        return frontOverlap == null ? 0 : frontOverlap.getValue();
    }

    public float getSideOverlapOffset() {
        return sideOverlapOffset;
    }

    public float getFrontOverlapOffset() {
        return frontOverlapOffset;
    }

    public boolean hasGroundSpeed() {
        return groundSpeed != 0;
    }

    public float getGroundSpeed() {
        return groundSpeed;
    }

    /**
     * Shutter time, configuration channel 5. Returns -1 when the channel was never received;
     * hasShutterControl() also requires the channel to be writable.
     */
    public float getShutter() {
        return focalLength == null ? -1 : focalLength.getValue();
    }

    public boolean hasShutterControl() {
        return focalLength != null && focalLength.isFlag();
    }

    /**
     * ISO gain, configuration channel 14; -1 when never received.
     */
    public float getIsoGain() {
        return altitude == null ? -1 : altitude.getValue();
    }

    public boolean hasIsoGainControl() {
        return altitude != null && altitude.isFlag();
    }

    /**
     * Exposure time used in smart mode, configuration channel 11; -1 when never received.
     */
    public float getExposureTime() {
        return heading == null ? -1 : heading.getValue();
    }

    public boolean hasExposureControl() {
        return heading != null && heading.isFlag();
    }

    /**
     * Whether capture is enabled on this sensor, as last reported by updateStatus or
     * configuration channel 4; false until one of them arrives.
     */
    public boolean isEnabled() {
        return triggerEnabled != null && triggerEnabled.getValue();
    }

    public boolean isReceivedStatus() {
        return receivedStatus;
    }

    public boolean isReceivedConfig() {
        return receivedConfig;
    }

    public int getSensorId() {
        return sensorId;
    }

    /**
     * With no configuration channel 9 yet, this defaults to true, and getShutterMode likewise
     * defaults through channel 6, so isSmartMode stays true until both have arrived as false.
     */
    public boolean getIsoGainMode() {
        return autoGainEnabled == null ? true : autoGainEnabled.getValue();
    }

    public boolean getShutterMode() {
        return autoExposureEnabled == null ? true : autoExposureEnabled.getValue();
    }

    public boolean isSmartMode() {
        return getShutterMode() || getIsoGainMode();
    }

    public SettingsBuilder newSettingsBuilder() {
        return new SettingsBuilder();
    }

    /**
     * False when the flags were never set or bit 0 is clear.
     */
    public boolean hasCaptureFlags() {
        return captureFlags != null && captureFlags.getValue() != null && captureFlags.getValue().isBitSet(0);
    }

    public boolean isNdvi() {
        return ndvi != null && ndvi.getValue();
    }

    /**
     * Defaults to UNKNOWN before configuration channel 16 arrives.
     */
    public ImageType getImageType() {
        if (imageType == null) {
            return ImageType.UNKNOWN;
        }
        return imageType.getValue();
    }

    @Override
    public String toString() {
        return sensorType.getCommercialName();
    }

    /**
     * Inner class: each builder starts a fresh message with id 101 and stores this sensor's id in
     * the payload's count field; the setters write configuration channels that handleMessage reads
     * back under the same ids.
     */
    public class SettingsBuilder {
        private ControlChannelsMsg message;
        private ControlChannelsMsg.ChannelValueSet payload;

        public SettingsBuilder() {
            message = new ControlChannelsMsg(101);
            payload = (ControlChannelsMsg.ChannelValueSet) message.payload;
            payload.count = sensorId;
        }

        public SettingsBuilder setShutter(float shutter) {
            payload.putFloat((short) 5, shutter);
            return this;
        }

        public SettingsBuilder setExposureTime(float exposureTime) {
            // The exposure time is clamped to the range 0 to 255 before it is sent.
            var clampedValue = Math.min(255, Math.max(0,exposureTime));
            // For example, 300 is sent as 255 and -5 as 0.
            payload.putFloat((short) 11, clampedValue);
            return this;
        }

        /**
         * One flag drives both channel 6 and channel 9, the channels handleMessage reads into
         * autoExposureEnabled and autoGainEnabled.
         */
        public SettingsBuilder setSmartMode(boolean autoControl) {
            payload.putFloat((short) 6, autoControl ? 1 : 0);
            payload.putFloat((short) 9, autoControl ? 1 : 0);
            return this;
        }

        public SettingsBuilder setIsoGain(float isoGain) {
            payload.putFloat((short) 14, isoGain);
            return this;
        }

        /**
         * Writes channel 15 as a boolean, the channel handleMessage reads into ndvi.
         */
        SettingsBuilder setCalibration(boolean used) {
            payload.putBool((short) 15, used);
            return this;
        }

        public SettingsBuilder setImageType(ImageType imageType) {
            // Sends the enum's numeric value, so UNKNOWN goes out as -1.
            payload.putFloat((short) 16, imageType.value);
            return this;
        }

        /**
         * Returns the same message each time, so setters called after build still change it.
         */
        public ControlChannelsMsg build() {
            return message;
        }
    }

    /**
     * A null argument keeps the previous flags instead of clearing them.
     */
    public void setCaptureFlags(BitField capFlags) {
        if (capFlags == null) {
            return;
        }

        this.captureFlags = new ValueHolder<>(capFlags);
    }

    public enum ImageType {
        UNKNOWN(-1), RGB(0), NDVI(1);

        private final int value;

        ImageType(int value) {
            this.value = value;
        }

        /**
         * Linear search over the constants; any value other than -1, 0 or 1 maps to UNKNOWN.
         */
        public static ImageType from(int value) {
            for (ImageType imageType : values()) {
                if (imageType.value == value) {
                    return imageType;
                }
            }
            return ImageType.UNKNOWN;
        }
    }
}
