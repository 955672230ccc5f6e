package com.dalvetia.goldilocks.models.location;

/**
 * GPS fix meta data.
 */
public final class GpsFix {

    private final short status;
    private final float accuracy;
    private final boolean enabled;
    private final boolean locked;

    /**
     * -1 marks status and accuracy as absent; hasStatus and hasAccuracy test for it, so a real
     * value of -1 reads as missing.
     */
    private GpsFix() {
        status = -1;
        accuracy = -1;

        enabled = false;
        locked = false;
    }

    private GpsFix(short status, float accuracy, boolean enabled, boolean locked) {
        this.status = status;
        this.accuracy = accuracy;

        this.enabled = enabled;
        this.locked = locked;
    }

    /**
     * No range check; a caller passes -1 to mark a field as absent.
     */
    public static GpsFix of(short status, float accuracy, boolean enabled, boolean locked) {
        return new GpsFix(status, accuracy, enabled, locked);
    }

    public static GpsFix empty() { return new GpsFix(); }

    public boolean isEnabled() {
        return enabled;
    }

    public boolean isLocked() {
        return locked;
    }

    public boolean hasStatus() {
        return status != -1;
    }

    public short getStatus() {
        return status;
    }

    public boolean hasAccuracy() {
        return accuracy != -1;
    }

    public float getAccuracy() {
        return accuracy;
    }

}
