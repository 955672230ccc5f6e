/*
 * Gathers one flight's full record from a database cursor row, plus a pilot trigram that the
 * caller supplies, and exposes it read-only. fromCursor builds the two UavWing objects from the
 * wing columns and passes the cursor itself to UavGeneralStats. It then calls the private
 * constructor, so the cursor must already be on the wanted row. The wing columns use
 * getColumnIndexOrThrow, which throws IllegalArgumentException when a column is absent; the other
 * columns use getColumnIndex.
 */
package com.dalvetia.goldilocks.models.flight;

import android.database.Cursor;

import java.util.Date;

/**
 * This class will concatenate all the statistics that we can get from flights.
 */

public final class FlightStatistics {

    private final String flightId;
    private final String flightName;
    private final String pilotTrigram;
    private final String droneSerial;
    /**
     * Built from the take-off column as milliseconds since the epoch.
     */
    private final Date takeOffUtc;
    private final String payload;
    private final String flightType;
    private final int durationSeconds;
    private final int distanceMeters;
    private final int pictureCount;
    /**
     * Both altitudes come from the real_ columns and are stored as floats.
     */
    private final float takeoffAltitudeAmsl;
    private final float landingAltitudeAmsl;
    /**
     * Built from the same cursor row; its fields are read inside UavGeneralStats.
     */
    private final UavGeneralStats details;
    private final UavWing leftWing;
    private final UavWing rightWing;

    /**
     * pilotTrigram is the only value that does not come from the cursor. It is passed through
     * unchanged.
     */
    public static FlightStatistics fromCursor(Cursor cursor, String pilotTrigram) {
        // Wing serial and flight count are read as ints and flight hours as a float. The right
        // wing below follows the same pattern with its own columns.
        UavWing tmpLeftWing = new UavWing(
                cursor.getInt(cursor.getColumnIndexOrThrow("uav_left_wing_serial")),
                cursor.getInt(cursor.getColumnIndexOrThrow("uav_left_wing_flight_count")),
                cursor.getFloat(cursor.getColumnIndexOrThrow("uav_left_wing_flight_hours"))
        );
        UavWing tmpRightWing = new UavWing(
                cursor.getInt(cursor.getColumnIndexOrThrow("uav_right_wing_serial")),
                cursor.getInt(cursor.getColumnIndexOrThrow("uav_right_wing_flight_count")),
                cursor.getFloat(cursor.getColumnIndexOrThrow("uav_right_wing_flight_hours"))
        );

        // The argument order must match the constructor's parameter list. Neighbours share types
        // (three ints, two floats), so a swap would still compile and quietly misplace values.
        return new FlightStatistics(
                cursor.getString(cursor.getColumnIndex("id")),
                cursor.getString(cursor.getColumnIndex("name")),
                pilotTrigram,
                cursor.getString(cursor.getColumnIndex("drone_serial")),
                new Date(cursor.getLong(cursor.getColumnIndex("takeoff_timestamp_utc"))),
                cursor.getString(cursor.getColumnIndex("real_payload")),
                cursor.getString(cursor.getColumnIndex("type")),
                cursor.getInt(cursor.getColumnIndex("real_duration_seconds")),
                cursor.getInt(cursor.getColumnIndex("real_distance_meters")),
                cursor.getInt(cursor.getColumnIndex("real_number_images")),
                cursor.getFloat(cursor.getColumnIndex("real_takeoff_alt_amsl")),
                cursor.getFloat(cursor.getColumnIndex("real_landing_alt_amsl")),
                new UavGeneralStats(cursor),
                tmpLeftWing,
                tmpRightWing
        );
    }

    /**
     * flightDuration is stored in durationSeconds and flightDistanceMeters in distanceMeters.
     */
    private FlightStatistics(
            String flightId,
            String flightName,
            String pilotTrigram,
            String droneSerial,
            Date takeOffUtc,
            String payload,
            String flightType,
            int flightDuration,
            int flightDistanceMeters,
            int pictureCount,
            float takeoffAltitudeAmsl,
            float landingAltitudeAmsl,
            UavGeneralStats details,
            UavWing leftWing,
            UavWing rightWing
    ) {
        this.flightId = flightId;
        this.flightName = flightName;
        this.pilotTrigram = pilotTrigram;
        this.droneSerial = droneSerial;
        this.takeOffUtc = takeOffUtc;
        this.payload = payload;
        this.flightType = flightType;
        this.durationSeconds = flightDuration;
        this.distanceMeters = flightDistanceMeters;
        this.pictureCount = pictureCount;
        this.takeoffAltitudeAmsl = takeoffAltitudeAmsl;
        this.landingAltitudeAmsl = landingAltitudeAmsl;
        this.details = details;
        this.leftWing = leftWing;
        this.rightWing = rightWing;
    }

    @Override
    public String toString() {
        // details and both wings are left out of this text.
        return "FlightStatistics{" +
                "mFlightId='" + flightId + '\'' +
                ", mFlightName='" + flightName + '\'' +
                ", mPilotTrigram='" + pilotTrigram + '\'' +
                ", mDroneSerial='" + droneSerial + '\'' +
                ", mTakeOffUtc=" + takeOffUtc +
                ", mPayload='" + payload + '\'' +
                ", mFlightType='" + flightType + '\'' +
                ", mFlightDurationSeconds=" + durationSeconds +
                ", mFlightDistanceMeters=" + distanceMeters +
                ", mPictureCount=" + pictureCount +
                ", mTakeoffAltitudeAmsl=" + takeoffAltitudeAmsl +
                ", mLandingAltitudeAmsl=" + landingAltitudeAmsl +
                '}';
    }

    public String getFlightName() {
        return flightName;
    }

    public String getPilotTrigram() {
        return pilotTrigram;
    }

    public String getDroneSerial() {
        return droneSerial;
    }

    public Date getTakeOffUtc() {
        return takeOffUtc;
    }

    public String getPayload() {
        return payload;
    }

    public String getFlightType() {
        return flightType;
    }

    /**
     * Returns durationSeconds, read from the real_duration_seconds column.
     */
    public int getFlightDurationSeconds() {
        return durationSeconds;
    }

    public int getFlightDistanceMeters() {
        return distanceMeters;
    }

    public int getPictureCount() {
        return pictureCount;
    }

    public float getTakeoffAltitudeAmsl() {
        return takeoffAltitudeAmsl;
    }

    public float getLandingAltitudeAmsl() {
        return landingAltitudeAmsl;
    }

    /**
     * Returns the object built in fromCursor itself; the wing getters below do the same.
     */
    public UavGeneralStats getDetails() {
        return details;
    }

    public UavWing getLeftWing() {
        return leftWing;
    }

    public UavWing getRightWing() {
        return rightWing;
    }
}
