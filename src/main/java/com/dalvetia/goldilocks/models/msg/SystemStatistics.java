/*
 * Immutable usage counters decoded from a buffer in a fixed order: boot count, power-up hours as a
 * float, flight count, flight hours as a float. The package-private constructor consumes these
 * fields and advances the buffer, so the sender must use the same order; the counts are read
 * through InterMsg.readUInt32 and kept as longs.
 */
package com.dalvetia.goldilocks.models.msg;

import java.nio.ByteBuffer;

public final class SystemStatistics {
    /**
     * Total number of boots.
     */
    private final long bootCount;

    /**
     * Number of power up hours.
     */
    private final float powerUpHours;

    /**
     * Total number of flights.
     */
    private final long flightCount;

    /**
     * Number of flight hours.
     */
    private final float flightHours;

    SystemStatistics(ByteBuffer in) {
        bootCount = InterMsg.readUInt32(in);
        powerUpHours = in.getFloat();
        flightCount = InterMsg.readUInt32(in);
        flightHours = in.getFloat();
    }

    @Override
    public String toString() {
        return "SystemStatistics{"
                + "bootCount=" + getBootCount()
                + ", powerUpHours=" + getPowerUpHours()
                + ", flightCount=" + getFlightCount()
                + ", flightHours=" + getFlightHours() + "}";
    }

    public long getBootCount() {
        return bootCount;
    }

    public float getPowerUpHours() {
        return powerUpHours;
    }

    public long getFlightCount() {
        return flightCount;
    }

    public float getFlightHours() {
        return flightHours;
    }
}
