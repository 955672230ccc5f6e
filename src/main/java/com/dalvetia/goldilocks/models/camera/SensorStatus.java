package com.dalvetia.goldilocks.models.camera;

import com.dalvetia.goldilocks.models.msg.CuMessage;

/**
 * Represents the characteristics reported for the status of an employed sensor by the UAV
 *
 */
public final class SensorStatus {
    private boolean loaded;
    private boolean flagZero;
    private boolean flagTwo;
    private boolean flagOne;
    private int value;
    private int extra;

    /**
     * Static constructor
     * @param msg The SensorError message
     * @return A SensorStatus instance
     */
    static public SensorStatus fromMessage(CuMessage.SensorError msg){
        return new SensorStatus(msg);
    }

    /**
     * Static constructor
     * @return A SensorStatus instance
     */
    static public SensorStatus empty() {
        return new SensorStatus();
    }

    /**
     * Leaves every flag false and value at 0, so hasValue() is true here; check isLoaded() before
     * reading the other fields.
     */
    private SensorStatus(){
        loaded = false;
    }

    /**
     * Bits 0, 1 and 2 of the error field fill the three flags; value and extra copy the message
     * fields as received.
     */
    private SensorStatus(CuMessage.SensorError msg){
        loaded = true;
        flagZero = msg.error.isBitSet(0);
        flagTwo = msg.error.isBitSet(2);
        flagOne = msg.error.isBitSet(1);
        value = msg.satelliteCount;
        extra = msg.qualityIndicator;
    }

    public boolean isLoaded() {
        return loaded;
    }

    /**
     * Bit 0 of the error field; PpkIconView shows it before the other two.
     */
    public boolean hasError() {
        return flagZero;
    }

    /**
     * Bit 1 of the error field.
     */
    public boolean isNotReady() {
        return flagOne;
    }

    /**
     * Bit 2 of the error field.
     */
    public boolean isDegraded() {
        return flagTwo;
    }

    /**
     * -1 is taken to mean no value was reported.
     */
    public boolean hasValue() {
        return value != -1;
    }

    public int getValue() {
        return value;
    }
}
