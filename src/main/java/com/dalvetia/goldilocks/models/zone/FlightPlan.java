package com.dalvetia.goldilocks.models.zone;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Offline area of a mission: the rectangle whose map tiles and elevation data are downloaded for
 * use in the field. The project keeps it fitted to the bounds of its zones (PolygonZone.setBounds);
 * as a Quadrilateral it stays a rectangle while one of its corners is dragged. It is stored with
 * the other mission elements as an OFFLINE_ZONE.
 */
public class FlightPlan extends Quadrilateral {

    /**
     * Typed as a Zone creator like the other zones, so zones can be unparcelled generically.
     */
    public static final Parcelable.Creator<Zone> CREATOR = new Parcelable.Creator<Zone>() {
        @Override
        public FlightPlan createFromParcel(Parcel source) {
            return new FlightPlan(source);
        }

        @Override
        public FlightPlan[] newArray(int size) {
            return new FlightPlan[size];
        }
    };

    /**
     * Creates an empty offline area; its corners are set from the project bounds.
     */
    public FlightPlan() {
    }

    private FlightPlan(Parcel in) {
        super(in);
    }

    private FlightPlan(FlightPlan source) {
        super(source);
    }

    @Override
    public ZoneType getType() {
        return ZoneType.OFFLINE_ZONE;
    }

    @Override
    public Zone copy() {
        return new FlightPlan(this);
    }
}
