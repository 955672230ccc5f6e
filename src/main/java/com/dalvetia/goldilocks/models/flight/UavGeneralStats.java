/*
 * Holds a UAV's boot count, flight count and flight hours in final fields. They are filled either
 * directly or from the current row of a database Cursor.
 */
package com.dalvetia.goldilocks.models.flight;

import android.database.Cursor;

/**
 * Immutable class representing the general stats of an UAV
 */

public final class UavGeneralStats {
    private final long mBootCount;
    private final long mFlightCount;
    private final float mFlightHours;

    public UavGeneralStats(long bootCount, long flightCount, float flightHours) {
        mBootCount = bootCount;
        mFlightCount = flightCount;
        mFlightHours = flightHours;
    }

    /**
     * Reads the row the cursor currently points at. getColumnIndexOrThrow throws
     * IllegalArgumentException if any of the three columns is missing from the result set, so the
     * query must select uav_boot_count, uav_flight_count and uav_flight_hours.
     */
    UavGeneralStats(Cursor cursor) {
        this(cursor.getLong(cursor.getColumnIndexOrThrow("uav_boot_count")),
                cursor.getLong(cursor.getColumnIndexOrThrow("uav_flight_count")),
                cursor.getFloat(cursor.getColumnIndexOrThrow("uav_flight_hours")));
    }

    @Override
    public String toString() {
        return "UavGeneralStats{" +
                "mBootCount=" + mBootCount +
                ", mFlightCount=" + mFlightCount +
                ", mFlightHours=" + mFlightHours +
                '}';
    }

    public long getBootCount() {
        return mBootCount;
    }

    public long getFlightCount() {
        return mFlightCount;
    }

    public float getFlightHours() {
        return mFlightHours;
    }
}
