/*
 * Holds a flight's id, name, drone serial and take-off time, read from one database cursor row and
 * then only read. fromCursor is the only way to build one, since the constructor is private.
 */
package com.dalvetia.goldilocks.models.flight;

import android.database.Cursor;

import java.util.Date;

/**
 * This class is pretty much a less complex FlightStatistics
 */
public class BasicFlightData {
    private final String               flightId;
    private final String               flightName;
    private final String               droneSerial;
    private final Date                 takeOffUtc;

    /**
     * Each column is looked up by name with getColumnIndex, so the cursor must already sit on the
     * wanted row. The take-off value is read as a long and wrapped in a Date, so it is taken as
     * milliseconds since the epoch.
     */
    public static BasicFlightData fromCursor(Cursor cursor) {
        return new BasicFlightData(
                cursor.getString(cursor.getColumnIndex("id")),
                cursor.getString(cursor.getColumnIndex("name")),
                cursor.getString(cursor.getColumnIndex("drone_serial")),
                new Date(cursor.getLong(cursor.getColumnIndex("takeoff_timestamp_utc")))
        );
    }

    private BasicFlightData(String flightId, String flightName, String droneSerial, Date takeOffUtc) {
        this.flightId = flightId;
        this.flightName = flightName;
        this.droneSerial = droneSerial;
        this.takeOffUtc = takeOffUtc;
    }

    @Override
    public String toString() {
        // The labels in the output carry an m prefix that the field names themselves do not have.
        return "BasicFlightData{" +
                "mFlightId='" + flightId + '\'' +
                ", mFlightName='" + flightName + '\'' +
                ", mDroneSerial='" + droneSerial + '\'' +
                ", mTakeOffUtc=" + takeOffUtc +
                '}';
    }

    public String getFlightName() {
        return flightName;
    }

    public String getDroneSerial() {
        return droneSerial;
    }

    public Date getTakeOffUtc() {
        return takeOffUtc;
    }
}
