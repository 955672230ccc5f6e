/*
 * Saves and reloads the polygons recorded as flown for a flight, each stored as one element row
 * plus ordered vertex rows. insertFlownElement writes the element and all of its vertices in a
 * single applyBatch, and each vertex points to the element through a back reference.
 * loadFlownElements rebuilds the polygons from a joined cursor sorted by element and then by
 * vertex order, starting a new polygon whenever the element id changes.
 */
package com.dalvetia.goldilocks.models.database.dao;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.net.Uri;
import android.os.RemoteException;

import com.dalvetia.goldilocks.models.database.MissionsProvider;
import com.dalvetia.goldilocks.models.zone.CoverZone;
import com.dalvetia.goldilocks.models.flight.GeoPosition;
import com.dalvetia.goldilocks.models.flight.GeoPoint;
import com.dalvetia.goldilocks.models.zone.PolygonZone;

import java.util.ArrayList;
import java.util.List;

public class FlownElementDao {

    private final Context context;

    public FlownElementDao(Context applicationContext) {
        // Keeps the application context, not the context that was passed in.
        this.context = applicationContext.getApplicationContext();
    }

    public long insertFlownElement(String flightId, PolygonZone polygon) {
        // An empty polygon is not written, and -1 is returned as for a failed batch.
        if (polygon.pointCount() <= 0) {
            return -1;
        }
        ArrayList<ContentProviderOperation> operations = new ArrayList<>();

        // This must be operation 0, because each vertex insert back-references index 0 to get the
        // new element's id.
        operations.add(ContentProviderOperation.newInsert(MissionsProvider.FLOWN_MISSION_ELEMENTS_URI)
                .withValue("id_flight", flightId)
                .withValue("id_type", polygon.getType().getId())
                .withValue("name", polygon.getName())
                .build());

        GeoPoint[] points = polygon.toArray();
        int index = 0;
        // order_position records the array order, so points [a,b,c] are stored as 0,1,2 and come
        // back in that order.
        for (GeoPoint point : points) {
            operations.add(ContentProviderOperation.newInsert(MissionsProvider.FLOWN_MISSION_ELEMENT_VERTICES_URI)
                    .withValueBackReference("id_flown_mission_element", 0)
                    .withValue("lat", point.getLat())
                    .withValue("lon", point.getLng())
                    .withValue("order_position", index)
                    .build());
            index++;
        }

        // The authority string passed to applyBatch must match the provider's. On success, the
        // element's row id is parsed from the last path segment of the first result's URI.
        try {
            ContentProviderResult[] results = this.context.getContentResolver()
                    .applyBatch("com.delair.delairflightdeck.MissionProvider", operations);
            return Long.valueOf(results[0].uri.getLastPathSegment());
        } catch (OperationApplicationException | RemoteException e) {
            e.printStackTrace();
        }
        return -1;
    }

    /**
     * Sorting by element and then by order_position keeps each polygon's vertices contiguous and
     * in order, which the grouping loop needs.
     */
    public List<PolygonZone> loadFlownElements(String flightId) {

        List<PolygonZone> polygons = new ArrayList<>();
        Cursor cursor = this.context.getContentResolver().query(
                Uri.withAppendedPath(MissionsProvider.FLOWN_MISSION_ELEMENTS_BY_FLIGHT_URI, flightId),
                new String[]{
                        "flown_missions_elements.id AS id_element",
                        "flown_missions_elements.id_flight",
                        "flown_missions_elements.id_type",
                        "flown_missions_elements.name",

                        "flown_missions_elements_vertices.id AS id_vertices",
                        "flown_missions_elements_vertices.id_flown_mission_element",
                        "flown_missions_elements_vertices.lon",
                        "flown_missions_elements_vertices.lat",
                        "flown_missions_elements_vertices.order_position"
                },
                null, null,
                "id_flown_mission_element,order_position");
        // -9999 marks that no element has been seen yet, so the first row always starts a polygon
        // unless an element id is -9999.
        long lastId = -9999;
        PolygonZone current = null;
        long id_element;
        if (cursor != null) {
            while (cursor.moveToNext()) {
                id_element = cursor.getLong(cursor.getColumnIndex("id_element"));
                // A new polygon starts only when the id differs from the previous row's, so this
                // relies on the sort keeping each element's rows together.
                if (lastId != id_element) {
                    lastId = cursor.getLong(cursor.getColumnIndex("id_element"));
                    // The id_type column decides which PolygonZone subclass is created.
                    current = MissionElementDao.createElementForType(cursor.getString(cursor.getColumnIndex("id_type")));
                    if (current instanceof CoverZone) { // flown cover zones are always loaded enabled and locked
                        ((CoverZone) current).setEnabled(true);
                        current.setLocked(true);
                    }
                    current.setId(lastId);
                    current.setName(cursor.getString(cursor.getColumnIndex("name")));
                    polygons.add(current);
                }
                double lat = cursor.getDouble(cursor.getColumnIndex("lat"));
                double lon = cursor.getDouble(cursor.getColumnIndex("lon"));
                // Each row adds its vertex to the polygon currently being built.
                if (current != null) {
                    current.addPoint(new GeoPosition(lat, lon));
                }
            }
            cursor.close();
        }
        return polygons;
    }
}
