/*
 * Reads and writes one geofence and its ordered vertex list through the app's content provider,
 * using the application context from GoldilocksApplication. loadGeofence queries the geofence row
 * and then its vertices sorted by order_position. saveGeofence routes to insertGeofence or
 * updateGeofence depending on whether the zone still carries the default id. Both write paths
 * store the row first and then replace all vertices in one batch from buildVertexOperations, which
 * reads the zone's id, so that id must be final before the batch is built.
 */
package com.dalvetia.goldilocks.models.database.dao;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.net.Uri;
import android.os.RemoteException;

import com.dalvetia.goldilocks.GoldilocksApplication;
import com.dalvetia.goldilocks.logging.LogManager;
import com.dalvetia.goldilocks.models.database.MissionsProvider;
import com.dalvetia.goldilocks.models.flight.Flight;
import com.dalvetia.goldilocks.models.flight.GeoPoint;
import com.dalvetia.goldilocks.models.flight.GeoPosition;
import com.dalvetia.goldilocks.models.zone.GeofenceZone;

import java.util.ArrayList;

public class GeofenceDao {

    //queries
    public static GeofenceZone loadGeofence(int geofenceId){
        // Stays null when the provider gives no cursor or no row, so an unknown id returns null
        // and the vertex query is skipped.
        GeofenceZone geofenceZone = null;
        Context context = GoldilocksApplication.getAppContext();

        Cursor cursor = context.getContentResolver().query(Uri.withAppendedPath(MissionsProvider.GEOFENCE_URI, String.valueOf(geofenceId)), null, null, null, null);
        if(cursor != null && cursor.moveToFirst()){
            // Flags are stored as integers and only the value 1 reads as true.
            boolean isCircle = cursor.getInt(cursor.getColumnIndexOrThrow("is_circle")) == 1;
            boolean isAreaEnabled = cursor.getInt(cursor.getColumnIndexOrThrow("is_area_enabled")) == 1;
            boolean isHeightEnabled = cursor.getInt(cursor.getColumnIndexOrThrow("is_height_enabled")) == 1;
            double centerLat = cursor.getDouble(cursor.getColumnIndexOrThrow("center_lat"));
            double centerLon = cursor.getDouble(cursor.getColumnIndexOrThrow("center_lon"));
            double radius = cursor.getDouble(cursor.getColumnIndexOrThrow("radius"));
            double height = cursor.getDouble(cursor.getColumnIndexOrThrow("height"));
            geofenceZone = new GeofenceZone(geofenceId, isAreaEnabled, isHeightEnabled, isCircle, centerLat, centerLon, radius, height);
        }
        if(cursor != null){
            cursor.close();
        }

        if(geofenceZone != null) {
            // Sorting by order_position, which buildVertexOperations writes as 0, 1, 2, ...,
            // rebuilds the polygon in the order it was saved.
            Cursor vertexCursor = context.getContentResolver().query(Uri.withAppendedPath(MissionsProvider.GEOFENCE_VERTICES_URI, String.valueOf(geofenceId)), null, null, null, "order_position");
            if (vertexCursor != null) {
                geofenceZone.clearPoints();
                while (vertexCursor.moveToNext()) {
                    double lat = vertexCursor.getDouble(vertexCursor.getColumnIndex("lat"));
                    double lon = vertexCursor.getDouble(vertexCursor.getColumnIndex("lon"));
                    geofenceZone.addPoint(new GeoPosition(lat, lon));
                }
                vertexCursor.close();
            }
        }

        return geofenceZone;
    }

    //insert/update
    public static void saveGeofence(GeofenceZone geofenceZone, Flight flight){
        // A zone still holding GeofenceZone.defaultId has never been stored, so it is inserted and
        // linked to the flight; any other id updates the existing row and leaves the flight
        // untouched.
        if(geofenceZone.getId() == GeofenceZone.defaultId){
            insertGeofence(geofenceZone, flight);
        }
        else{
            updateGeofence(geofenceZone);
        }
    }

