/*
 * Persists a flight's path segments across three provider tables: one component row, one settings
 * row and one row per waypoint vertex. It also rebuilds the segments from a joined query. Inserts
 * and updates are each sent as a single applyBatch call. The settings and vertex rows reference
 * their component row, on insert through a back reference to the first operation and on update
 * through the segment id. loadComponents reads the joined rows sorted by component order, then
 * vertex order. It starts a new ConnectionSegment whenever the component id changes and appends
 * each vertex to that segment's planner.
 */
package com.dalvetia.goldilocks.models.database.dao;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.net.Uri;
import android.os.RemoteException;

import com.dalvetia.goldilocks.models.connection.ConnectionSegment;
import com.dalvetia.goldilocks.models.connection.FlightPathPlanner;
import com.dalvetia.goldilocks.models.connection.WaypointList.FlightPointType;
import com.dalvetia.goldilocks.models.database.MissionsProvider;
import com.dalvetia.goldilocks.models.flight.Flight;
import com.dalvetia.goldilocks.models.flight.GeoPoint;
import com.dalvetia.goldilocks.models.zone.PolygonZone;
import com.dalvetia.goldilocks.models.zone.Zone;

import java.util.ArrayList;
import java.util.List;

public class FlightComponentStore {

    /**
     * Supplies the content resolver for every query, batch and delete in this class.
     */
    private Context context;

    public FlightComponentStore(Context context){
        this.context = context;
    }

    /**
     * Returns the new component row id, or -1 when the batch cannot be applied. id_order_component
     * is written to order_position, which sets the component's place when loading.
     */
    public long insertComponent(String flightId, ConnectionSegment component, int id_order_component){

        // Operation 0 must stay the component insert, because both the back references and the
        // returned id read index 0. For example, a planner with 3 waypoints gives 5 operations:
        // component, settings and three vertices.
        ArrayList<ContentProviderOperation> ops = new ArrayList<>();

        ops.add(ContentProviderOperation.newInsert(MissionsProvider.FLIGHT_COMPONENTS_URI)
                .withValue("id_flight", flightId)
                .withValue("id_area", component.getAltitudeRule().getId())
                .withValue("order_position", id_order_component)
                .build());

        FlightPathPlanner componentPlanner = component.getData();
        // Settings and vertices refer back to the id produced by the first insert
        ops.add(ContentProviderOperation.newInsert(MissionsProvider.FLIGHT_COMPONENT_SETTINGS_URI)
                .withValueBackReference("id_flight_component", 0)
                .withValue("heading", component.getHeading())
                .withValue("wind_link", component.isFixed())
                .build());

        // The loop index becomes the vertex order_position, so loading returns the vertices in
        // planner order.
        for(int i = 0; i < componentPlanner.getCount(); i++) {
            GeoPoint gp = componentPlanner.getWaypoint(i);
            ops.add(ContentProviderOperation.newInsert(MissionsProvider.FLIGHT_COMPONENT_VERTICES_URI)
                    .withValueBackReference("id_flight_component", 0)
                    .withValue("lon", gp.getLng())
                    .withValue("lat", gp.getLat())
                    .withValue("height_asfc", gp.getAlt())
                    .withValue("order_position", i)
                    .withValue("flight_point_type", gp.getMode().value)
                    .build());
        }

        try {
            ContentProviderResult[] results = this.context.getContentResolver().applyBatch("com.delair.delairflightdeck.MissionProvider", ops);
            // The result array follows the operation order, so results[0] holds the new component
            // row's URI. A non-numeric last segment throws NumberFormatException, which is not
            // caught here.
            return Long.valueOf(results[0].uri.getLastPathSegment());

        } catch (OperationApplicationException | RemoteException e) {
            // Failures are only logged; the caller learns of them only through the -1 returned
            // below.
            e.printStackTrace();
        }

        return -1;
    }

    /**
     * Rewrites the stored component whose segment id is already known. It updates the component
     * row, then replaces its settings and vertices instead of editing them, so the vertex count
     * can differ from the stored one.
     */
    public void updateComponent(String flightId, ConnectionSegment component, int id_order_component){

        ArrayList<ContentProviderOperation> ops = new ArrayList<>();
        ops.add(ContentProviderOperation.newUpdate(Uri.withAppendedPath(MissionsProvider.FLIGHT_COMPONENTS_URI, (component.getSegmentId() + "")))
                .withValue("id_flight", flightId)
                .withValue("id_area", component.getAltitudeRule().getId())
                .withValue("order_position", id_order_component)
                .build());

        // Both deletes come before the new inserts in the batch; in the reverse order, deleting by
        // component would also remove the rows just inserted.
        ops.add(ContentProviderOperation.newDelete(Uri.withAppendedPath(MissionsProvider.FLIGHT_COMPONENT_SETTINGS_BY_COMPONENT_URI, (component.getSegmentId() + "")))
                .build());

        ops.add(ContentProviderOperation.newDelete(Uri.withAppendedPath(MissionsProvider.FLIGHT_COMPONENT_VERTICES_BY_COMPONENT_URI, (component.getSegmentId() + "")))
                .build());

        FlightPathPlanner componentPlanner = component.getData();
        // The component row already exists, so its segment id is written directly instead of a
        // back reference.
        ops.add(ContentProviderOperation.newInsert(MissionsProvider.FLIGHT_COMPONENT_SETTINGS_URI)
                .withValue("id_flight_component", component.getSegmentId())
                .withValue("heading", component.getHeading())
                .withValue("wind_link", component.isFixed())
                .build());

        for(int i = 0; i < componentPlanner.getCount(); i++) {
            GeoPoint gp = componentPlanner.getWaypoint(i);
            ops.add(ContentProviderOperation.newInsert(MissionsProvider.FLIGHT_COMPONENT_VERTICES_URI)
                    .withValue("id_flight_component", component.getSegmentId() )
                    .withValue("lon", gp.getLng())
                    .withValue("lat", gp.getLat())
                    .withValue("height_asfc", gp.getAlt())
                    .withValue("order_position", i)
                    .withValue("flight_point_type", gp.getMode().value)
                    .build());
        }

        try {
            // The batch results are ignored, and a failure is only logged, so the caller gets no
            // signal of it.
            this.context.getContentResolver().applyBatch("com.delair.delairflightdeck.MissionProvider", ops);

        } catch (OperationApplicationException | RemoteException e) {
            e.printStackTrace();
        }

    }


