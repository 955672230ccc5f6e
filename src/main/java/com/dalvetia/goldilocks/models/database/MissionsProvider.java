/*
 * Serves a SQLite mission database through an Android ContentProvider. URI_MATCHER turns each
 * request URI into an int code, and a switch in query, insert, delete or update maps that code to
 * a table, a join and a WHERE clause. Most path codes take a row id or parent id from the URI's
 * last segment. The station log codes have no segment; apart from STATION_LOG_STATUS, they use
 * fixed conditions whose ? placeholders are filled from selectionArgs. Every method gets its
 * database from the one dbHelper made in onCreate, and insert, delete and update notify the
 * request URI that cursors from query listen on, while applyBatch wraps many of those calls in one
 * transaction.
 */
package com.dalvetia.goldilocks.models.database;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

import com.dalvetia.goldilocks.logupload.UploadStatus;

import java.util.ArrayList;

/**
 * Callers build request URIs from the public constants below; the matching int codes stay private,
 * so the path text is the only contract between callers and the switches.
 */
public class MissionsProvider extends ContentProvider {

    /**
     * The same authority text is written out again in every addURI call in the static block, and
     * the two must stay identical or no URI built from these constants will match.
     */
    public static final Uri AUTHORITY_URI = Uri.parse("content://com.delair.delairflightdeck.MissionProvider");
    public static final Uri MISSIONS_URI = Uri.withAppendedPath(AUTHORITY_URI,
            "missions");
    public static final Uri MISSIONS_DETAILS_URI = Uri.withAppendedPath(AUTHORITY_URI,
            "missions_details_advanced");

    public static final Uri PILOTS_URI = Uri.withAppendedPath(AUTHORITY_URI,
            "pilots");
    public static final Uri FLIGHTS_URI = Uri.withAppendedPath(AUTHORITY_URI,
            "flights");
    /**
     * Only insert accepts this path as is; rows are read through CONNECTIONS_BY_FLIGHT_URI and
     * updated or deleted through connections/<numeric id>.
     */
    public static final Uri CONNECTIONS_URI = Uri.withAppendedPath(AUTHORITY_URI,
            "connections");
    public static final Uri FLIGHTS_BY_MISSION_URI = Uri.withAppendedPath(AUTHORITY_URI,
            "flights_by_mission_id");

    /**
     * The path is the literal text BASE_PATH_CONNECTIONS_BY_FLIGHT_ID and the matcher pattern
     * repeats it exactly, so changing one without the other breaks the match.
     */
    public static final Uri CONNECTIONS_BY_FLIGHT_URI = Uri.withAppendedPath(AUTHORITY_URI,
            "BASE_PATH_CONNECTIONS_BY_FLIGHT_ID");
    public static final Uri FLIGHT_COMPONENTS_URI = Uri.withAppendedPath(AUTHORITY_URI,
            "flight_components");
    public static final Uri FLIGHT_COMPONENTS_BY_FLIGHT_URI = Uri.withAppendedPath(AUTHORITY_URI,
            "flight_components_by_flight_id");

    public static final Uri FLIGHT_COMPONENT_SETTINGS_URI = Uri.withAppendedPath(AUTHORITY_URI,
            "flight_components_settings");

    /**
     * Matches FLIGHT_COMPONENT_SETTINGS_ID, so the appended segment is a flight component id, and
     * it must be all digits because the pattern ends in #.
     */
    public static final Uri FLIGHT_COMPONENT_SETTINGS_BY_COMPONENT_URI = Uri.withAppendedPath(AUTHORITY_URI,
            "flight_components_settings_by_flight_comp_id");

    public static final Uri FLIGHT_COMPONENT_VERTICES_URI = Uri.withAppendedPath(AUTHORITY_URI,
            "flight_components_vertices");

    /**
     * Matches FLIGHT_COMPONENT_VERTICES_ID; as with settings, the appended digits are a flight
     * component id, used as flights_components.id in query and as id_flight_component in delete.
     */
    public static final Uri FLIGHT_COMPONENT_VERTICES_BY_COMPONENT_URI = Uri.withAppendedPath(AUTHORITY_URI,
            "flight_components_vertices_by_flight_comp_id");

    /**
     * Inserts use this path as is, delete and update need landing/<numeric id>, and reads go only
     * through LANDING_BY_MISSION_URI; the take-off URIs below follow the same split.
     */
    public static final Uri LANDING_URI = Uri.withAppendedPath(AUTHORITY_URI,
            "landing");
    public static final Uri LANDING_BY_MISSION_URI = Uri.withAppendedPath(AUTHORITY_URI,
            "landing_by_mission_id");

