/*
 * Reads and writes flight rows through the content resolver, addressing them with MissionsProvider
 * URIs keyed by flight id or mission id. insertFlight and updateFlight share putFlightValues to
 * turn a Flight into columns, storing -1 for an absent takeoff or landing and null for the default
 * geofence. loadFlights reverses that mapping: it matches the stored ids against lists the caller
 * passes in, then attaches pilot, geofence, flown polygons and waypoints through the other DAOs.
 * Smaller setters update one group of columns each, and only the two upload-status setters post a
 * FlightChange event after writing. The query helpers return id lists, summaries, statistics or
 * upload state built from projected columns.
 */
package com.dalvetia.goldilocks.models.database.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.delair.delairflightdeck.R;
import com.dalvetia.goldilocks.helpers.EventBusHelper;
import com.dalvetia.goldilocks.logupload.UploadStatus;
import com.dalvetia.goldilocks.models.connection.ConnectionSegment;
import com.dalvetia.goldilocks.models.connection.ImageSpacing;
import com.dalvetia.goldilocks.models.database.MissionsProvider;
import com.dalvetia.goldilocks.models.flight.BasicFlightData;
import com.dalvetia.goldilocks.models.flight.Flight;
import com.dalvetia.goldilocks.models.flight.FlightLeg;
import com.dalvetia.goldilocks.models.flight.FlightStatistics;
import com.dalvetia.goldilocks.models.flight.NamedEntity;
import com.dalvetia.goldilocks.models.flight.NamedPoint;
import com.dalvetia.goldilocks.models.flight.Project;
import com.dalvetia.goldilocks.models.flight.UavGeneralStats;
import com.dalvetia.goldilocks.models.zone.GeofenceZone;
import com.dalvetia.goldilocks.models.zone.LandingStrip;
import com.dalvetia.goldilocks.models.zone.PolygonZone;
import com.dalvetia.goldilocks.models.zone.Takeoff;
import com.dalvetia.goldilocks.models.zone.Zone;

import java.util.ArrayList;
import java.util.List;

public class FlightDao {

    /**
     * Stored exactly as passed, and used both for resources and for the content resolver.
     */
    private Context context;

    public FlightDao(Context applicationContext) {
        this.context = applicationContext;
    }

    public void insertFlight(Project project, Flight flight) {
        // The name is truncated before putFlightValues reads it, so the stored name respects the
        // flight_name_max_length integer resource.
        flight.truncateName(this.context.getResources().getInteger(R.integer.flight_name_max_length), project.getPages());
        ContentValues values = new ContentValues();
        // Only an insert writes id and id_mission; updateFlight leaves these two columns
        // unchanged.
        values.put("id", flight.getId());
        values.put("id_mission", project.getId());
        putFlightValues(values, flight);
        this.context.getContentResolver().insert(MissionsProvider.FLIGHTS_URI, values);
        // The geofence and the waypoints are written after the flight row, so anything they store
        // against the flight id refers to a row that already exists.
        GeofenceDao.saveGeofence(flight.getCameraConfig(), flight);
        // The position comes from indexOf, which returns the first equal element, so it matches
        // the loop position only while no two waypoints compare equal.
        for (ConnectionSegment waypoint : flight.getWaypoints()) {
            // The row id returned by insertComponent becomes the in-memory waypoint's id.
            waypoint.setSegmentId(new FlightComponentStore(this.context).insertComponent(flight.getId(), waypoint,
                    flight.getWaypoints().indexOf(waypoint)));
        }
    }

