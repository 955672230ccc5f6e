/*
 * Holds the imaging settings a survey path is generated from: the gsd value, front and side
 * overlap percentages and a margin, tied to a preset's sensor model. computeGroundSample turns gsd
 * into meters per pixel through pixel pitch over focal length, and setAltitude applies the
 * inverse, so the two stay consistent. Changing gsd or front overlap clamps the front overlap to
 * what the capture interval allows. It also recomputes the margin from the along-track image
 * spacing, overwriting any margin set directly.
 */
package com.dalvetia.goldilocks.models.connection;

import com.dalvetia.goldilocks.models.session.PartCatalog;
import com.dalvetia.goldilocks.models.camera.CameraModel;

public class ImageSpacing {
    private PartCatalog mission;
    private float gsd;
    private int frontOverlap;
    private int sideOverlap;
    private float margin;

    public ImageSpacing(float gsd, int frontOverlap, int sideOverlap, float margin, PartCatalog mission) {
        this.gsd = gsd;
        this.frontOverlap = frontOverlap;
        this.sideOverlap = sideOverlap;
        this.margin = margin;
        this.mission = mission;
    }

    public ImageSpacing(PartCatalog preset) {
        configure(preset, true);
    }

    public ImageSpacing(ImageSpacing source) {
        this.gsd = source.gsd;
        this.frontOverlap = source.frontOverlap;
        this.sideOverlap = source.sideOverlap;
        this.margin = source.margin;
        this.mission = source.mission;
    }

    public void configure(PartCatalog preset, boolean loadDefaultsValues) {
        this.mission = preset;
        if (loadDefaultsValues) {
            // gsd must be set first because the front-overlap cap depends on the ground sample.
            // The final updateAltitude refreshes the margin for the new front overlap.
            CameraModel.AreaSettings area_settings = mission.getSensorModel().getAreaSettings();
            setAltitude(area_settings.getDefaultGsd());
            frontOverlap = Math.min(80, getMaxFrontOverlap());
            sideOverlap = area_settings.getDefaultSideOverlap();
            updateAltitude();
        } else {
            // Clamps the ground sample into the preset's range and trims the front overlap to its
            // cap, keeping the other values.
            float gsd = computeGroundSample();
            if (gsd < mission.getSensorModel().getAreaSettings().getMinGsd())
                setAltitude(mission.getSensorModel().getAreaSettings().getMinGsd());
            else if (gsd > mission.getSensorModel().getAreaSettings().getMaxGsd())
                setAltitude(mission.getSensorModel().getAreaSettings().getMaxGsd());

            int frontOverlapValue = getMaxFrontOverlap();
            if (frontOverlap > frontOverlapValue){
                frontOverlap = frontOverlapValue;
                updateAltitude();
            }

        }
    }

    public int getFrontOverlap() {
        return frontOverlap;
    }

    public void setFrontOverlap(int frontOverlap) {
        this.frontOverlap = frontOverlap;
        int maxFrontOverlap = getMaxFrontOverlap();
        if (this.frontOverlap > maxFrontOverlap )
            this.frontOverlap = maxFrontOverlap;
        updateAltitude();
    }

    public int getMaxFrontOverlap(){
        // Let x be the maximum front overlap 0 <= x <= 1
        // we have: (imageHeight * (1 - x) * meterByPixel) /  maxSpeed = minTimeBetweenTwoPictures
        // then x = 1 - ((maxSpeed * minTimeBetweenTwoPictures)/(imageHeight*meterByPixel))
        final float imageHeightInMeters = mission.getSensorModel().getHeight() * computeGroundSample();
        // Example: 3000 px × 0.04 m/px gives a 120 m image. If maxHeight × the minimum interval is
        // 12, the cap is (1 - 12/120) × 100 = 90. The int cast truncates, and a product above 120
        // yields a negative cap.
        return (int) ((1 - ((mission.getMaxHeight() * mission.getSensorModel().getMinTimeBetweenTwoPictures()) / (imageHeightInMeters))) * 100);
    }

    public int getSideOverlap() {
        return sideOverlap;
    }

    public void setSideOverlap(int sideOverlap) {
        // Side overlap is neither clamped nor used to recompute the margin.
        this.sideOverlap = sideOverlap;
    }

    public float getMargin() {
        return margin;
    }

    public void setMargin(float margin) {
        this.margin = margin;
    }

    public float computeGroundSample() {
        // Compute the ground sample in meters per pixel. To compute it, we use a simple rule of three:
        //
        // focalLength(mm)           gsd(m.px^-1).1mm
        // -------------  == --------------------------------
        // altitude(m)       pixelPitch(mm).altitude(m).10^-3
        return gsd * mission.getSensorModel().getPixelPitch() / mission.getSensorModel().getFocalLength();
    }

    public void setAltitude(float gsd) {
        setGsd(gsd * mission.getSensorModel().getFocalLength() / mission.getSensorModel().getPixelPitch());
    }

     public float getGsd() {
        return gsd;
    }

    public void setGsd(float gsd) {
        this.gsd = gsd;
        updateAltitude();
        int max = getMaxFrontOverlap();
        if(frontOverlap > max)
            frontOverlap = max;
    }

    private void updateAltitude() {
        // Example: a 120 m image height at 80 % front overlap gives a 24 m footprint and a margin
        // of 100 + 36 = 136.
        setMargin(100 + 1.5f * computeFootprint());
    }

    private float computeFootprint() {
        // Ground distance between two consecutive pictures for the front overlap
        return mission.getSensorModel().getHeight() * computeGroundSample() * (1 - frontOverlap / 100.0f);
    }
}
