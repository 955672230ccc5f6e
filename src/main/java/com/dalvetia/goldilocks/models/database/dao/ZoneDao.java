/*
 * Stores a mission's landing strips in the content provider's landing table and reads them back.
 * insertZone links a strip to its mission and writes the assigned id into the LandingStrip, which
 * updateZone and deleteZone then use to address the row. listZones is what MissionDao.findMission
 * calls to fill a mission's measurements. putZoneValues and zoneFromCursor are the two halves of
 * one column mapping and must change together.
 */
package com.dalvetia.goldilocks.models.database.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.dalvetia.goldilocks.models.database.MissionsProvider;
import com.dalvetia.goldilocks.models.flight.GeoPosition;
import com.dalvetia.goldilocks.models.flight.Project;
import com.dalvetia.goldilocks.models.zone.LandingStrip;
import com.dalvetia.goldilocks.models.zone.Zone;

import java.util.ArrayList;
import java.util.List;

public class ZoneDao {

    private Context context;

    public ZoneDao(final Context context) {
        this.context = context;
    }

    /**
     * Inserts a zone in the mission's database
     *
     * @return the zone's id in the database, -1 if it has failed
     */
    public long insertZone(final Project mission, final LandingStrip zone) {
        final ContentValues values = new ContentValues();
        values.put("id_mission", mission.getId());
        putZoneValues(values, zone);

        // Stays -1 when the provider returns no URI; otherwise it is the last path segment of the
        // new row's URI and is also set on the zone.
        long zoneId = -1;
        final Uri result = context.getContentResolver().insert(MissionsProvider.LANDING_URI, values);
        if (result != null) {
            zoneId = Long.valueOf(result.getLastPathSegment());
            zone.setId(zoneId);
        }
        return zoneId;

    }

    /**
     * Updates a zone in the mission's database, a zone must be created with insertZone first.
     */
    public void updateZone(final LandingStrip zone) {
        final ContentValues values = new ContentValues();
        // id_mission is not included, so an update never moves a strip to another mission.
        putZoneValues(values, zone);

        context.getContentResolver().update(Uri.withAppendedPath(MissionsProvider.LANDING_URI, zone.getId() + ""), values, null, null);
    }

    /**
     * Deletes a zone in the mission database, a zone must be created with insertZone first.
     *
     * @return the number of deleted rows, -1 if the zone has no id
     */
    public long deleteZone(LandingStrip zone) {
        long deletionResult = -1;
        if (zone.getId() != Zone.defaultId) {
            // Returns the number of rows the provider deleted, or -1 when the strip was never
            // inserted.
            deletionResult = context.getContentResolver().delete(Uri.withAppendedPath(MissionsProvider.LANDING_URI, zone.getId() + ""), null, null);
        }
        return deletionResult;
    }

    List<LandingStrip> listZones(final String missionId) {
        final List<LandingStrip> zones = new ArrayList<>();
        // Each row becomes one LandingStrip through zoneFromCursor, in the order the provider
        // returns them.
        final Cursor cursor = context.getContentResolver().query(Uri.withAppendedPath(MissionsProvider.LANDING_BY_MISSION_URI, missionId + ""), null, null, null, null);
        if (cursor != null && cursor.moveToFirst()) {
            while (!cursor.isAfterLast()) {
                final LandingStrip zone = zoneFromCursor(cursor);
                zones.add(zone);
                cursor.moveToNext();
            }
        }
        if (cursor != null) {
            cursor.close();
        }
        return zones;
    }

    private static LandingStrip zoneFromCursor(Cursor cursor) {
        // The strip is built from its centre and the other columns are applied afterwards; the
        // offset column feeds the glide slope, and wind_link the fixed-heading flag, where only 1
        // is true.
        final LandingStrip zone = LandingStrip.fromCenter(new GeoPosition(
                cursor.getDouble(cursor.getColumnIndexOrThrow("lat")),
                cursor.getDouble(cursor.getColumnIndexOrThrow("lon"))));
        zone.setId(cursor.getLong(cursor.getColumnIndexOrThrow("id")));
        zone.setName(cursor.getString(cursor.getColumnIndexOrThrow("name")));
        zone.setHeading(cursor.getFloat(cursor.getColumnIndexOrThrow("heading")));
        zone.setGlideSlope(cursor.getDouble(cursor.getColumnIndexOrThrow("offset")));
        // entry_circle holds the enum's integer value, written by putZoneValues and mapped back
        // with EntryCircle.fromValue.
        zone.setEntryCircle(LandingStrip.EntryCircle.fromValue(cursor.getInt(cursor.getColumnIndexOrThrow("entry_circle"))));
        zone.setFixedHeading(cursor.getInt(cursor.getColumnIndexOrThrow("wind_link")) == 1);
        zone.setLocked(cursor.getInt(cursor.getColumnIndexOrThrow("is_frozen")) == 1);
        return zone;
    }

    private void putZoneValues(ContentValues values, LandingStrip zone) {
        values.put("name", zone.getName());
        values.put("lat", zone.getCenter().getLatitude());
        values.put("lon", zone.getCenter().getLongitude());
        values.put("heading", zone.getHeading());
        values.put("offset", zone.getGlideSlope());
        values.put("entry_circle", zone.getEntryCircle().value);
        values.put("wind_link", zone.isFixedHeading());
        // is_frozen is written explicitly as 1 or 0 while wind_link is put as a Boolean; both are
        // read back with getInt and compared to 1.
        values.put("is_frozen", zone.isLocked() ? 1 : 0);
    }

}