    public static void insertGeofence(GeofenceZone geofenceZone, Flight flight){
        Context context = GoldilocksApplication.getAppContext();

        ContentValues values = geofenceToValuesWithFlight(geofenceZone, flight);
        Uri newUri = context.getContentResolver().insert(MissionsProvider.GEOFENCE_URI, values);

        if (newUri != null) {
            // The new row's URI ends with its id; for example, a URI ending in 12 gives id 12. The
            // id is set on the zone before the vertex batch is built, because every vertex
            // operation uses geofenceZone.getId().
            long newGeofenceId = Integer.valueOf(newUri.getLastPathSegment());
            geofenceZone.setId(newGeofenceId);

            // If the insert returned null, neither the flight nor the vertices are written.
            FlightDao flightDao = new FlightDao(context);
            flightDao.updateFlight(flight);

            ArrayList<ContentProviderOperation> ops = buildVertexOperations(geofenceZone);
            try {
                // Failures are only logged, and the geofence row inserted above stays even when no
                // vertices were written.
                context.getContentResolver().applyBatch("com.delair.delairflightdeck.MissionProvider", ops);
            } catch (RemoteException | OperationApplicationException e) {
                LogManager.getInstance().logException("GeofenceDao", e, "Insert geofence vertices failed: ");
            }
        }
    }

    public static void updateGeofence(GeofenceZone geofenceZone){
        Context context = GoldilocksApplication.getAppContext();

        ContentValues values = geofenceToValues(geofenceZone);
        // id_flight is not among these values, so the flight link set at insert is kept.
        context.getContentResolver().update(Uri.withAppendedPath(MissionsProvider.GEOFENCE_URI, String.valueOf(geofenceZone.getId())), values, null, null);

        ArrayList<ContentProviderOperation> ops = buildVertexOperations(geofenceZone);
        try {
            context.getContentResolver().applyBatch("com.delair.delairflightdeck.MissionProvider", ops);
        } catch (RemoteException | OperationApplicationException e) {
            LogManager.getInstance().logException("GeofenceDao", e, "Update geofence vertices failed: ");
        }
    }

    /**
     * Shared by insert and update so both write the same columns; the booleans put here are read
     * back with getInt and compared to 1.
     */
    private static ContentValues geofenceToValues(GeofenceZone geofenceZone){
        ContentValues values = new ContentValues();

        values.put("is_area_enabled", geofenceZone.isAreaEnabled());
        values.put("is_height_enabled", geofenceZone.isHeightEnabled());
        values.put("is_circle", geofenceZone.isCircleMode());
        values.put("center_lat", geofenceZone.getCenter().getLatitude());
        values.put("center_lon", geofenceZone.getCenter().getLongitude());
        values.put("radius", geofenceZone.getRadius());
        values.put("height", geofenceZone.getHeight());

        return values;
    }

    private static ContentValues geofenceToValuesWithFlight(GeofenceZone geofenceZone, Flight flight){
        ContentValues values = geofenceToValues(geofenceZone);
        values.put("id_flight", flight.getId());
        return values;
    }

    private static ArrayList<ContentProviderOperation> buildVertexOperations(GeofenceZone geofenceZone){
        ArrayList<ContentProviderOperation> operations = new ArrayList<>();

        // The batch deletes every stored vertex of this geofence before inserting the current
        // points, so saving replaces the list instead of merging it. Three points give one delete
        // and three inserts with order_position 0, 1 and 2; no points gives only the delete.
        operations.add(ContentProviderOperation.newDelete(Uri.withAppendedPath(MissionsProvider.GEOFENCE_VERTICES_URI, String.valueOf(geofenceZone.getId()))).build());

        int index = 0;
        for(GeoPoint p: geofenceZone.getPoints()){
            operations.add(ContentProviderOperation.newInsert(MissionsProvider.GEOFENCE_VERTICES_URI)
                    .withValue("id_geofence", String.valueOf(geofenceZone.getId()))
                    .withValue("lat", p.getLat())
                    .withValue("lon", p.getLng())
                    .withValue("order_position", index)
                    .build());

            index++;
        }

        return operations;
    }
}