    /**
     * Takes a mission id and returns that mission's flights in cursor order; the list is empty
     * when the query returns no rows or a null cursor. A landing or takeoff id is resolved only if
     * the caller's list holds an object with that id.
     */
    List<Flight> loadFlights(String id, List<LandingStrip> landingStrips, List<Takeoff> takeoffs, List<Zone> missionZones) {
        List<Flight> flights = new ArrayList<>();
        int index;

        // Created once and reused for every row, unlike the FlownElementDao built per row below.
        FlightComponentStore componentStore = new FlightComponentStore(this.context);
        PilotDao pilotDao = new PilotDao(this.context);

        Cursor cursor = this.context.getContentResolver().query(Uri.withAppendedPath(MissionsProvider.FLIGHTS_BY_MISSION_URI, id),
                null, null, null, null);
        if (cursor != null && cursor.moveToFirst()) {
            while (!cursor.isAfterLast()) {
                NamedEntity pilot = null;
                LandingStrip landingStrip = null;
                Takeoff takeoff = null;
                GeofenceZone cameraConfig = null;

                // The pilot is looked up by id_pilot for every row; the result is passed on as is,
                // even when the lookup finds nothing.
                pilot = pilotDao.findPilot(cursor.getLong(cursor.getColumnIndexOrThrow("id_pilot")));

                // -1 is the sentinel putFlightValues writes when the flight has no landing.
                // Otherwise a linear search by id runs, and landingStrip stays null if no strip in
                // the list matches.
                if (cursor.getLong(cursor.getColumnIndexOrThrow("id_landing")) != -1) {
                    long landingId = cursor.getLong(cursor.getColumnIndexOrThrow("id_landing"));
                    for (LandingStrip ls : landingStrips) {
                        if (ls.getId() == landingId) {
                            landingStrip = ls;
                            break;
                        }
                    }
                }

                // Uses the same -1 sentinel and linear search as the landing strip, this time over
                // the takeoffs list.
                if (cursor.getLong(cursor.getColumnIndexOrThrow("id_take_off")) != -1) {
                    long takeoffId = cursor.getLong(cursor.getColumnIndexOrThrow("id_take_off"));
                    for (Takeoff takeoffTemp : takeoffs) {
                        if (takeoffTemp.getId() == takeoffId) {
                            takeoff = takeoffTemp;
                            break;
                        }
                    }
                }

                // A null id_geofence is what putFlightValues stores for the default geofence, so
                // in that case cameraConfig reaches the Flight constructor as null.
                index = cursor.getColumnIndexOrThrow("id_geofence");
                if (!cursor.isNull(index)) {
                    cameraConfig = GeofenceDao.loadGeofence(cursor.getInt(index));
                }


                // Flown polygons are keyed by the flight id string read from this row.
                List<PolygonZone> polygons = new FlownElementDao(this.context).loadFlownElements(
                        cursor.getString(cursor.getColumnIndexOrThrow("id"))
                );

                // The constructor receives the cursor at its current row, so it must run before
                // moveToNext.
                Flight flight = new Flight(cursor, pilot, landingStrip, takeoff,
                        cameraConfig, polygons);
                flights.add(flight);
                // Waypoints are loaded after construction because loadComponents takes the flight
                // itself along with the mission zones.
                flight.addWaypoints(componentStore.loadComponents(missionZones, flight));
                cursor.moveToNext();
            }
        }
        // Closed on both the empty and the filled path; a null cursor is skipped.
        if (cursor != null) {
            cursor.close();
        }
        return flights;
    }

    /**
     * Returns the number of rows the resolver reports deleted. Concatenating with an empty string
     * turns the id into a path segment.
     */
    public long deleteFlight(Flight flight) {
        return this.context.getContentResolver()
                .delete(Uri.withAppendedPath(MissionsProvider.FLIGHTS_URI, flight.getId() + ""), null, null);
    }

    /**
     * Rewrites only the columns that putFlightValues sets, so waypoints, geofence and flown
     * elements are not touched here.
     */
    public void updateFlight(Flight flight) {
        ContentValues values = new ContentValues();
        putFlightValues(values, flight);
        this.context.getContentResolver().update(Uri.withAppendedPath(MissionsProvider.FLIGHTS_URI, flight.getId()),
                values, null, null);
    }

    /**
     * Error code 0 is written when the caller gives none.
     */
    public void setLogsUploadStatus(final String flightId, UploadStatus status) {
        this.setLogsUploadStatus(flightId, status, 0);
    }

