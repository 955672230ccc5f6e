package com.dalvetia.goldilocks.models.control;

import com.dalvetia.goldilocks.helpers.EventBusHelper;
import com.dalvetia.goldilocks.helpers.GeoUtils;
import com.dalvetia.goldilocks.logging.LogManager;
import com.dalvetia.goldilocks.models.flight.GeoPosition;
import com.dalvetia.goldilocks.models.FlightConstants.FlightMode;
import com.dalvetia.goldilocks.models.gis.DemManager;
import com.dalvetia.goldilocks.models.gis.DigitalElevationModel;
import com.dalvetia.goldilocks.models.msg.GxMessage;
import com.dalvetia.goldilocks.models.msg.IdMessage;

import java.util.Arrays;
import java.util.Date;

// keeps the latest flight values from the autopilot messages
public class FlightParameters {
    /**
     * Starts as a missing height with no error; isLow holds for a known height of at most 45, so
     * 30 is low and 50 is not.
     */
    public static class HeightResult {
        public double height;
        public HeightError error;

        public HeightResult() {
            // -32768.0 marks a missing height
            this.height = -32768.0;
            error = HeightError.NO_ERROR;
        }

        public boolean isLow() {
            return error==HeightError.NO_ERROR &&
                    height != -32768.0 &&
                    height<=45;
        }
    }

    /**
     * Each failing step in getHeightResult returns its own value, so callers can tell which input
     * is missing.
     */
    public enum HeightError {
        NO_ERROR,
        /* No received position of the drone */
        NO_POSITION,
        /* No reference altitude */
        NO_REF_ALTITUDE,
        /* No DEM tile for the area of the reference position */
        NO_DEM_TILE_FOR_AREA,
        /* No DEM tile for the current position */
        NO_DEM_TILE_FOR_CURRENT_POSITION
    }
    /** tracks last error to avoid redundant logging */
    private HeightError lastError = HeightError.NO_ERROR;
    /** last logged height, to avoid repeated logging */
    private long lastLoggedHeight = 0;
    /**
     * When set, getHeightResult uses the drone altitude directly and never reads the DEM.
     */
    private boolean fixedHeight;

    private GeoPosition position = null;
    private double altitude = 0.0;
    private float roll = 0.0f;
    private float heightOffset = 0.0f;
    private float pitch = 0.0f;
    private float droneHeight = 0.0f;
    private float targetHeight = 0.0f;
    private float speed = 0.0f;
    private long gpsTime = 0;

    private long flightDate = 0;
    private float takeoffAltitude = -9999.0f;
    private float distance = 0.0f;
    private long elapsed = 0;

    private float groundDistance = 0.0f;
    /**
     * -32768.0 means not yet resolved; getHeightResult retries the DEM lookup while it holds this
     * value.
     */
    private double referenceHeight = -32768.0;
    /** user defined starting point for a flight */
    private GeoPosition referencePosition = null;

    private float[] rawHeights = null;

    private DigitalElevationModel dem = null;

    private FlightMode mode = FlightMode.UNKNOWN;

    public void setUseFixedHeight(boolean value) {
        this.fixedHeight = value;
    }



    public boolean isFixedHeight() {
        return fixedHeight;
    }

    public Date getFlightDate() {
        return new Date(flightDate);
    }

    public boolean hasTimestamp() {
        return flightDate != 0;
    }

    public boolean hasReference() {
        return referencePosition != null;
    }

    public GeoPosition getReferencePosition() {
        return position;
    }

    public double getTerrainHeight() {
        return altitude;
    }

    public float getHeightOffset() {
        return heightOffset;
    }

    public float getDroneHeight() {
        return droneHeight;
    }

    public float getTargetHeight() {
        return targetHeight;
    }

    public float getSpeed() {
        return speed;
    }

    public float getAltitudeAmsl() {
        return takeoffAltitude;
    }

    /**
     * Takeoff altitude above mean sea level: the WGS84 takeoff altitude minus the geoid height,
     * or -9999 while no takeoff was seen.
     */
    public float getRealTakeoffAltAmsl() {
        if (takeoffAltitude == -9999.0f) {
            return -9999.0f;
        }
        return takeoffAltitude - distance;
    }

    /**
     * The geoid height from the ID time message, which turns WGS84 altitudes into heights above
     * mean sea level.
     */
    public float getHomeAltitude() {
        return distance;
    }

    public double getReferenceHeight() {
        return referenceHeight;
    }

    /**
     * The distance flown, from the ID time message.
     */
    public float getDistance() {
        return groundDistance;
    }

    public long getElapsed() {
        return elapsed;
    }

    public float[] getRawHeights() {
        return rawHeights;
    }

    /**
     * Only arrays of exactly three values are kept, copied so later changes to the source do not
     * show here; otherwise the previous heights stay.
     */
    private void storeRawHeights(float[] sourceHeights) {
        if (sourceHeights==null || sourceHeights.length!=3) {
            return;
        }

        rawHeights = Arrays.copyOf(sourceHeights, 3);
    }


