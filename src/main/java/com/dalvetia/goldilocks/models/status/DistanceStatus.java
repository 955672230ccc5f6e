/*
 * Produces the distance text for the status bar, in the user's chosen unit. While the comm link is
 * connected, getText computes the distance between the device's best location and the reference
 * position and caches it. Otherwise it shows the last value stored by setDistance or by that
 * cache. updateUnits must be called after the unit setting changes, because the unit and its
 * abbreviation are read only there and at construction.
 */
package com.dalvetia.goldilocks.models.status;

import android.content.Context;
import android.location.Location;

import com.dalvetia.goldilocks.comm.CommLinkManager;
import com.dalvetia.goldilocks.helpers.UnitSettings;
import com.dalvetia.goldilocks.models.flight.GeoPosition;
import com.dalvetia.goldilocks.models.session.SessionManager;

import java.util.Locale;

public class DistanceStatus implements StatusText {
    private String unitAbbr;
    private UnitSettings.DistanceUnit units;
    private double distanceMeters;

    DistanceStatus(final Context context) {
        this.distanceMeters = 0.0;
        this.units = UnitSettings.getDistanceUnit(context);
        this.unitAbbr = context.getString(this.units.resourceAbbrID);
    }

    public void updateUnits(final Context context) {
        this.units = UnitSettings.getDistanceUnit(context);
        this.unitAbbr = context.getString(this.units.resourceAbbrID);
    }

    public void setDistance(final double distanceFromCraft) {
        // Negative input is ignored, so the stored distance never becomes the -1 marker used in
        // getText.
        if (distanceFromCraft < 0.0) {
            return;
        }
        this.distanceMeters = distanceFromCraft;
    }

    @Override
    public String getText() {
        double distMeters;
        if (!CommLinkManager.getInstance().getCommLink().isConnected()) {
            distMeters = this.distanceMeters;
        } else {
            final GeoPosition station = SessionManager.getInstance().getSensorState().getReferencePosition();
            final Location gs = SessionManager.getInstance().getStorage().getBestLocation();
            if (gs == null || station == null) {
                // -1 marks a missing position and is shown as zero in the current unit.
                distMeters = -1.0;
            } else {
                final GeoPosition stationPos = new GeoPosition(gs.getLatitude(), gs.getLongitude(), gs.getAltitude());
                this.distanceMeters = distMeters = stationPos.distanceTo(station);
            }
        }
        if (distMeters == -1.0) {
            return "0 " + this.unitAbbr;
        }
        // Larger values get fewer digits: in the chosen unit, 7.456 shows as 7.46, 45.67 as 45.7
        // and 512.3 as 512.
        if (this.units.valueFromMeters(distMeters) < 10.0) {
            final String label = String
                    .format(Locale.getDefault(), "%.2f " + this.unitAbbr, this.units.valueFromMeters(distMeters));
            return label;
        }
        if (this.units.valueFromMeters(distMeters) < 100.0) {
            final String label2 = String
                    .format(Locale.getDefault(), "%.1f " + this.unitAbbr, this.units.valueFromMeters(distMeters));
            return label2;
        }
        final String label3 = String
                .format(Locale.getDefault(), "%.0f " + this.unitAbbr, this.units.valueFromMeters(distMeters));
        return label3;
    }
}
