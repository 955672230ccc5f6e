package com.dalvetia.goldilocks.models.zone;

import android.os.Parcel;
import android.os.Parcelable;

import com.dalvetia.goldilocks.models.flight.GeoPoint;

import java.util.List;

/**
 * Polygon zone reported as DEM_ZONE, built from a point list; all geometry and parceling is
 * PolygonZone's.
 */
public class DemZone extends PolygonZone {

    /**
     * Creator of Zone, so callers unparcelling generic zones can use it; the returned objects are
     * DemZone.
     */
    public static final Parcelable.Creator<Zone> CREATOR = new Parcelable.Creator<Zone>() {
        @Override
        public DemZone createFromParcel(Parcel source) {
            return new DemZone(source);
        }

        @Override
        public DemZone[] newArray(int size) {
            return new DemZone[size];
        }
    };

    public DemZone(List<GeoPoint> list) {
        super(list);
    }

    private DemZone(DemZone p) {
        super(p);
    }

    @Override
    public ZoneType getType() {
        return ZoneType.DEM_ZONE;
    }

    @Override
    public Zone copy() {
        return new DemZone(this);
    }

    private DemZone(Parcel in) {
        super(in);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Parcel layout is exactly PolygonZone's; nothing else is written.
        super.writeToParcel(dest, flags);
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
