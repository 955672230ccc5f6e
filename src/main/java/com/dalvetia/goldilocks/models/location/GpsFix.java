/*
 * Immutable holder for a GPS fix's satellite count, accuracy, and warning and alert flags. Use
 * of() when a fix is known and empty() when there is none, then read it through the has/get pairs.
 */
package com.dalvetia.goldilocks.models.location;

/**
 * GPS fix meta data.
 */
public final class GpsFix {

    private final short status;
    private final float accuracy;
    private final boolean warning;
    private final boolean alert;

    /**
     * -1 marks status and accuracy as absent; hasSatellites and hasAccuracy test for it, so a real
     * value of -1 reads as missing.
     */
    private GpsFix() {
        status = -1;
        accuracy = -1;

        warning = false;
        alert = false;
    }

    private GpsFix(short status, float accuracy, boolean warning, boolean alert) {
        this.status = status;
        this.accuracy = accuracy;

        this.warning = warning;
        this.alert = alert;
    }

    public static GpsFix of(short status, float accuracy, boolean warning, boolean alert) {
        return new GpsFix(status, accuracy, warning, alert);
    }

    public static GpsFix empty() { return new GpsFix(); }

    public boolean hasWarning() {
        return warning;
    }

    public boolean hasAlert() {
        return alert;
    }

    /**
     * True for any value other than -1, including zero, so a fix with no satellites still reports
     * a count.
     */
    public boolean hasSatellites() {
        return status != -1;
    }

    /**
     * Returns -1 for an empty fix, so test hasSatellites first.
     */
    public short getSatelliteCount() {
        return status;
    }

    public boolean hasAccuracy() {
        // Exact float comparison: only an accuracy of exactly -1, as empty() stores, reads as
        // absent.
        return accuracy != -1;
    }

    public float getAccuracy() {
        return accuracy;
    }

}
