/*
 * Holds fixed per-camera constants. Each CameraModel constant pairs a sensor id taken from
 * SensorType with image width and height, focal length, pixel pitch, minimum time between two
 * pictures, a calibration flag, a picture size and a nested AreaSettings constant. That
 * AreaSettings constant carries GSD bounds, a default GSD and side overlap, and a GSD resolution
 * in two units. All values are final and set once in the enum constructors, so callers only read
 * them through getters.
 */
package com.dalvetia.goldilocks.models.camera;

import com.dalvetia.goldilocks.helpers.UnitSettings;
import com.dalvetia.goldilocks.models.msg.SensorType;

/**
 * Enumeration of camera models compatible with Goldilocks.
 *
 */
public enum CameraModel {
    /**
     * Arguments follow the constructor order: sensor id, width, height, focal length, pixel pitch,
     * minimum time between pictures, area settings, calibration flag, picture size.
     */
    UX11_3B(SensorType.UEYE_CAMERA_RGB_HD.getId(), 5048, 4228, 0.012f, 1.67e-6f,
            0.6f, AreaSettings.UX11_3B, false,9.8f),
    UX11_RedEdge_M(SensorType.REDEDGE_CAMERA.getId(), 1280, 960, 0.0055f, 3.75e-6f,
            1f, AreaSettings.UX11_RedEdge_M, true, 12.4f);

    private final int mSensorId;
    private final float mWidth;
    private final float mHeight;
    private final float mFocalLength;
    private final float mPixelPitch;
    private final float mMinTimeBetweenTwoPictures;
    private final AreaSettings mAreaSettings;
    /**
     * Read through hasCalibration(); among the declared constants it is true only for
     * UX11_RedEdge_M.
     */
    private final boolean mHasCalibration;
    private final float mPictureSize;

    CameraModel(int sensorId, float width, float height,
                float focalLength, float pixelPitch,
                float minTimeBetweenTwoPictures,
                AreaSettings areaSettings, boolean hasCalibration, float pictureSize) {
        mSensorId = sensorId;
        mWidth = width;
        mHeight = height;
        mFocalLength = focalLength;
        mPixelPitch = pixelPitch;
        mMinTimeBetweenTwoPictures = minTimeBetweenTwoPictures;
        mAreaSettings = areaSettings;
        this.mHasCalibration = hasCalibration;
        this.mPictureSize = pictureSize;
    }

    public int getSensorId() {
        return mSensorId;
    }

    public float getWidth() {
        return mWidth;
    }

    public float getHeight() {
        return mHeight;
    }

    public float getFocalLength() {
        return mFocalLength;
    }

    public float getPixelPitch() {
        return mPixelPitch;
    }

    public float getMinTimeBetweenTwoPictures() {
        return mMinTimeBetweenTwoPictures;
    }

    public AreaSettings getAreaSettings() {
        return mAreaSettings;
    }

    public boolean hasCalibration() { return mHasCalibration; }

    public float getPictureSize()
    {
        return mPictureSize;
    }

    /**
     * Each AreaSettings constant is passed to the CameraModel constant of the same name, and its
     * getters return the stored values without any unit conversion.
     */
    public enum AreaSettings {
        UX11_3B(0.010f, 0.139f, 0.02f,
                60, 0.1f, 0.04f),
        UX11_RedEdge_M(0.048f, 0.477f, 0.083f,
                80, 0.5f, 0.2f);

        private final float mMinGsd;
        private final float mMaxGsd;
        private final float mDefaultGsd;
        private final int mDefaultSideOverlap;
        private final float mResGsdCm;
        private final float mResGsdInches;

        AreaSettings(float minGsd, float maxGsd, float defaultGsd, int defaultSideOverlap,
                     float resGsdCm, float resGsdInches) {
            mMinGsd = minGsd;
            mMaxGsd = maxGsd;
            mDefaultGsd = defaultGsd;
            mDefaultSideOverlap = defaultSideOverlap;
            mResGsdCm = resGsdCm;
            mResGsdInches = resGsdInches;
        }

        /**
         * Chooses between the two stored resolutions: for UX11_3B, GSD_UNIT_CENTIMETERS yields
         * 0.1, and any other unit, null included, yields 0.04.
         */
        public float getResGsd(UnitSettings.GsdUnit unit) {
            if (unit == UnitSettings.GsdUnit.GSD_UNIT_CENTIMETERS) {
                return mResGsdCm;
            }
            return mResGsdInches;
        }

        public float getMinGsd() {
            return mMinGsd;
        }

        public float getMaxGsd() {
            return mMaxGsd;
        }

        public float getDefaultGsd() {
            return mDefaultGsd;
        }

        public int getDefaultSideOverlap() {
            return mDefaultSideOverlap;
        }
    }
}