    public static final Uri TAKEOFF_URI = Uri.withAppendedPath(AUTHORITY_URI,
            "takeoff");
    public static final Uri TAKEOFF_BY_MISSION_URI = Uri.withAppendedPath(AUTHORITY_URI,
            "takeoff_by_mission_id");

    public static final Uri MISSION_ELEMENTS_URI = Uri.withAppendedPath(AUTHORITY_URI,
            "mission_elements");
    public static final Uri MISSION_ELEMENT_VERTICES_URI = Uri.withAppendedPath(AUTHORITY_URI,
            "mission_element_vertices");
    public static final Uri MISSION_ELEMENT_VERTICES_BY_ELEMENT_URI = Uri.withAppendedPath(AUTHORITY_URI,
            "mission_element_vertices_by_mission_element_id");
    public static final Uri MISSION_ELEMENT_BY_MISSION_URI = Uri.withAppendedPath(AUTHORITY_URI,
            "mission_element_by_mission_id");

    /**
     * The bare path is accepted only by insert; query and update append a numeric geofence id.
     */
    public static final Uri GEOFENCE_URI = Uri.withAppendedPath(AUTHORITY_URI,
            "geofence");
    public static final Uri GEOFENCE_VERTICES_URI = Uri.withAppendedPath(AUTHORITY_URI,
            "geofence_vertices");

    /**
     * Flown elements and their vertices are only inserted or read here, never updated or deleted;
     * reads use the by-flight path, which returns one row per vertex.
     */
    public static final Uri FLOWN_MISSION_ELEMENTS_URI = Uri.withAppendedPath(AUTHORITY_URI,
            "flown_mission_elements");
    public static final Uri FLOWN_MISSION_ELEMENTS_BY_FLIGHT_URI = Uri.withAppendedPath(AUTHORITY_URI,
            "flown_mission_elements_by_flight_id");
    public static final Uri FLOWN_MISSION_ELEMENT_VERTICES_URI = Uri.withAppendedPath(AUTHORITY_URI,
            "flown_mission_element_vertices");


    /**
     * Used with no appended segment: query and update take the flight id and other values from
     * selectionArgs rather than from the path.
     */
    public static final Uri STATION_LOG_URI = Uri.withAppendedPath(AUTHORITY_URI,
            "station_log");
    public static final Uri STATION_LOG_EXISTENCE_URI = Uri.withAppendedPath(AUTHORITY_URI,
            "station_log_existance");
    public static final Uri STATION_LOG_UNDOWNLOADED_URI = Uri.withAppendedPath(AUTHORITY_URI,
            "station_log_undownloaded");
    public static final Uri STATION_LOG_POSTFLIGHT_URI = Uri.withAppendedPath(AUTHORITY_URI,
            "station_log_postflight");
    public static final Uri STATION_LOG_STATUS_URI = Uri.withAppendedPath(AUTHORITY_URI,
            "station_log_status");

    /**
     * Codes returned by URI_MATCHER and switched on by every method. Each must be unique, since
     * all the switches dispatch on them; the grouping by tens per table carries no meaning for the
     * matcher.
     */
    private static final int MISSIONS = 10;
    private static final int MISSIONS_ID = 11;
    private static final int MISSIONS_DETAILS_ADVANCED = 12;

    private static final int PILOTS = 30;
    private static final int PILOTS_ID = 31;
    private static final int PILOTS_BY_NAME = 32;

    private static final int FLIGHTS = 20;
    private static final int FLIGHTS_ID = 21;
    private static final int FLIGHTS_BY_MISSION_ID = 22;

    private static final int FLIGHT_COMPONENTS = 50;
    private static final int FLIGHT_COMPONENTS_ID = 51;
    private static final int FLIGHT_COMPONENTS_BY_FLIGHT_ID = 52;

    private static final int FLIGHT_COMPONENT_SETTINGS = 53;
    private static final int FLIGHT_COMPONENT_SETTINGS_ID = 54;

    private static final int FLIGHT_COMPONENT_VERTICES = 55;
    private static final int FLIGHT_COMPONENT_VERTICES_ID = 56;

    private static final int MISSION_ELEMENTS = 40;
    private static final int MISSION_ELEMENTS_ID = 41;
    private static final int MISSION_ELEMENT_VERTICES = 42;
    private static final int MISSION_ELEMENT_VERTICES_ID = 43;
    private static final int MISSION_ELEMENTS_BY_MISSION_ID = 44;

    private static final int GEOFENCE_ELEMENTS = 90;
    private static final int GEOFENCE_ELEMENT_ID = 91;
    private static final int GEOFENCE_VERTICES = 92;
    private static final int GEOFENCE_VERTICES_ID = 93;

