package com.dalvetia.goldilocks.models.database.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.dalvetia.goldilocks.models.database.MissionsProvider;
import com.dalvetia.goldilocks.models.flight.GeoPosition;
import com.dalvetia.goldilocks.models.flight.Project;
import com.dalvetia.goldilocks.models.zone.Takeoff;
import com.dalvetia.goldilocks.models.zone.Zone;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the given Context and uses its content resolver for every call.
 */
public class PositionStore {
    private Context context;

    public PositionStore(Context context) {
        this.context = context;
    }

    /**
     * This method will save a new take off in DB
     *
     * @param mission The mission to link the take off to
     * @param takeoff The take off to save in DB
     * @return The long id of the new record in DB, -1 if not saved correctly
     */
    public long insertPosition(Project mission, Takeoff takeoff) {
        ContentValues values = new ContentValues();

        // mission
        values.put("id_mission", mission.getId());

        fillValues(values, takeoff);

        // Only id_mission and the columns from fillValues are set.
        Uri result = context.getContentResolver().insert(MissionsProvider.TAKEOFF_URI, values);

        // Stays -1, with the takeoff id left unchanged, when the provider returns no uri.
        long id = -1;
        if (result != null) {
            // get record id from the result uri
            String uriResult = result.getLastPathSegment();
            // Long.valueOf throws NumberFormatException if the last path segment is not a number.
            // On success the id is also written back into the takeoff.
            id = Long.valueOf(uriResult);
            takeoff.setId(id);
        }

        return id;
    }

    /**
     * This will update a take off that is already in DB
     *
     * @param takeoff The take off to update in DB
     */
    public void updatePosition(Takeoff takeoff) {
        ContentValues values = new ContentValues();

        fillValues(values, takeoff);

        // The row is picked only by the id in the uri, so a takeoff never inserted still targets
        // its default id.
        Uri uri = Uri.withAppendedPath(MissionsProvider.TAKEOFF_URI, takeoff.getId() + "");
        context.getContentResolver().update(uri, values, null, null);
    }

    /**
     * This method will delete the given take off from DB
     *
     * @param takeoff The take off to delete
     * @return The number of deleted rows, -1 if the take off still has the default id
     */
    public long deletePosition(Takeoff takeoff) {
        long nbrDeleted = -1;
        // A takeoff still at Zone.defaultId was never saved, so no delete is sent and -1 is
        // returned.
        if (takeoff.getId() != Zone.defaultId) {
            Uri uri = Uri.withAppendedPath(MissionsProvider.TAKEOFF_URI, takeoff.getId() + "");
            nbrDeleted = context.getContentResolver().delete(uri, null, null);
        }
        return nbrDeleted;
    }

    /**
     * This method will query a take off list that is related to the given mission
     *
     * @param missionId The id of the mission that have take off we want to list
     * @return The list of take off related to the given missionId
     */
    public List<Takeoff> queryPositions(String missionId) {
        List<Takeoff> res = new ArrayList<>();
        // query take offs of the mission
        Uri uri = Uri.withAppendedPath(MissionsProvider.TAKEOFF_BY_MISSION_URI, missionId + "");
        Cursor c = context.getContentResolver().query(uri, null, null, null, null);
        if (c != null) {
            if (c.moveToFirst()) {
                while (!c.isAfterLast()) {
                    res.add(readPosition(c));
                    c.moveToNext();
                }
            }
            c.close();
        }

        return res;
    }

    /**
     * This method is used to read a take off from the current row of the cursor
     *
     * @param cursor The cursor to access the DB
     * @return The take off built
     */
    private static Takeoff readPosition(Cursor cursor) {
        double lat = cursor.getDouble(cursor.getColumnIndexOrThrow("lat"));
        double lng = cursor.getDouble(cursor.getColumnIndexOrThrow("lon"));

        Takeoff takeoff = new Takeoff(new GeoPosition(lat, lng));
        takeoff.setId(cursor.getLong(cursor.getColumnIndexOrThrow("id")));
        // Radius is kept in the heading column and enabled in wind_link; this mapping must match
        // fillValues. getColumnIndexOrThrow throws IllegalArgumentException if a column is
        // missing.
        takeoff.setHeading(cursor.getFloat(cursor.getColumnIndexOrThrow("heading")));
        takeoff.setEnabled(cursor.getInt(cursor.getColumnIndexOrThrow("wind_link")) == 1);
        takeoff.setLocked(cursor.getInt(cursor.getColumnIndexOrThrow("is_frozen")) == 1);
        return takeoff;
    }

    /**
     * This method is used to build a "ContentValue" instance with the given take off
     *
     * @param values  The "ContentValues" that will store take off information to give to DB
     * @param takeoff The take off that we want encode in "ContentValues"
     */
    private void fillValues(ContentValues values, Takeoff takeoff) {
        // fill standard values
        values.put("lat", takeoff.getCenter().getLatitude());
        values.put("lon", takeoff.getCenter().getLongitude());
        values.put("heading", takeoff.getHeading());
        // ContentValues stores the boolean as 1 or 0, which readPosition compares with 1.
        values.put("wind_link", takeoff.isEnabled());
        values.put("is_frozen", takeoff.isLocked() ? 1 : 0);
    }
}
