/*
 * Holds the drone battery reading and a warning level for display: update stores voltage and
 * percent, updateLevel sets the level from alarm flags, and getText formats the reading.
 */
package com.dalvetia.goldilocks.models.status;

import java.util.Locale;

public class BatteryStatus implements StatusText {
    private double voltage;
    private double reserve;
    private float percent;
    private boolean hasReading;
    private BatteryLevel batteryLevel;

    BatteryStatus() {
        this.percent = 0.0f;
        this.batteryLevel = BatteryLevel.UNKNOWN;
        this.voltage = 0.0;
        this.reserve = 0.0;
        this.hasReading = false;
    }

    public void update(final double voltage, final double reserve, final float percent) {
        this.voltage = voltage;
        this.reserve = reserve;
        this.hasReading = true;
        this.percent = percent;
    }

    /**
     * Critical wins over warning; the level stays UNKNOWN until this is first called.
     */
    public void updateLevel(final boolean alarmContainsWarning, final boolean alarmContainsCritical) {
        if (alarmContainsCritical) {
            this.batteryLevel = BatteryLevel.VERY_LOW;
        } else if (alarmContainsWarning) {
            this.batteryLevel = BatteryLevel.LOW;
        } else {
            this.batteryLevel = BatteryLevel.OK;
        }
    }

    public BatteryLevel getBatteryLevel() {
        return this.batteryLevel;
    }

    public float getPercent() {
        return this.percent;
    }

    @Override
    public String getText() {
        // Example: 87.4 percent at 11.96 volts gives "87%" and "12.0V" on two lines, with the
        // decimal mark of the default locale.
        if (this.hasReading) {
            final String label = String.format(Locale.getDefault(), "%.0f%%\n%.1fV", this.percent, this.voltage);
            return label;
        }
        // Shown until the first call to update.
        final String label1 = "0%\n0V";
        return label1;
    }

    public enum BatteryLevel {
        UNKNOWN, VERY_LOW, LOW, OK;
    }
}
