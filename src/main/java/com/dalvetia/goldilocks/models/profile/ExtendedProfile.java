package com.dalvetia.goldilocks.models.profile;

/**
 * a set of default values intended to be overridden as necessary
 */

public class ExtendedProfile extends DefaultProfile {
    /**
     * construction package private
     */
    ExtendedProfile() {
    }

    /**
     * Replaces the inherited 59; every other value stays as in DefaultProfile.
     */
    @Override
    public int getSampleCount() {
        return 52;
    }
}
