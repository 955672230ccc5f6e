/*
 * Holds one wing's serial, flight count and flight hours in final fields set by the constructor.
 * The getters expose them under shorter names, and toString renders all three.
 */
package com.dalvetia.goldilocks.models.flight;

/**
 * Immutable class representing the stats of a wing
 */
public final class UavWing {

    private final int mWingSerial;
    private final int mWingFlightCount;
    private final float mWingFlightHours;

    public UavWing(int wingSerial, int wingFlightCount, float wingFlightHours) {
        mWingSerial = wingSerial;
        mWingFlightCount = wingFlightCount;
        mWingFlightHours = wingFlightHours;
    }

    @Override
    public String toString() {
        return "UavWing{" +
                "mWingSerial=" + mWingSerial +
                ", mWingFlightCount=" + mWingFlightCount +
                ", mWingFlightHours=" + mWingFlightHours +
                '}';
    }

    public int getSerial() {
        return mWingSerial;
    }

    public int getFlightCount() {
        return mWingFlightCount;
    }

    public float getFlightHours() {
        return mWingFlightHours;
    }
}
