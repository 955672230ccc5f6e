/*
 * Polygon zone that reports its type as COVER_ZONE and adds an enabled flag, false by default, on
 * top of PolygonZone. Copies and parcel round trips both go through PolygonZone constructors, so a
 * copied or unparceled instance starts with enabled false whatever the source held.
 */
package com.dalvetia.goldilocks.models.zone;

import android.os.Parcel;
import android.os.Parcelable;

import com.dalvetia.libkml.elements.KmlPolygon;

/**
 * Polygon zone reported as COVER_ZONE; geometry and parcel layout come entirely from PolygonZone.
 */
public class CoverZone extends PolygonZone {

    /**
     * Declared as a Zone creator, while the overrides return CoverZone through covariant return
     * types.
     */
    public static final Parcelable.Creator<Zone> CREATOR = new Parcelable.Creator<Zone>() {
        @Override
        public CoverZone createFromParcel(Parcel source) {
            return new CoverZone(source);
        }

        @Override
        public CoverZone[] newArray(int size) {
            return new CoverZone[size];
        }
    };

    private boolean enabled = false;

    public CoverZone() {
    }

    private CoverZone(Parcel in) {
        super(in);
    }

    private CoverZone(CoverZone p) {
        super(p);
    }

    public CoverZone(PolygonZone polygon) {
        super(polygon);
    }

    public CoverZone(KmlPolygon kmlPolygon) {
        super(kmlPolygon);
    }

    @Override
    public ZoneType getType() {
        return ZoneType.COVER_ZONE;
    }

    @Override
    public Zone copy() {
        // Goes through the private copy constructor, so only PolygonZone state carries over to the
        // new instance.
        return new CoverZone(this);
    }

    /**
     * Reflects setEnabled calls on this instance only.
     */
    public boolean getEnabled() {
        return this.enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes only the PolygonZone state, so the parcel constructor reads back just that.
        super.writeToParcel(dest, flags);
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