    /**
     * Status and error are written in one update, and only then is FlightChange posted, so
     * subscribers that reload see the new values.
     */
    public void setLogsUploadStatus(final String flightId, UploadStatus status, int errorCode) {
        ContentValues flightValues = new ContentValues();
        flightValues.put("logs_upload_status", status.getId());
        flightValues.put("logs_upload_error", errorCode);
        context.getContentResolver().update(Uri.withAppendedPath(MissionsProvider.FLIGHTS_URI, flightId),
                flightValues, null, null);
        EventBusHelper.post(new FlightChange(flightId));
    }

    /**
     * Writes only the three UAV counters and posts no event, unlike the upload-status setters.
     */
    public void setUavStatistics(String flightId, UavGeneralStats stats) {

        ContentValues flightValues = new ContentValues();
        flightValues.put("uav_boot_count", stats.getBootCount());
        flightValues.put("uav_flight_hours", stats.getFlightHours());
        flightValues.put("uav_flight_count", stats.getFlightCount());

        this.context.getContentResolver().update(
                Uri.withAppendedPath(MissionsProvider.FLIGHTS_URI, flightId),
                flightValues, null, null);
    }

    public void setUavWingSerials(final String flightId, int serialLeftWing, int serialRightWing) {

        ContentValues flightValues = new ContentValues();
        flightValues.put("uav_left_wing_serial", serialLeftWing);
        flightValues.put("uav_right_wing_serial", serialRightWing);

        this.context.getContentResolver().update(
                Uri.withAppendedPath(MissionsProvider.FLIGHTS_URI, flightId),
                flightValues, null, null);
    }

    /**
     * Hours are floats and counts are ints for each wing; the four columns change together in one
     * update.
     */
    public void setUavWingFlightStats(final String flightId,
                                      int flightCountLeftWing, float flightHoursLeftWing,
                                      int flightCountRightWing, float flightHoursRightWing) {

        ContentValues flightValues = new ContentValues();
        flightValues.put("uav_left_wing_flight_count", flightCountLeftWing);
        flightValues.put("uav_left_wing_flight_hours", flightHoursLeftWing);
        flightValues.put("uav_right_wing_flight_count", flightCountRightWing);
        flightValues.put("uav_right_wing_flight_hours", flightHoursRightWing);

        this.context.getContentResolver().update(
                Uri.withAppendedPath(MissionsProvider.FLIGHTS_URI, flightId),
                flightValues, null, null);
    }

    /**
     * The status id is inlined as a quoted string literal, so the match is a string comparison on
     * logs_upload_status. Returns an empty list when nothing is pending.
     */
    public List<String> findIdsPendingLogsUpload() {
        List<String> flightIds = new ArrayList<>();
        String where = "flights." + "logs_upload_status" + "='" + UploadStatus.TO_BE_UPLOADED.getId() + "'";
        Cursor cursor = this.context.getContentResolver().query(MissionsProvider.FLIGHTS_URI,
                new String[]{"flights.id"}, where, null, null);
        if (cursor != null && cursor.moveToFirst()) {
            while (!cursor.isAfterLast()) {
                flightIds.add(cursor.getString(cursor.getColumnIndex("id")));
                cursor.moveToNext();
            }
        }
        if (cursor != null) {
            cursor.close();
        }
        return flightIds;
    }

    /**
     * Returns null when there is no row. If several rows come back, each overwrites flightData, so
     * the last one wins.
     */
    public BasicFlightData loadFlightSummary(final String flightId) {

        BasicFlightData flightData = null;

        Uri uri = Uri.withAppendedPath(MissionsProvider.FLIGHTS_URI, flightId);

        Cursor cursor = this.context.getContentResolver().query(uri,
                new String[]{
                        "flights.id",
                        "flights.name",
                        "flights.drone_serial",
                        "flights.takeoff_timestamp_utc"
                }, null, null, null);

        if (cursor != null && cursor.moveToFirst()) {
            while (!cursor.isAfterLast()) {

                flightData = BasicFlightData.fromCursor(cursor);

                cursor.moveToNext();
            }
        }
        if (cursor != null) {
            cursor.close();
        }

        return flightData;
    }

