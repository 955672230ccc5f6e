/*
 * Projects a rectangle given in the sensor frame onto flat ground to get four corner GeoPoints for
 * one camera position and attitude. create looks up the ground elevation at the center from the
 * singleton DEM; the constructor stores the inputs and computes the corners at once.
 * computeCorners moves the rectangle into the sensor frame and builds a rotation matrix from yaw,
 * pitch and roll. It then meets each rotated ray with the ground plane and converts the meter
 * offsets into degrees around the center. ready records whether this succeeded; every early return
 * leaves the four corners null.
 */
package com.dalvetia.goldilocks.models.flight;

import com.dalvetia.goldilocks.models.gis.DemManager;
import com.dalvetia.goldilocks.models.camera.SensorSettings;
import com.dalvetia.goldilocks.models.camera.ImageState.Quality;

import static java.lang.Math.cos;
import static java.lang.Math.sin;
import static java.lang.Math.toRadians;

/**
 * This class will compute the four corners of the footprint on the ground
 */
public class CameraFootprint {
    private final GeoPoint[] corners;
    private final double centerLongitude;
    private final double centerLatitude;
    private final double altitude;
    private final double yaw;
    private final double pitch;
    private final double roll;
    private final Quality camera;
    private final SensorSettings sensor;
    private final boolean skipNoData;
    /**
     * Set to true only as the last step of computeCorners. Callers should check isReady before
     * they read the corners.
     */
    private boolean ready ;

    CameraFootprint(
            double longitude,
            double latitude,
            double altitude,
            double groundElevation,
            double yaw,
            double pitch,
            double roll,
            double cameraElevation,
            SensorSettings sensor,
            Quality camera,
            boolean skipNoData
    ) {
        corners = new GeoPoint[4];
        centerLongitude = longitude;
        centerLatitude = latitude;
        this.altitude = altitude;
        this.yaw = yaw;
        this.pitch= pitch;
        this.roll = roll;
        this.camera = camera;
        this.sensor = sensor;
        this.skipNoData = skipNoData;
        ready = false;

        computeCorners(cameraElevation, groundElevation);
    }

    /**
     * Only the ground elevation is added here, read from the DEM at the same longitude and
     * latitude; every other argument passes through unchanged.
     */
    public static CameraFootprint create(
            double longitude,
            double latitude,
            double altitude,
            double yaw,
            double pitch,
            double roll,
            double cameraElevation,
            SensorSettings sensor,
            Quality camera,
            boolean skipNoData
    ) {
        return new CameraFootprint(
                longitude,
                latitude,
                altitude,
                DemManager.getInstance().getDem().elevationAt(longitude, latitude),
                yaw,
                pitch,
                roll,
                cameraElevation,
                sensor,
                camera,
                skipNoData
        );
    }

    private void computeCorners(double cameraElevation, double groundElevation) {
        // A missing ground speed or a zero front or side overlap stops the computation and leaves
        // ready false.
        if (!sensor.hasGroundSpeed() || sensor.getFrontOverlap() == 0 || sensor.getSideOverlap() == 0)
            return;

        // -32768 marks a missing elevation value
        if (!skipNoData && (cameraElevation == -32768.0 || groundElevation == -32768.0))
            return;

        // When elevations are used, the height over the ground is adjusted by camera elevation
        // minus ground elevation. For example, altitude 100, camera 250 and ground 230 give 120.
        // With skipNoData set, both elevations are ignored, which is why the missing-value check
        // above is skipped too.
        double computedAltitude =  altitude;

        if (!skipNoData)
            computedAltitude += cameraElevation - groundElevation;

        // A degree of longitude shrinks with the cosine of the latitude. This factor stretches the
        // longitude conversion to match; at 60 degrees it is 2.
        final double latitudeRatio = 1 / cos(toRadians(centerLatitude));
        // The origin has no horizontal offset and sits computedAltitude above the ground plane.
        final double[] O = {0, 0, computedAltitude};
        // The rectangle's corners go in the order (0,0), (front,0), (front,side), (0,side).
        // toSensorFrame rewrites each one in place.
        final double[][] H = {{0, 0, 0}, {sensor.getFrontOverlap(), 0, 0}, {sensor.getFrontOverlap(), sensor
                .getSideOverlap(), 0}, {0, sensor.getSideOverlap(), 0}};
        for (int i = 0; i < 4; i++)
            toSensorFrame(H[i]);
        // Angles are in degrees and are converted before taking sine and cosine. Each matrix entry
        // combines the sines and cosines of the three angles.
        final double[][] M = new double[3][3];
        final double Cy = cos(toRadians(yaw));
        final double Sy = sin(toRadians(yaw));
        final double Cp = cos(toRadians(pitch));
        final double Sp = sin(toRadians(pitch));
        final double Cr = cos(toRadians(roll));
        final double Sr = sin(toRadians(roll));
        M[0][0] = Cp * Cr;
        M[1][0] = Cp * Sr;
        M[2][0] = -Sp;
        M[0][1] = -Sr * Cy + Cr * Sp * Sy;
        M[1][1] = Cr * Cy + Sy * Sp * Sr;
        M[2][1] = Sy * Cp;
        M[0][2] = Sr * Sy + Cr * Cy * Sp;
        M[1][2] = -Cr * Sy + Sp * Sr * Cy;
        M[2][2] = Cy * Cp;
        final double[][] ret = new double[4][3];
        for (int i = 0; i < 4; i++)
            projectPoint(H[i], O, M, ret[i]);
        for (int i = 0; i < 4; i++) {
            // meters to degrees
            final double latitudeDegrees = ret[i][1] * 8.983152838482056e-06;
            corners[i] = new GeoPoint(centerLatitude + latitudeDegrees,
                    centerLongitude + 8.983152838482056e-06 * latitudeRatio * ret[i][0],
                    0);
        }
        ready = true;
    }

    /**
     * Subtracts the offsets, swaps the two axes with the side value negated, and puts the ground
     * speed in the third slot. For example, (4, 2) with offsets 2 and 1 becomes (-1, 2,
     * groundSpeed).
     */
    private void toSensorFrame(final double[] vector) {
        final double frontMotion = vector[0] - sensor.getFrontOverlapOffset();
        final double sideMotion = vector[1] - sensor.getSideOverlapOffset();
        vector[0] = -sideMotion;
        vector[1] = frontMotion;
        vector[2] = sensor.getGroundSpeed();
    }

    /**
     * r2 is the reciprocal of the ray's rotated third component, and each horizontal result is the
     * origin plus height times the rotated component times r2. Row 0 of the matrix fills
     * groundPoint[1] and row 1 fills groundPoint[0]. A zero third component makes r2 infinite.
     */
    private void projectPoint(double[] image, double[] gimbal, double[][] vector, double[] groundPoint) {
        double r2 = 1.0 / (vector[2][0] * image[0] + vector[2][1] * image[1] + vector[2][2] * image[2]);
        groundPoint[1] = (gimbal[0] + gimbal[2] * (vector[0][0] * image[0] + vector[0][1] * image[1] + vector[0][2] * image[2]) * r2);
        groundPoint[0] = (gimbal[1] + gimbal[2] * (vector[1][0] * image[0] + vector[1][1] * image[1] + vector[1][2] * image[2]) * r2);
        groundPoint[2] = 0;
    }

    /**
     * Returns the internal array itself, so any change a caller makes shows up here.
     */
    public GeoPoint[] getCorners() {
        return corners;
    }

    public boolean isReady() {
        return ready;
    }

    public Quality getCamera() {
        return camera;
    }

}
