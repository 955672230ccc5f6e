/*
 * Stores and reloads a flight's connection paths as content-provider rows, using static methods
 * and the application context for every resolver call. saveArea decides between insert and update
 * from the path id: -1 marks a path with no row yet, and a successful insert writes the new row id
 * back into the path. syncAreas brings the stored rows in line with the flight's in-memory list.
 * It loads the stored paths, deletes those the flight no longer holds, then saves every current
 * one. toContentValues writes the same columns that loadAreas reads back, except the row id, which
 * the provider assigns.
 */
package com.dalvetia.goldilocks.models.database.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.dalvetia.goldilocks.GoldilocksApplication;
import com.dalvetia.goldilocks.models.connection.ConnectionPath;
import com.dalvetia.goldilocks.models.connection.ConnectionRef;
import com.dalvetia.goldilocks.models.database.MissionsProvider;
import com.dalvetia.goldilocks.models.flight.Flight;
import com.dalvetia.goldilocks.models.flight.GeoPosition;

import java.util.ArrayList;
import java.util.List;

public class FlightAreaStore {

    /**
     * Queries the rows for this flight by appending its id to the by-flight URI and builds one
     * ConnectionPath per row. A null cursor or no rows gives an empty list. The origin reference
     * is always built with true and the destination with false.
     */
    public static List<ConnectionPath> loadAreas(Flight f) {
        Context ctx = GoldilocksApplication.getAppContext();
        List<ConnectionPath> result = new ArrayList<>();
        Cursor c = ctx.getContentResolver().query(Uri.withAppendedPath(MissionsProvider.CONNECTIONS_BY_FLIGHT_URI, f.getId()), null, null, null, null);
        while(c != null && c.moveToNext()) {
            long id = c.getInt(c.getColumnIndexOrThrow("id"));
            long originId = c.getInt(c.getColumnIndexOrThrow("origin_id"));
            int originType = c.getInt(c.getColumnIndexOrThrow("origin_type"));
            long destinationId = c.getInt(c.getColumnIndexOrThrow("destination_id"));
            int destinationType = c.getInt(c.getColumnIndexOrThrow("destination_type"));
            double lat1 = c.getDouble(c.getColumnIndexOrThrow("point1_lat"));
            double lng1 = c.getDouble(c.getColumnIndexOrThrow("point1_lon"));
            double lat2 = c.getDouble(c.getColumnIndexOrThrow("point2_lat"));
            double lng2 = c.getDouble(c.getColumnIndexOrThrow("point2_lon"));

            // The flag is true only when the stored value is 1; toContentValues writes it as a
            // boolean.
            boolean useStartAltitude = (c.getInt(c.getColumnIndexOrThrow("is_altitude_from_origin")) == 1);
            GeoPosition p1 = new GeoPosition(lat1, lng1);
            GeoPosition p2 = new GeoPosition(lat2, lng2);
            result.add(new ConnectionPath(id, f, new ConnectionRef(originId, originType, true), new ConnectionRef(destinationId, destinationType,  false), p1, p2, useStartAltitude));
        }
        // The cursor is closed only after every row has been turned into a path.
        if(c != null) c.close();
        return result;
    }

    /**
     * Works from the flight's in-memory list, not from the database, and leaves that list
     * unchanged. Paths that were never saved are skipped by deleteArea.
     */
    public static void deleteAreas(Flight f) {
        List<ConnectionPath> paths = f.getConnections();
        for(ConnectionPath path : paths) {
            deleteArea(path);
        }
    }

    public static void syncAreas(Flight f) {
        List<ConnectionPath> fromDb = loadAreas(f);
        List<ConnectionPath> fromObj = f.getConnections();

        // Remove stored rows that are no longer part of the flight, then save the current ones
        for(ConnectionPath p : fromDb) {
            // Matching relies on ConnectionPath equality, so a stored path equal to one the flight
            // still holds is kept and then updated below.
            if(!fromObj.contains(p)) {
                deleteArea(p);
            }
        }
        for(ConnectionPath path : fromObj) {
            // Paths with id -1 are inserted and receive their new id; the others overwrite their
            // row by id.
            saveArea(path);
        }
    }

    public static void saveArea(ConnectionPath area) {
        // An id of -1 means the row has not been stored yet
        if(area.getPathId() == -1) {
            insertArea(area);
        } else {
            updateArea(area);
        }
    }

    private static void insertArea(ConnectionPath area) {
        Context ctx = GoldilocksApplication.getAppContext();
        ContentValues values = toContentValues(area);
        // The flight_id in the values links the new row to its flight; no id column is sent.
        Uri result = ctx.getContentResolver().insert(MissionsProvider.CONNECTIONS_URI, values);
        if(result != null) {
            // The new id is the last URI segment, so a returned URI ending in /42 gives id 42. A
            // non-numeric segment throws NumberFormatException. If insert returns null, the id
            // stays -1, so the next save tries an insert again.
            int newId = Integer.valueOf(result.getLastPathSegment());
            area.setPathId(newId);
        }
    }

    private static void updateArea(ConnectionPath area) {
        Context ctx = GoldilocksApplication.getAppContext();
        ContentValues values = toContentValues(area);

        // The row id appended to the URI selects the row, so no selection arguments are passed.
        ctx.getContentResolver().update(Uri.withAppendedPath(MissionsProvider.CONNECTIONS_URI, String.valueOf(area.getPathId())), values, null, null);
    }

    public static void deleteArea(ConnectionPath area) {
        // A path with id -1 has no row to delete.
        if(area.getPathId() == -1) return;
        Context ctx = GoldilocksApplication.getAppContext();
        ctx.getContentResolver().delete(Uri.withAppendedPath(MissionsProvider.CONNECTIONS_URI, String.valueOf(area.getPathId())), null, null);
    }

    private static ContentValues toContentValues(ConnectionPath area) {
        ContentValues values = new ContentValues();
        values.put("flight_id", area.getFlight().getId());
		values.put("origin_id", area.getStartComponent().getAnchorId());
        values.put("origin_type", area.getStartComponent().getKind());
		values.put("destination_id", area.getEndComponent().getAnchorId());
        values.put("destination_type", area.getEndComponent().getKind());
        values.put("point1_lat", area.getFirstPoint().getLatitude());
        values.put("point1_lon", area.getFirstPoint().getLongitude());
        values.put("point2_lat", area.getLastPoint().getLatitude());
        values.put("point2_lon", area.getLastPoint().getLongitude());
		values.put("is_altitude_from_origin", area.isUseStartAltitude());
        return values;
    }
}