    public void setStatsUploadStatus(final String flightId, UploadStatus status) {
        this.setStatsUploadStatus(flightId, status, 0);
    }

    public void setStatsUploadStatus(final String flightId, UploadStatus status, int errorCode) {

        ContentValues flightValues = new ContentValues();
        flightValues.put("stats_upload_status", status.getId());
        flightValues.put("stats_upload_error", errorCode);

        context.getContentResolver().update(Uri.withAppendedPath(MissionsProvider.FLIGHTS_URI, flightId),
                flightValues, null, null);

        EventBusHelper.post(new FlightChange(flightId));
    }

    /**
     * Same row handling as loadFlightSummary: null when there is no row, last row otherwise.
     * id_pilot is projected only so that the pilot can be resolved.
     */
    public FlightStatistics loadFlight(String flightId) {

        FlightStatistics flightData = null;

        PilotDao pilotDao = new PilotDao(this.context);

        Uri uri = Uri.withAppendedPath(MissionsProvider.FLIGHTS_URI, flightId);

        Cursor cursor = this.context.getContentResolver().query(uri,
                new String[]{
                        "flights.id",
                        "flights.drone_serial",
                        "flights.takeoff_timestamp_utc",
                        "flights.real_payload",
                        "flights.type",
                        "flights.real_duration_seconds",
                        "flights.real_distance_meters",
                        "flights.name",
                        "flights.real_number_images",
                        "flights.id_pilot",
                        "flights.real_takeoff_alt_amsl",
                        "flights.real_landing_alt_amsl",

                        "flights.uav_boot_count",
                        "flights.uav_flight_count",
                        "flights.uav_flight_hours",

                        "flights.uav_left_wing_serial",
                        "flights.uav_left_wing_flight_count",
                        "flights.uav_left_wing_flight_hours",

                        "flights.uav_right_wing_serial",
                        "flights.uav_right_wing_flight_count",
                        "flights.uav_right_wing_flight_hours",
                }, null, null, null);

        if (cursor != null && cursor.moveToFirst()) {
            while (!cursor.isAfterLast()) {


                NamedEntity pilot = pilotDao.findPilot(cursor.getLong(cursor.getColumnIndexOrThrow("id_pilot")));
                // The pilot name is passed as null when findPilot returns null.
                flightData = FlightStatistics.fromCursor(cursor,
                        pilot == null ? null : pilot.getName()
                );

                cursor.moveToNext();
            }
        }
        if (cursor != null) {
            cursor.close();
        }

        return flightData;
    }

    /**
     * Same as findIdsPendingLogsUpload, but filters on stats_upload_status.
     */
    public List<String> findIdsPendingStatsUpload() {
        List<String> flightIds = new ArrayList<>();
        String where = "flights." + "stats_upload_status" + "='" + UploadStatus.TO_BE_UPLOADED.getId() + "'";
        Cursor cursor = this.context.getContentResolver().query(MissionsProvider.FLIGHTS_URI,
                new String[]{"flights.id"}, where, null, null);
        if (cursor != null && cursor.moveToFirst()) {
            while (!cursor.isAfterLast()) {
                flightIds.add(cursor.getString(cursor.getColumnIndex("id")));
                cursor.moveToNext();
            }
        }
        if (cursor != null) {
            cursor.close();
        }
        return flightIds;
    }

    /**
     * SQL BETWEEN is inclusive at both ends: gte=1000 and lte=2000 matches timestamps 1000 and
     * 2000 as well. With no sort order given, only the first row the provider returns is used, and
     * the method returns null when no row matches.
     */
    public NamedPoint findFlightInTimeRange(long gte, long lte) {
        NamedPoint flight = null;
        Cursor cursor = this.context.getContentResolver().query(MissionsProvider.FLIGHTS_URI,
                new String[]{
                        "flights.id",
                        "flights.logs_upload_status"},
                "flights.takeoff_timestamp_utc between " + gte + " and " + lte, null, null);
        if (null != cursor) {
            if (cursor.moveToFirst()) {
                String id = cursor.getString(cursor.getColumnIndex("id"));
                UploadStatus uploadStatus = UploadStatus.fromId(cursor.getString(cursor.getColumnIndex("logs_upload_status")));
                flight = new NamedPoint(id, uploadStatus);
            }
            cursor.close();
        }
        return flight;
    }