    public void updateFromCommon(GxMessage.GxCommon data)  {
        if (data == null) {
            return;
        }

        this.position = new GeoPosition(data.lat, data.lon, data.heightAboveInit);

        this.altitude = data.trackSpeed;
        this.roll = data.phi;
        this.heightOffset = data.psi;
        this.pitch = data.theta;
        this.droneHeight = data.airSpeed;

        this.gpsTime = data.gpsTime;
        // Captured only on the transition into TAKEOFF, so repeated TAKEOFF reports keep the first
        // altitude.
        if( (mode != data.autopilotMode) &&
                (data.autopilotMode == FlightMode.TAKEOFF) ) {
            takeoffAltitude = data.altWgs84;
        }
        this.mode = data.autopilotMode;

        // Updated only with a known flight start and less than 24 h (86,400,000 ms) since it; past
        // that, elapsed keeps its last value.
        long timeStamp = this.gpsTime - this.flightDate;
        if ((this.flightDate > 0) && (timeStamp < 24 * 3600 * 1000)) {
            this.elapsed = timeStamp;

            if (this.elapsed<0) {
                // a negative elapsed time resets the flight start
                this.flightDate = 0;
                this.elapsed = 0;
            }
        }
        this.targetHeight = data.windSpeed;

        // wind direction turned by 180 degrees
        float speed = data.windDirection + 180;
        this.speed = GeoUtils.normalizeHeading(speed);

        // post this so listeners get the update
        EventBusHelper.post(this);
    }

    public void updateFromIdTime(IdMessage.IdTimePayload data) {
        if(null == data) return;

        // Falls back to the shared DEM when this instance has none of its own.
        DigitalElevationModel dem = this.dem;
        if(null == this.dem) {
            dem = DemManager.getInstance().getDem();
        }

        this.groundDistance = data.distance;
        this.distance = data.geoid;

        // Without a time the flight start is cleared, which stops elapsed from updating in
        // updateFromCommon.
        if (data.hasTime()) {
            this.flightDate = data.timestamp;
        } else {
            this.flightDate = 0;
        }

        updateReference(data.latitude, data.longitude, dem);

        storeRawHeights(data.velocity);
        EventBusHelper.post(this);
    }

    // this retrieves the reference altitude of the flight from the DEM
    private void updateReference(double startLatitude, double startLongitude, DigitalElevationModel dem) {
        // Exactly 0,0 is treated as no reference point and clears both the position and its
        // height.
        if(0 == startLatitude && 0 == startLongitude) {
            this.referencePosition = null;
            referenceHeight = -32768.0;
        }
        else {
            this.referencePosition = new GeoPosition(startLatitude, startLongitude);
            // If the DEM has no tile here this stores -32768.0, and getHeightResult retries the
            // lookup later.
            this.referenceHeight = dem.elevationAt(referencePosition.getLongitude(), referencePosition.getLatitude());
        }
    }

    // Computes the height of the drone, adjusted by the DEM unless a fixed height is used
    public HeightResult getHeightResult(boolean log) {
        // Errors are logged only when they differ from the last logged error, and heights only
        // when their whole-metre value changes: 12.3 then 12.9 logs once.
        HeightResult result = new HeightResult();

        if (position == null) {
            result.error = HeightError.NO_POSITION;
            String msg = "There is no position so we can't get a DEM adjusted height";
            if (log && lastError != result.error) {
                lastError = result.error;
                LogManager.getInstance().log(
                        "FlightParameters", LogManager.LogCategory.HEIGHT, msg);
            }
            return result;
        }

        if(fixedHeight) {
            result.height = position.getAltitude();
            if (log) {
                long height = (long) result.height;
                if(height!=lastLoggedHeight) {
                    LogManager.getInstance().log("FlightParameters", LogManager.LogCategory.HEIGHT,
                            "Updating the height to " + result.height +
                                    "m - altitude of drone " + position.getAltitude() + "m" +
                                    " - Not using DEM data for this flight");

                    lastLoggedHeight = height;
                }
            }
        }
        else {
            // The reference height is looked up lazily and, once found, reused on later calls.
            if (referenceHeight == -32768.0) {
                if (referencePosition == null) {
                    result.error = HeightError.NO_REF_ALTITUDE;
                    String msg = "There is no reference point so we can't get a DEM adjusted height";
                    if (log && lastError != result.error) {
                        lastError = result.error;
                        LogManager.getInstance().log(
                                "FlightParameters", LogManager.LogCategory.HEIGHT, msg);
                    }
                    return result;
                }

                referenceHeight = DemManager.getInstance()
                        .getDem()
                        .elevationAt(
                                referencePosition.getLongitude(),
                                referencePosition.getLatitude());

                // the DEM has no tile for the reference position
                if (referenceHeight == -32768.0) {
                    result.error = HeightError.NO_DEM_TILE_FOR_AREA;
                    String msg = "There is no DEM tile for this area so we can't get a DEM adjusted height";
                    if (log && lastError != result.error) {
                        lastError = result.error;
                        LogManager.getInstance().log(
                                "FlightParameters", LogManager.LogCategory.HEIGHT, msg);
                    }
                    return result;
                }
            }

            double groundHeight = DemManager.getInstance()
                    .getDem()
                    .elevationAt(
                            position.getLongitude(),
                            position.getLatitude());

            // the DEM has no tile for the current position
            if (groundHeight == -32768.0) {
                result.error = HeightError.NO_DEM_TILE_FOR_CURRENT_POSITION;
                String msg = "There is no DEM tile for this position so we can't get a DEM adjusted height";
                if (log && lastError != result.error) {
                    lastError = result.error;
                    LogManager.getInstance().log(
                            "FlightParameters", LogManager.LogCategory.HEIGHT, msg);
                }
                return result;
            }

            // Converts the altitude above the start into height above the terrain below. Example:
            // reference 320 m, terrain 300 m, altitude 50 m gives 70 m.
            result.height = referenceHeight - groundHeight + position.getAltitude();
            if (log) {
                long height = (long) result.height;
                if(height!=lastLoggedHeight) {
                    LogManager.getInstance().log("FlightParameters", LogManager.LogCategory.HEIGHT,
                            "Updating the height to " + result.height +
                                    "m - altitude of drone " + position.getAltitude() + "m" +
                                    " - ref altitude to the start " + referenceHeight + "m" +
                                    " - height of the terrain " + groundHeight);

                    lastLoggedHeight = height;
                }
            }
        }

        return result;
    }
}
