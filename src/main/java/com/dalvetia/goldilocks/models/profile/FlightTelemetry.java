package com.dalvetia.goldilocks.models.profile;

import com.dalvetia.goldilocks.models.session.PartNumber;

/**
 * Aircraft profile: the performance figures and the zone defaults of one drone model.
 * <p>
 * The figures that differ between models are the abstract getters, given by DefaultProfile and
 * overridden one by one in its subclasses (ExtendedProfile). The planning code reads them through
 * the getters below, which name what each figure is used for. The landing, takeoff and racetrack
 * sizes are the same for every model and live here.
 */
public abstract class FlightTelemetry {

    /**
     * Shared profile used where no drone model is chosen yet (new zones, the session at start).
     */
    private static FlightTelemetry instance;

    // Landing circle: altitude of the circle above the strip, strip offset and circle radius (m)
    private static final float LANDING_ALTITUDE = 80f;
    private static final float LANDING_OFFSET = 10f;
    private static final float LANDING_TURN_RADIUS = 60f;
    // Takeoff: distance of the safe bearing from the takeoff point, and climb altitude (m)
    private static final float TAKEOFF_OFFSET = 20f;
    private static final float TAKEOFF_ALTITUDE = 120f;
    // Height above the ground of the first connection point after takeoff, and of the last one
    // before landing (m)
    private static final float TAKEOFF_CLEARANCE = 30f;
    private static final float LANDING_CLEARANCE = 15f;
    // Height above the ground the last landing point is given when no elevation model is used (m)
    private static final float GROUND_ALTITUDE = 0f;
    // Racetrack (holding pattern) size (m)
    private static final float RACETRACK_WIDTH = 100f;
    private static final float RACETRACK_LENGTH = 240f;
    private static final float RACETRACK_HEIGHT = 120f;
    // A vertical leg is flown as a climbing spiral 3/2 as long as the height change
    private static final float PATH_RATIO_NUMERATOR = 3f;
    private static final float PATH_RATIO_DENOMINATOR = 2f;

    /**
     * Construction is left to the profiles of this package.
     */
    FlightTelemetry() {
    }

    /**
     * Returns the shared default profile.
     */
    public static synchronized FlightTelemetry getInstance() {
        if (instance == null) {
            instance = new DefaultProfile();
        }
        return instance;
    }

    /**
     * Returns the profile of a drone part number: the agricultural model has its own, every other
     * part number uses the default one.
     */
    public static FlightTelemetry forPartNumber(PartNumber partNumber) {
        if (partNumber == PartNumber.UX11AG) {
            return new ExtendedProfile();
        }
        return new DefaultProfile();
    }

    // Figures given by each profile ---------------------------------------------------------- //

    public abstract float getCruiseSpeed();

    public abstract float getClimbSpeed();

    public abstract float getDescentSpeed();

    public abstract float getGotoSpeed();

    public abstract float getMaxAltitude();

    public abstract float getMinSpeed();

    /**
     * Highest flight height allowed for this model.
     */
    public abstract float getMaxHeight();

    public abstract float getLandingSpeed();

    public abstract float getStallSpeed();

    public abstract float getTurnRate();

    public abstract float getHeightStep();

    public abstract int getSampleCount();

    public abstract float getBankLimit();

    public abstract int getTimeout();

    // Figures as the planning code uses them ------------------------------------------------- //

    /**
     * Longest flight, in minutes, before a flight is split: the profile's sample count (59 minutes
     * for the default model, 52 for the extended one).
     */
    public int getLimit() {
        return getSampleCount();
    }

    /**
     * Longest communication timeout offered, in seconds: the profile's timeout.
     */
    public int getDurationSeconds() {
        return getTimeout();
    }

    /**
     * Wind speed (m/s) from which the wind indicator turns red: the profile's bank limit, 12.5 m/s
     * by default, the same threshold the indicator uses without a profile.
     */
    public float getWindSaturationLevel() {
        return getBankLimit();
    }

    /**
     * Horizontal speed (m/s) used to work out how much height the drone can gain between two
     * points: the profile's turn rate (15 m/s by default).
     */
    public float getSpeed() {
        return getTurnRate();
    }

    /**
     * Height (m) gained per second of travel at {@link #getSpeed()}: the profile's height step.
     */
    public float getRatio() {
        return getHeightStep();
    }

    /**
     * Same speed as {@link #getSpeed()}, as the elevation profile names it.
     */
    public float getHorizontalRate() {
        return getSpeed();
    }

    /**
     * Same climb rate as {@link #getRatio()}, as the elevation profile names it.
     */
    public float getVerticalRate() {
        return getRatio();
    }

    /**
     * Radius (m) of the landing circle.
     */
    public float getTurnRadius() {
        return LANDING_TURN_RADIUS;
    }

    /**
     * Altitude (m) of the landing circle above the strip.
     */
    public float getAltitude() {
        return LANDING_ALTITUDE;
    }

    /**
     * Distance (m) of the landing circle's entry from the strip centre.
     */
    public float getOffset() {
        return LANDING_OFFSET;
    }

    /**
     * Distance (m) between the takeoff area and its safe bearing.
     */
    public float getTakeoffOffset() {
        return TAKEOFF_OFFSET;
    }

    /**
     * Altitude (m) the drone climbs to after takeoff.
     */
    public float getTakeoffAltitude() {
        return TAKEOFF_ALTITUDE;
    }

    /**
     * Height (m) given to the last landing point when no elevation model is used.
     */
    public float getGroundAltitude() {
        return GROUND_ALTITUDE;
    }

    /**
     * Racetrack width (m).
     */
    public float getWidth() {
        return RACETRACK_WIDTH;
    }

    /**
     * Racetrack length (m).
     */
    public float getLength() {
        return RACETRACK_LENGTH;
    }

    /**
     * Racetrack height (m).
     */
    public float getHeight() {
        return RACETRACK_HEIGHT;
    }

    /**
     * Numerator of the length ratio of a vertical leg (flown as a spiral).
     */
    public float getRatioNumerator() {
        return PATH_RATIO_NUMERATOR;
    }

    /**
     * Denominator of the length ratio of a vertical leg.
     */
    public float getRatioDenominator() {
        return PATH_RATIO_DENOMINATOR;
    }

    /**
     * Height (m) above the takeoff ground of the first connection point after takeoff.
     */
    public float getTakeoffClearance() {
        return TAKEOFF_CLEARANCE;
    }

    /**
     * Height (m) above the landing ground of the last connection point before landing.
     */
    public float getLandingClearance() {
        return LANDING_CLEARANCE;
    }
}