    /**
     * One BasicFlightData per flight of the mission, in cursor order; the list is empty when there
     * are no rows.
     */
    public List<BasicFlightData> listFlightSummaries(String missionId) {

        List<BasicFlightData> flights = new ArrayList<>();

        Uri uri = Uri.withAppendedPath(MissionsProvider.FLIGHTS_BY_MISSION_URI, missionId);

        Cursor cursor = this.context.getContentResolver().query(uri,
                new String[]{
                        "flights.id",
                        "flights.name",
                        "flights.drone_serial",
                        "flights.takeoff_timestamp_utc",
                }, null, null, null);

        if (cursor != null && cursor.moveToFirst()) {
            while (!cursor.isAfterLast()) {
                flights.add(BasicFlightData.fromCursor(cursor));
                cursor.moveToNext();
            }
        }
        if (cursor != null) {
            cursor.close();
        }

        return flights;
    }

    /**
     * The returned FlightLeg takes its id from the argument, not from the cursor. The method
     * returns null when the flight row is missing or the cursor is null.
     */
    public FlightLeg loadUploadStatus(final String flightId) {

        FlightLeg flightLeg = null;

        Uri uri = Uri.withAppendedPath(MissionsProvider.FLIGHTS_URI, flightId);

        Cursor cursor = this.context.getContentResolver().query(uri,
                new String[]{
                        "flights.logs_upload_status",
                        "flights.logs_upload_error",
                        "flights.stats_upload_status",
                        "flights.stats_upload_error",
                }, null, null, null);

        if (cursor != null) {

            if (cursor.moveToFirst()) {
                UploadStatus logUploadStatus = UploadStatus.fromId(cursor.getString(cursor.getColumnIndex("logs_upload_status")));
                int logUploadError = cursor.getInt(cursor.getColumnIndex("logs_upload_error"));
                UploadStatus statsUploadStatus = UploadStatus.fromId(cursor.getString(cursor.getColumnIndex("stats_upload_status")));
                int statsUploadError = cursor.getInt(cursor.getColumnIndex("stats_upload_error"));

                flightLeg = new FlightLeg(flightId, logUploadStatus, logUploadError, statsUploadStatus, statsUploadError);
            }

            cursor.close();
        }
        return flightLeg;
    }



    /**
     * Changes only dem_to_use and posts no event.
     */
    public void setDemToUse(String flightId, String demId) {

        ContentValues flightValues = new ContentValues();
        flightValues.put("dem_to_use", demId);

        context.getContentResolver().update(
                Uri.withAppendedPath(MissionsProvider.FLIGHTS_URI, flightId),
                flightValues, null, null);
    }

    /**
     * Unlike the other finders, the DEM id is bound as a selection argument. The loop starts from
     * before the first row, so moveToNext alone visits every row.
     */
    public List<String> findIdsByDem(String demId) {

        List<String> flightIds = new ArrayList<>();

        Cursor cursor = this.context.getContentResolver().query(MissionsProvider.FLIGHTS_URI,
                new String[]{
                        "flights.id"
                },
                "flights.dem_to_use=?",
                new String[]{
                        demId
                },
                null);

        if (cursor != null) {

            while (cursor.moveToNext()) {
                flightIds.add(cursor.getString(cursor.getColumnIndexOrThrow("id")));
            }

            cursor.close();
        }

        return flightIds;
    }

