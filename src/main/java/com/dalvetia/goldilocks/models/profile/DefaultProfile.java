/*
 * Supplies a fixed value for every FlightTelemetry getter it overrides, with no state and no
 * inputs. The constructor is package-private, so only code in this package can create instances.
 * ExtendedProfile extends it and replaces only the sample count.
 */
package com.dalvetia.goldilocks.models.profile;

/**
 * a set of default values intended to be overridden as necessary
 */

public class DefaultProfile extends FlightTelemetry {
    /**
     * construction package private
     */
    DefaultProfile() {
    }

    @Override
    public float getCruiseSpeed() {
        return 240.0f;
    }

    @Override
    public float getClimbSpeed() {
        return 120.0f;
    }

    @Override
    public float getDescentSpeed() {
        return 80.0f;
    }

    @Override
    public float getGotoSpeed() {
        return 160.0f;
    }

    @Override
    public float getMaxAltitude() {
        return 200.0f;
    }

    @Override
    public float getMinSpeed() {
        return 80.0f;
    }

    @Override
    public float getMaxHeight() {
        return 190.0f;
    }

    @Override
    public float getLandingSpeed() {
        return 60.0f;
    }

    @Override
    public float getStallSpeed() {
        return 20.0f;
    }

    @Override
    public float getTurnRate() {
        return 15.0f;
    }

    @Override
    public float getHeightStep() {
        return 3.0f;
    }

    /**
     * ExtendedProfile returns 52 instead and inherits every other value from here.
     */
    @Override
    public int getSampleCount() {
        return 59;
    }

    @Override
    public float getBankLimit() {
        return 12.5f;
    }

    @Override
    public int getTimeout() {
        return 3600;
    }
}
