/*
 * Lists the zone kinds, each with a fixed string id and a display string resource, and maps a
 * string id back to its kind.
 */
package com.dalvetia.goldilocks.models.zone;

import com.delair.delairflightdeck.R;

public enum ZoneType {
    UNKNOWN("Unknown", R.string.unknown),
    COVER_ZONE("Cover", R.string.area),
    ROUTE("Route", R.string.route),
    GEOFENCE_ZONE("Geofence", R.string.geofence_zone),
    NO_FLY_ZONE("NoFly", R.string.no_fly_zone),
    LANDING_STRIP("LandingStrip", R.string.landing_strip),
    TAKEOFF("TakeOff", R.string.takeoff),
    OFFLINE_ZONE("OfflineZone", R.string.offline_zone),
    DEM_ZONE("DemZone", R.string.dem_zone);

    private String mId;
    private int mNameResId;

    ZoneType(String id, int nameResId) {
        this.mId = id;
        this.mNameResId = nameResId;
    }

    public String getId() {
        return mId;
    }

    /**
     * Resource id of the localized display name.
     */
    public int getDisplayStringResId() {
        return mNameResId;
    }

    /**
     * Compares ids with equals, so matching is case-sensitive; a null or unknown id gives UNKNOWN.
     */
    public static ZoneType fromStringId(String id) {
        for (ZoneType type : ZoneType.values()) {
            if (type.getId().equals(id)) {
                return type;
            }
        }

        return UNKNOWN;
    }
}