    /**
     * Shared by insert and update, so adding a column here changes both paths.
     */
    private void putFlightValues(ContentValues values, Flight flight) {
        values.put("name", flight.getName());
        values.put("com_timeout", flight.getComTimeout());
        values.put("real_number_images", flight.getRealNumberImages());
        values.put("id_modeldrone", flight.getDroneModel().getId());
        if (flight.getMission() != null) {
            values.put("id_pilot", flight.getMission().getId());
        } else {
            values.putNull("id_pilot");
        }
        values.put("wind_direction", flight.getWindDirection());
        values.put("do_not_use_dem", flight.isDoNotUseDem());
        values.put("logs_upload_status", flight.getLogsUploadStatus().getId());
        values.put("stats_upload_status", flight.getStatsUploadStatus().getId());
        // The -1 written when there is no takeoff or landing is the sentinel loadFlights checks
        // before searching its lists.
        if (flight.hasTakeoff()) {
            values.put("id_take_off", flight.getTakeoff().getId());
        } else {
            values.put("id_take_off", -1);
        }
        if (flight.hasLanding()) {
            values.put("id_landing", flight.getLanding().getId());
        } else {
            values.put("id_landing", -1);
        }
        // The flight status is collapsed to the is_flown integer; PENDING and READY both store 0.
        values.put("is_flown", FlownState.fromFlightStatus(flight.getStatus()).value);
        // The default geofence is stored as null instead of its id, and loadFlights then skips
        // loading a geofence.
        if (flight.getCameraConfig().getId() != GeofenceZone.defaultId) {
            values.put("id_geofence", flight.getCameraConfig().getId());
        } else {
            values.putNull("id_geofence");
        }
        values.put("type", flight.getType());
        values.put("drone_serial", flight.getDroneSerial());
        values.put("takeoff_timestamp_utc", flight.getTakeoffTimestamp());
        values.put("landing_timestamp_utc", flight.getLandingTimestamp());
        values.put("real_payload", flight.getPayload());
        values.put("real_duration_seconds", flight.getRealDurationSeconds());
        values.put("real_distance_meters", flight.getRealDistanceMeters());
        values.put("real_takeoff_alt_amsl", flight.getRealTakeoffAltAmsl());
        values.put("real_landing_alt_amsl", flight.getRealLandingAltAmsl());
        values.put("last_flown_waypoint_index", flight.getLastFlownWaypointIndex());
        values.put("id_parent_flight", flight.getParentFlightId());
        values.put("dem_to_use", flight.getDemToUse());

        // Grid settings go into four columns, from the ImageSpacing that getGridSettings returns.
        ImageSpacing spacing = flight.getGridSettings();
        values.put("height_agl", spacing.getGsd());
        values.put("forward_overlap", spacing.getFrontOverlap());
        values.put("side_overlap", spacing.getSideOverlap());
        values.put("margins", spacing.getMargin());
    }

    /**
     * The value field is the integer stored in the is_flown column.
     */
    public enum FlownState {
        NOT_FlOWN(0),
        FLOWN_COMPLETED(1),
        FLOWN_UNCOMPLETED(2);

        int value;

        FlownState(int value) {
            this.value = value;
        }

        /**
         * Any integer without a match falls back to NOT_FlOWN, so fromInt(5) returns NOT_FlOWN.
         */
        public static FlownState fromInt(int integer) {
            FlownState result = NOT_FlOWN;
            for (FlownState f : FlownState.values()) {
                if (f.value == integer) {
                    result = f;
                    break;
                }
            }
            return result;
        }

        /**
         * PENDING and READY both map to NOT_FlOWN, so the stored value cannot tell them apart.
         * Statuses not listed also fall to NOT_FlOWN.
         */
        static FlownState fromFlightStatus(Flight.FlightStatus status) {
            switch (status) {
                case PENDING:
                case READY:
                    return NOT_FlOWN;
                case FLOWN_UNCOMPLETED:
                    return FLOWN_UNCOMPLETED;
                case FLOWN_COMPLETED:
                    return FLOWN_COMPLETED;
                default:
                    return NOT_FlOWN;
            }
        }
    }

    /**
     * Event posted on EventBusHelper after an upload status changes; it carries only the flight
     * id.
     */
    public static class FlightChange {
        public final String flightId;

        FlightChange(final String flightId) {
            this.flightId = flightId;
        }
    }
}