    private static final int LANDINGS = 60;
    private static final int LANDINGS_ID = 61;
    private static final int LANDINGS_BY_MISSION_ID = 62;

    private static final int TAKEOFFS = 70;
    private static final int TAKEOFFS_ID = 71;
    private static final int TAKEOFFS_BY_MISSION_ID = 72;

    private static final int CONNECTIONS = 80;
    private static final int CONNECTIONS_ID = 81;
    private static final int CONNECTIONS_BY_FLIGHT_ID = 82;

    private static final int FLOWN_MISSION_ELEMENTS = 100;
    private static final int FLOWN_MISSION_ELEMENTS_BY_FLIGHT_ID = 101;
    private static final int FLOWN_MISSION_ELEMENT_VERTICES = 102;

    private static final int STATION_LOG                    = 103;
    private static final int STATION_LOG_EXISTANCE          = 104;
    private static final int STATION_LOG_UNDOWNLOADED      = 105;
    private static final int STATION_LOG_POSTFLIGHT         = 106;
    private static final int STATION_LOG_STATUS             = 107;

    /**
     * Filled once in the static block. match returns UriMatcher.NO_MATCH (-1) for any unregistered
     * URI, which every switch sends to its default branch.
     */
    private static final UriMatcher URI_MATCHER;

    static {
        // In a pattern, * matches any single segment and # only digits, so missions/abc reaches
        // MISSIONS_ID while flight_components/abc matches nothing.
        URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

        URI_MATCHER.addURI("com.delair.delairflightdeck.MissionProvider", "missions", MISSIONS);
        URI_MATCHER.addURI("com.delair.delairflightdeck.MissionProvider", "missions/*",
                MISSIONS_ID);
        URI_MATCHER.addURI("com.delair.delairflightdeck.MissionProvider", "missions_details_advanced",
                MISSIONS_DETAILS_ADVANCED);

        URI_MATCHER.addURI("com.delair.delairflightdeck.MissionProvider", "pilots", PILOTS);
        URI_MATCHER.addURI("com.delair.delairflightdeck.MissionProvider", "pilots/*",
                PILOTS_ID);
        // No public constant builds this path, so callers add the pilots_by_name segment and the
        // name to AUTHORITY_URI themselves.
        URI_MATCHER.addURI("com.delair.delairflightdeck.MissionProvider", "pilots_by_name/*",
                PILOTS_BY_NAME);

        URI_MATCHER.addURI("com.delair.delairflightdeck.MissionProvider", "flights", FLIGHTS);
        URI_MATCHER.addURI("com.delair.delairflightdeck.MissionProvider", "flights/*",
                FLIGHTS_ID);
        URI_MATCHER.addURI("com.delair.delairflightdeck.MissionProvider", "flights_by_mission_id/*",
                FLIGHTS_BY_MISSION_ID);

        URI_MATCHER.addURI("com.delair.delairflightdeck.MissionProvider", "flight_components",
                FLIGHT_COMPONENTS);
        URI_MATCHER.addURI("com.delair.delairflightdeck.MissionProvider", "flight_components/#",
                FLIGHT_COMPONENTS_ID);
        URI_MATCHER.addURI("com.delair.delairflightdeck.MissionProvider", "flight_components_by_flight_id/*",
                FLIGHT_COMPONENTS_BY_FLIGHT_ID);

        URI_MATCHER.addURI("com.delair.delairflightdeck.MissionProvider", "flight_components_settings",
                FLIGHT_COMPONENT_SETTINGS);
        // The captured digits are a flight component id: query filters flights_components.id with
        // them and delete removes the settings rows whose id_flight_component equals them.
        URI_MATCHER.addURI("com.delair.delairflightdeck.MissionProvider",
                "flight_components_settings_by_flight_comp_id/#",
                FLIGHT_COMPONENT_SETTINGS_ID);

        URI_MATCHER.addURI("com.delair.delairflightdeck.MissionProvider", "flight_components_vertices",
                FLIGHT_COMPONENT_VERTICES);
        URI_MATCHER.addURI("com.delair.delairflightdeck.MissionProvider",
                "flight_components_vertices_by_flight_comp_id/#",
                FLIGHT_COMPONENT_VERTICES_ID);

        URI_MATCHER.addURI("com.delair.delairflightdeck.MissionProvider", "mission_elements",
                MISSION_ELEMENTS);
        URI_MATCHER.addURI("com.delair.delairflightdeck.MissionProvider", "mission_elements/#"
                , MISSION_ELEMENTS_ID);
        URI_MATCHER.addURI("com.delair.delairflightdeck.MissionProvider", "mission_element_vertices",
                MISSION_ELEMENT_VERTICES);
        // The captured digits are a mission element id, and delete removes every vertex whose
        // id_mission_element equals it.
        URI_MATCHER.addURI("com.delair.delairflightdeck.MissionProvider",
                "mission_element_vertices_by_mission_element_id/#",
                MISSION_ELEMENT_VERTICES_ID);
        URI_MATCHER.addURI("com.delair.delairflightdeck.MissionProvider",
                "mission_element_by_mission_id/*",
                MISSION_ELEMENTS_BY_MISSION_ID);

        URI_MATCHER.addURI("com.delair.delairflightdeck.MissionProvider", "landing", LANDINGS);
        URI_MATCHER.addURI("com.delair.delairflightdeck.MissionProvider", "landing/#",
                LANDINGS_ID);
        URI_MATCHER.addURI("com.delair.delairflightdeck.MissionProvider", "landing_by_mission_id/*",
                LANDINGS_BY_MISSION_ID);

        URI_MATCHER.addURI("com.delair.delairflightdeck.MissionProvider", "takeoff", TAKEOFFS);
        URI_MATCHER.addURI("com.delair.delairflightdeck.MissionProvider",
                "takeoff/#",
                TAKEOFFS_ID);
        URI_MATCHER.addURI("com.delair.delairflightdeck.MissionProvider", "takeoff_by_mission_id/*",
                TAKEOFFS_BY_MISSION_ID);

        URI_MATCHER.addURI("com.delair.delairflightdeck.MissionProvider", "connections", CONNECTIONS);
        URI_MATCHER.addURI("com.delair.delairflightdeck.MissionProvider", "connections/#",
                CONNECTIONS_ID);
        URI_MATCHER.addURI("com.delair.delairflightdeck.MissionProvider",
                "BASE_PATH_CONNECTIONS_BY_FLIGHT_ID/*",
                CONNECTIONS_BY_FLIGHT_ID);

        URI_MATCHER.addURI("com.delair.delairflightdeck.MissionProvider", "geofence",
                GEOFENCE_ELEMENTS);
        URI_MATCHER.addURI("com.delair.delairflightdeck.MissionProvider", "geofence/#",
                GEOFENCE_ELEMENT_ID);
        URI_MATCHER.addURI("com.delair.delairflightdeck.MissionProvider", "geofence_vertices",
                GEOFENCE_VERTICES);
        // The captured digits are a geofence id: query and delete filter flight_geofence_vertices
        // by id_geofence rather than by a vertex id.
        URI_MATCHER.addURI("com.delair.delairflightdeck.MissionProvider", "geofence_vertices/#",
                GEOFENCE_VERTICES_ID);


        URI_MATCHER.addURI("com.delair.delairflightdeck.MissionProvider", "flown_mission_elements",
                FLOWN_MISSION_ELEMENTS);
        URI_MATCHER.addURI("com.delair.delairflightdeck.MissionProvider",
                "flown_mission_elements_by_flight_id/*",
                FLOWN_MISSION_ELEMENTS_BY_FLIGHT_ID);
        URI_MATCHER.addURI("com.delair.delairflightdeck.MissionProvider",
                "flown_mission_element_vertices",
                FLOWN_MISSION_ELEMENT_VERTICES);

        // None of the station log patterns takes a segment, so each URI matches only its exact
        // path.
        URI_MATCHER.addURI("com.delair.delairflightdeck.MissionProvider",
                "station_log",
                STATION_LOG);

        URI_MATCHER.addURI("com.delair.delairflightdeck.MissionProvider",
                "station_log_existance",
                STATION_LOG_EXISTANCE);

        URI_MATCHER.addURI("com.delair.delairflightdeck.MissionProvider",
                "station_log_undownloaded",
                STATION_LOG_UNDOWNLOADED);

        URI_MATCHER.addURI("com.delair.delairflightdeck.MissionProvider",
                "station_log_postflight",
                STATION_LOG_POSTFLIGHT);

        URI_MATCHER.addURI("com.delair.delairflightdeck.MissionProvider",
                "station_log_status",
                STATION_LOG_STATUS);
    }