    /**
     * Rebuilds the flight's segments from one joined query; areas supplies the zones that id_area
     * is matched against. Returns an empty list when the query gives no rows.
     */
    List<ConnectionSegment> loadComponents(List<Zone> areas, Flight flight) {
        List<ConnectionSegment> components = new ArrayList<>();
        Cursor cursor = this.context.getContentResolver().query(
                Uri.withAppendedPath(MissionsProvider.FLIGHT_COMPONENTS_BY_FLIGHT_URI, flight.getId() + "")
                ,new String[]{
                        "flights_components.id AS id_flight_comp",
                        "flights_components.id_area",
                        "flights_components.order_position",
                        "flights_components_settings.id AS id_settings",
                        "flights_components_settings.heading",
                        "flights_components_settings.wind_link",
                        "flights_components_vertices.id AS id_vertices",
                        "flights_components_vertices.lon",
                        "flights_components_vertices.lat",
                        "flights_components_vertices.height_asfc AS height_agl_vertices",
                        "flights_components_vertices.speed",
                        "flights_components_vertices.order_position" ,
                        "flights_components_vertices.flight_point_type"
                },
                null,/*selection*/
                null,
                "flights_components.order_position,flights_components_vertices.order_position");

        // Holds the planner of the component being filled, so vertex rows that follow its first
        // row are appended to it.
        FlightPathPlanner updatePlanner = null;
        if (cursor != null && cursor.moveToFirst()) {
            // Starts at a value that differs from a real component id, so the first row always
            // opens a new component.
            int idComp = -9999;
            // Rows are ordered by component; a new component starts whenever its id changes
            while (!cursor.isAfterLast()) {

                // Because rows are sorted by component order_position, ids 7, 7, 9 give two
                // components: 7 with two vertices and 9 with one.
                if (idComp != cursor.getLong(cursor.getColumnIndex("id_flight_comp"))) {
                    idComp = cursor.getInt(cursor.getColumnIndex("id_flight_comp"));
                    ConnectionSegment component = new ConnectionSegment(flight.getDroneModel(), flight);
                    component.setSegmentId(idComp);
                    component.setHeading(cursor.getFloat(cursor.getColumnIndex("heading")));
                    component.setFixed((cursor.getInt(cursor.getColumnIndexOrThrow("wind_link")) == 1));
                    updatePlanner = component.getData();
                    // If no zone matches id_area, the component keeps no altitude config. A
                    // matching zone is cast to PolygonZone and throws ClassCastException if it is
                    // another Zone type.
                    long areaId = cursor.getLong(cursor.getColumnIndex("id_area"));
                    for (Zone p : areas) {
                        if (p.getId() == areaId) {
                            component.setAltitudeConfig(((PolygonZone) p));
                            break;
                        }
                    }
                    components.add(component);
                }

                // getColumnIndex returns -1 only when the column is missing from the cursor, so
                // this tests the projection, not the row's values.
                if (cursor.getColumnIndex("id_vertices") != -1) {
                    double lat = cursor.getDouble(cursor.getColumnIndex("lat"));
                    double lng = cursor.getDouble(cursor.getColumnIndex("lon"));
                    double agl = cursor.getDouble(cursor.getColumnIndex("height_agl_vertices"));
                    // Restores the mode from the integer that the insert and update write from
                    // getMode().value.
                    FlightPointType type = FlightPointType.fromInt(cursor.getInt(cursor.getColumnIndex("flight_point_type")));
                    if (updatePlanner != null) {
                        updatePlanner.addWaypoint(new GeoPoint(lat, lng, agl, type), flight);
                    }
                }
                cursor.moveToNext();
            }
            cursor.close();
        }
        if(cursor != null) cursor.close();
        return components;
    }

    /**
     * Deletes only the component row addressed by segment id and returns the row count that the
     * provider reports.
     */
    public long deleteComponent(ConnectionSegment component){
        return this.context.getContentResolver().delete(Uri.withAppendedPath(MissionsProvider.FLIGHT_COMPONENTS_URI, component.getSegmentId() + ""), null, null);
    }

}