    /**
     * Created in onCreate and shared by every method; query reads through getReadableDatabase and
     * the write methods go through getWritableDatabase.
     */
    private MissionDatabaseHelper dbHelper;

    @Override
    public boolean onCreate() {
        // getContext() is usable here because the framework attaches the provider's context before
        // calling onCreate.
        this.dbHelper = new MissionDatabaseHelper(getContext());
        return true;
    }

    /**
     * Picks the tables and a fixed condition for the matched code, then hands projection,
     * selection, selectionArgs and sortOrder to SQLiteQueryBuilder.query as given. The builder
     * ANDs the fixed condition with the caller's selection: flights_by_mission_id/42 with
     * selection "date>?" runs roughly WHERE (flights.id_mission='42') AND (date>?). Because the
     * fixed part comes first, its own ? placeholders, as in the station log cases, bind to the
     * first selectionArgs entries.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {

        SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
        String groupBy = null;

        int uri_code = URI_MATCHER.match(uri);

        switch (uri_code) {
            case MISSIONS:
                builder.setTables("missions");
                break;

            case MISSIONS_ID:
                builder.setTables("missions");
                builder.appendWhere("missions.id=");
                // appendWhereEscapeString writes the segment as a quoted SQL string literal, so
                // missions/abc becomes missions.id='abc' and a quote inside the segment cannot end
                // the literal.
                builder.appendWhereEscapeString(uri.getLastPathSegment());
                break;

            case MISSIONS_DETAILS_ADVANCED:
                // Grouping by missions.id gives each mission one row even when it has several
                // flights. The LEFT JOIN keeps missions that have no flights.
                builder.setTables("missions left join flights ON missions.id=flights.id_mission");
                groupBy = "missions.id";
                break;

            case PILOTS:
                builder.setTables("pilots");
                break;

            case PILOTS_ID:
                builder.setTables("pilots");
                builder.appendWhere("pilots.id=");
                builder.appendWhereEscapeString(uri.getLastPathSegment());
                break;

            case PILOTS_BY_NAME:
                builder.setTables("pilots");
                builder.appendWhere("pilots.name=");
                // The name taken from the path must equal pilots.name exactly, since it is
                // compared as a quoted literal.
                builder.appendWhereEscapeString(uri.getLastPathSegment());
                break;

            case FLIGHTS:
                builder.setTables("flights");
                break;

            case FLIGHTS_ID:
                builder.setTables("flights");
                builder.appendWhere("flights.id=");
                builder.appendWhereEscapeString(uri.getLastPathSegment());
                break;

            case FLIGHTS_BY_MISSION_ID:
                builder.setTables("flights");
                builder.appendWhere("flights.id_mission=");
                builder.appendWhereEscapeString(uri.getLastPathSegment());
                break;

            case FLIGHT_COMPONENTS:
                builder.setTables("flights_components");
                break;

            case FLIGHT_COMPONENTS_ID:
                builder.setTables("flights_components");
                builder.appendWhere("flights_components.id=");
                builder.appendWhereEscapeString(uri.getLastPathSegment());
                break;

            // Filters connections by the flight id in the last segment; this is the only read case
            // for the connections table.
            case CONNECTIONS_BY_FLIGHT_ID:
                builder.setTables("connections");
                builder.appendWhere("connections.flight_id=");
                builder.appendWhereEscapeString(uri.getLastPathSegment());
                break;

            case FLIGHT_COMPONENT_VERTICES_ID:
                // The LEFT JOIN gives one row per vertex of the component, or a single row with
                // null vertex columns when the component has no vertices.
                builder.setTables("flights_components LEFT JOIN flights_components_vertices"
                        + " ON (flights_components.id=flights_components_vertices.id_flight_component)");
                builder.appendWhere("flights_components.id=");
                builder.appendWhereEscapeString(uri.getLastPathSegment());
                break;
            case FLIGHT_COMPONENT_SETTINGS_ID:
                // Same shape as the vertices case: one row per settings row, or one row of nulls
                // on the settings side when there are none.
                builder.setTables("flights_components LEFT JOIN flights_components_settings"
                        + " ON (flights_components.id=flights_components_settings.id_flight_component)");
                builder.appendWhere("flights_components.id=");
                builder.appendWhereEscapeString(uri.getLastPathSegment());
                break;
            case FLIGHT_COMPONENTS_BY_FLIGHT_ID:
                // Both joins hang off the same component, so a component with 2 settings and 3
                // vertices yields 2 × 3 = 6 rows, while a component with neither still yields one
                // row.
                builder.setTables("flights_components LEFT JOIN flights_components_settings"
                        + " ON (flights_components.id=flights_components_settings.id_flight_component)"
                        + " LEFT JOIN flights_components_vertices"
                        + " ON (flights_components.id=flights_components_vertices.id_flight_component)");
                builder.appendWhere("flights_components.id_flight=");
                builder.appendWhereEscapeString(uri.getLastPathSegment());
                break;

            case MISSION_ELEMENTS_ID:
                builder.setTables("missions_elements");
                builder.appendWhere("missions_elements.id=");
                builder.appendWhereEscapeString(uri.getLastPathSegment());
                break;
            case MISSION_ELEMENTS_BY_MISSION_ID:
                // One row per vertex of each element of the mission; an element with no vertices
                // still appears once, with null vertex columns.
                builder.setTables("missions_elements" +
                        " LEFT JOIN " +
                        "missions_elements_vertices" +
                        " ON (missions_elements.id=missions_elements_vertices.id_mission_element)");
                builder.appendWhere("missions_elements.id_mission=");
                builder.appendWhereEscapeString(uri.getLastPathSegment());
                break;

            case LANDINGS_BY_MISSION_ID:
                builder.setTables("landings");
                builder.appendWhere("landings.id_mission=");
                builder.appendWhereEscapeString(uri.getLastPathSegment());
                break;

            case TAKEOFFS_BY_MISSION_ID:
                builder.setTables("take_offs");
                builder.appendWhere("take_offs.id_mission=");
                builder.appendWhereEscapeString(uri.getLastPathSegment());
                break;

            // Returns the geofence row whose id is the numeric segment; its vertices come from the
            // geofence_vertices/<id> case below.
            case GEOFENCE_ELEMENT_ID:
                builder.setTables("flight_geofence");
                builder.appendWhere("flight_geofence.id=");
                builder.appendWhereEscapeString(uri.getLastPathSegment());
                break;
            case GEOFENCE_VERTICES_ID:
                builder.setTables("flight_geofence_vertices");
                builder.appendWhere("flight_geofence_vertices.id_geofence=");
                builder.appendWhereEscapeString(uri.getLastPathSegment());
                break;

            case FLOWN_MISSION_ELEMENTS_BY_FLIGHT_ID:
                // One row per vertex of each element flown on the flight, with elements that have
                // no vertices kept once by the LEFT JOIN.
                builder.setTables("flown_missions_elements" +
                        " LEFT JOIN " +
                        "flown_missions_elements_vertices" +
                        " ON (flown_missions_elements.id=flown_missions_elements_vertices.id_flown_mission_element)");
                builder.appendWhere("flown_missions_elements.id_flight=");
                builder.appendWhereEscapeString(uri.getLastPathSegment());
                break;

            case STATION_LOG:
                builder.setTables("flight_station_log");
                // The ? binds to selectionArgs[0], so the caller must pass the flight id first;
                // any ? in the caller's own selection binds to the entries after it.
                builder.appendWhere("flight_station_log.flight_id=?");
                break;

            case STATION_LOG_EXISTANCE:
                builder.setTables("flight_station_log");
                // Takes three selectionArgs in this order: flight id, station name, boot count,
                // e.g. {"12", stationName, "3"}; a row comes back only when all three match.
                builder.appendWhere("flight_station_log.flight_id=? AND " +
                        "flight_station_log.station_name=? AND " +
                        "flight_station_log.bootcount=?"
                );
                break;

            case STATION_LOG_UNDOWNLOADED:
                builder.setTables("flight_station_log");
                // Takes two selectionArgs, station name and then a flight id to leave out. The two
                // status ids are inlined from UploadStatus, so the result is that station's logs
                // from other flights whose status is UNKNOWN or TO_BE_DOWNLOADED.
                builder.appendWhere("flight_station_log.station_name=? AND " +
                        "flight_station_log.flight_id!=? AND " +
                        "(" +
                        "flight_station_log.upload_status=\"" + UploadStatus.UNKNOWN.getId() + "\" OR " +
                        "flight_station_log.upload_status=\"" + UploadStatus.TO_BE_DOWNLOADED.getId() + "\"" +
                        ")");
                break;

            case STATION_LOG_POSTFLIGHT:
                builder.setTables("flight_station_log");
                // Takes two selectionArgs, flight id then station name, with no boot count, so it
                // can return several rows for the same flight and station.
                builder.appendWhere("flight_station_log.flight_id=? AND " +
                        "flight_station_log.station_name=?"
                );
                break;

            case STATION_LOG_STATUS:
                builder.setTables("flight_station_log");
                // Has no placeholders: it returns every log row of any flight and station whose
                // status is TO_BE_UPLOADED, narrowed only by the caller's selection.
                builder.appendWhere("flight_station_log.upload_status=\"" + UploadStatus.TO_BE_UPLOADED.getId() + "\"");
                break;

            // Reached by NO_MATCH and also by registered codes that have no case here, such as
            // LANDINGS or CONNECTIONS.
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri + " have you forget a " +
                        "break?");
        }

        // having is always null; groupBy is set only by the codes that need grouping.
        Cursor cursor = builder.query(this.dbHelper.getReadableDatabase(),
                projection,
                selection,
                selectionArgs,
                groupBy,
                null,
                sortOrder);

        // The write methods call notifyChange on their own request URI, and the resolver delivers
        // that to observers of the same URI or of an ancestor path. A cursor on .../missions
        // therefore hears an update to .../missions/5, but a cursor on .../flights_by_mission_id/5
        // does not hear an insert into .../flights.
        cursor.setNotificationUri(getContext().getContentResolver(), uri);

        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    /**
     * Accepts only the bare collection codes and stores values in the matching table with no
     * checks of its own. It returns the request URI with the new row id appended: inserting into
     * .../landing as row 7 returns .../landing/7, which LANDINGS_ID matches. SQLiteDatabase.insert
     * returns -1 when the insert fails, so the returned URI then ends in /-1, and the change is
     * notified either way.
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {

        int uri_code = URI_MATCHER.match(uri);
        long id = 0;
        SQLiteDatabase database = dbHelper.getWritableDatabase();
        switch (uri_code) {
            case MISSIONS:
                id = database.insert("missions", null, values);
                break;
            case FLIGHTS:
                id = database.insert("flights", null, values);
                break;
            case PILOTS:
                id = database.insert("pilots", null, values);
                break;
            case MISSION_ELEMENTS:
                id = database.insert("missions_elements", null, values);
                break;
            case MISSION_ELEMENT_VERTICES:
                id = database.insert("missions_elements_vertices", null, values);
                break;
            case FLIGHT_COMPONENTS:
                id = database.insert("flights_components", null, values);
                break;
            case FLIGHT_COMPONENT_SETTINGS:
                id = database.insert("flights_components_settings", null, values);
                break;
            case FLIGHT_COMPONENT_VERTICES:
                id = database.insert("flights_components_vertices", null, values);
                break;
            case LANDINGS:
                id = database.insert("landings", null, values);
                break;
            case TAKEOFFS:
                id = database.insert("take_offs", null, values);
                break;
            case CONNECTIONS:
                id = database.insert("connections", null, values);
                break;
            case GEOFENCE_ELEMENTS:
                id = database.insert("flight_geofence", null, values);
                break;
            case GEOFENCE_VERTICES:
                id = database.insert("flight_geofence_vertices", null, values);
                break;
            case FLOWN_MISSION_ELEMENTS:
                id = database.insert("flown_missions_elements", null, values);
                break;
            case FLOWN_MISSION_ELEMENT_VERTICES:
                id = database.insert("flown_missions_elements_vertices", null,
                        values);
                break;

            // station_log has no id pattern, so a URI such as .../station_log/7 returned here
            // matches no code if it is passed back in.
            case STATION_LOG:
                id = database.insert("flight_station_log", null,
                        values);
                break;

            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }
        getContext().getContentResolver().notifyChange(uri, null);

        return Uri.withAppendedPath(uri, id + "");

    }

    /**
     * Picks rows only from the code and the last path segment; selection and selectionArgs are
     * never read. The result is the number of rows deleted, not an id, and is 0 when nothing
     * matches. Several cases remove every child of a parent rather than one row.
     */
    @Override
    public int delete(Uri uri, String selection, String[]
            selectionArgs) {

        int id_return = 0;
        int uri_code = URI_MATCHER.match(uri);
        SQLiteDatabase database = this.dbHelper.getWritableDatabase();

        switch (uri_code) {
            case MISSIONS_ID:
                id_return = database.delete("missions", "id=?",
                        new String[]{uri.getLastPathSegment()});
                break;
            case FLIGHTS_ID:
                id_return = database.delete("flights", "id=?",
                        new String[]{uri.getLastPathSegment()});
                break;
            case MISSION_ELEMENTS_ID:
                id_return = database.delete("missions_elements", "id=?",
                        new String[]{uri.getLastPathSegment()});
                break;
            // Removes all vertices of one mission element:
            // .../mission_element_vertices_by_mission_element_id/4 deletes every row whose
            // id_mission_element is 4.
            case MISSION_ELEMENT_VERTICES_ID:
                id_return = database.delete("missions_elements_vertices",
                        "id_mission_element=?",
                        new String[]{uri.getLastPathSegment()});
                break;
            case FLIGHT_COMPONENTS_ID:
                id_return = database.delete("flights_components", "id=?", new String[]{uri.getLastPathSegment()});
                break;
            case FLIGHT_COMPONENTS_BY_FLIGHT_ID:
                // Removes every component whose id_flight equals the segment, so one call can
                // delete many rows.
                id_return = database.delete("flights_components", "id_flight=?", new String[]{uri.getLastPathSegment()});
                break;
            case FLIGHT_COMPONENT_SETTINGS_ID:
                // Removes all settings rows of the component whose id is in the path, not one
                // settings row.
                id_return = database.delete("flights_components_settings", "id_flight_component=?",
                        new String[]{uri.getLastPathSegment()});
                break;
            case FLIGHT_COMPONENT_VERTICES_ID:
                id_return = database.delete("flights_components_vertices", "id_flight_component=?",
                        new String[]{uri.getLastPathSegment()});
                break;
            case LANDINGS_ID:
                id_return = database.delete("landings", "id=?",
                        new String[]{uri.getLastPathSegment()});
                break;
            case TAKEOFFS_ID:
                id_return = database.delete("take_offs", "id=?",
                        new String[]{uri.getLastPathSegment()});
                break;
            case CONNECTIONS_ID:
                id_return = database.delete("connections",
                        "id=?", new String[]{uri.getLastPathSegment()});
                break;
            case GEOFENCE_VERTICES_ID:
                // Removes every vertex of the geofence whose id is in the path.
                id_return = database.delete("flight_geofence_vertices",
                        "id_geofence=?", new
                                String[]{uri.getLastPathSegment()});
                break;
            default:
                // Collection and read-only codes such as MISSIONS or PILOTS_BY_NAME are not
                // deletable and throw here.
                throw new IllegalArgumentException("Unknown URI: " + uri);

        }

        getContext().getContentResolver().notifyChange(uri, null);
        return id_return;
    }

    /**
     * Except for STATION_LOG, each case writes the columns in values to the row whose id is the
     * last path segment, and the caller's selection and selectionArgs are not read. The result is
     * the number of rows changed, 0 when the id is absent, and the URI is notified even then.
     */
    @Override
    public int update(Uri uri, ContentValues values, String
            selection, String[] selectionArgs) {
        int id_return = 0;
        int uri_code = URI_MATCHER.match(uri);
        SQLiteDatabase database = this.dbHelper.getWritableDatabase();

        switch (uri_code) {
            case MISSIONS_ID:
                id_return = database.update("missions", values, "id=?",
                        new String[]{uri.getLastPathSegment()});
                break;
            case FLIGHTS_ID:
                id_return = database.update("flights", values, "id=?",
                        new String[]{uri.getLastPathSegment()});
                break;
            case LANDINGS_ID:
                id_return = database.update("landings", values, "id=?",
                        new String[]{uri.getLastPathSegment()});
                break;
            case TAKEOFFS_ID:
                id_return = database.update("take_offs", values, "id=?",
                        new String[]{uri.getLastPathSegment()});
                break;
            case MISSION_ELEMENTS_ID:
                id_return = database.update("missions_elements", values,
                        "id=?",
                        new String[]{uri.getLastPathSegment()});
                break;
            case FLIGHT_COMPONENTS_ID:
                id_return = database.update("flights_components", values, "id=?", new String[]{uri.getLastPathSegment()});
                break;

            case CONNECTIONS_ID:
                id_return = database.update("connections", values,
                        "id=?", new String[]{uri.getLastPathSegment()});
                break;
            case GEOFENCE_ELEMENT_ID:
                id_return = database.update("flight_geofence", values,
                        "id=?", new String[]{uri
                                .getLastPathSegment()});
                break;

            case PILOTS_ID:
                id_return = database.update("pilots", values,
                        "id=?", new String[]{uri
                                .getLastPathSegment()});
                break;

            // Here the path carries no id: the fixed condition takes selectionArgs as flight id,
            // station name, boot count, in that order, and the caller's selection text is ignored.
            case STATION_LOG:
                id_return = database.update("flight_station_log", values,
                        "flight_id=? AND " +
                                "station_name=? AND " +
                                "bootcount=?",
                        selectionArgs);
                break;

            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }

        getContext().getContentResolver().notifyChange(uri, null);
        return id_return;
    }

    /**
     * Runs the operations in order inside one transaction on the writable database. Each operation
     * calls back into insert, update or delete here, which fetch their database from the same
     * dbHelper on this thread. results is handed to each apply so an operation can use back
     * references to earlier results, such as the row id of an insert made just before it. If any
     * operation throws, setTransactionSuccessful is skipped and endTransaction in the finally
     * block rolls back the writes made in the transaction.
     */
    @Override
    public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations) throws OperationApplicationException {

        SQLiteDatabase database = dbHelper.getWritableDatabase();

        database.beginTransaction();
        try {
            final int size = operations.size();
            final ContentProviderResult[] results = new ContentProviderResult[size];
            for (int i = 0; i < size; i++) {
                results[i] = operations.get(i).apply(this, results, i);
            }
            database.setTransactionSuccessful();
            return results;
        } finally {
            database.endTransaction();
        }
    }
}
