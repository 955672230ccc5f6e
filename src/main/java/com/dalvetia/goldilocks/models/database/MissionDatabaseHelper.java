/*
 * SQLiteOpenHelper for the mission database, at schema version 12. onCreate builds the full schema
 * for a new file, while onUpgrade runs every step whose threshold is above oldVersion, from lowest
 * to highest. So a database at version 5 runs steps 6 through 12, and one at version 1 runs all
 * eleven. onConfigure turns on foreign key enforcement for each connection, which the ON DELETE
 * CASCADE and SET NULL clauses need in order to act. Some tables and columns come from statements
 * held in FlightsSchema and FlightStationLogSchema rather than written inline.
 */
package com.dalvetia.goldilocks.models.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;

import com.dalvetia.goldilocks.models.database.schema.FlightStationLogSchema;
import com.dalvetia.goldilocks.models.database.schema.FlightsSchema;

/**
 * Package-private, so only classes in this package can open the database through it.
 */
class MissionDatabaseHelper extends SQLiteOpenHelper {

    MissionDatabaseHelper(Context context) {
        // The version passed here must equal the highest threshold in onUpgrade; raising it needs
        // a new upgrade step and a matching change in onCreate so both paths reach the same
        // schema.
        super(context, "solight_mission.db", null, 12);
    }

    /**
     * Runs only when the database file does not exist yet, and must produce the same tables an old
     * database reaches through onUpgrade, for example user_hidden and id_original_element on
     * missions_elements.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {

        // Mission ids are TEXT primary keys, and several child tables below reference them with ON
        // DELETE CASCADE, so deleting a mission removes its elements, take-offs and landings.
        db.execSQL(
                "CREATE TABLE missions (" +
                        " id TEXT PRIMARY KEY," +
                        "name TEXT," +
                        "user_notes TEXT," +
                        "date_created INTEGER," +
                        "date_last_modified INTEGER" +
                        ");"
        );


        // Pilots
        db.execSQL(
                "CREATE TABLE pilots (" +
                        " id INTEGER PRIMARY KEY AUTOINCREMENT," +
                        "name TEXT UNIQUE," +
                        "company_name TEXT" +
                        ");"
        );

        // Geofence
        db.execSQL(
                "CREATE TABLE flight_geofence (" +
                        " id INTEGER PRIMARY KEY," +
                        "id_flight TEXT NOT NULL," +
                        "is_area_enabled BOOLEAN," +
                        "is_height_enabled BOOLEAN," +
                        "is_circle BOOLEAN," +
                        "center_lat REAL," +
                        "center_lon REAL," +
                        "radius INTEGER," +
                        "height INTEGER," +
                        "FOREIGN KEY(id_flight) REFERENCES flights(id) ON DELETE CASCADE" +
                        ");"
        );
        // Geofence Vertices
        db.execSQL(
                "CREATE TABLE flight_geofence_vertices (" +
                        " id INTEGER PRIMARY KEY," +
                        "id_geofence INTEGER NOT NULL," +
                        "lon REAL," +
                        "lat REAL," +
                        "order_position INTEGER," +
                        "FOREIGN KEY(id_geofence) REFERENCES flight_geofence(id) ON DELETE CASCADE" +
                        ");"
        );

        // flight_geofence above already names flights as its foreign key target before this table
        // exists; SQLite allows that because the reference is checked only when rows are written.
        db.execSQL(FlightsSchema.createFlightsTable);

        // Missions Elements
        db.execSQL(
                "CREATE TABLE missions_elements (" +
                        " id INTEGER PRIMARY KEY," +
                        "id_mission TEXT NOT NULL," +
                        "id_type TEXT," +
                        "name TEXT," +
                        "is_frozen INTEGER," +
                        "user_hidden INTEGER DEFAULT 0," +
                        "id_original_element INTEGER DEFAULT -1," +
                        "FOREIGN KEY(id_mission) REFERENCES missions(id) ON DELETE CASCADE" +
                        ");");
        // Mission Element Vertices
        db.execSQL(
                "CREATE TABLE missions_elements_vertices (" +
                        " id INTEGER PRIMARY KEY," +
                        "id_mission_element INTEGER NOT NULL," +
                        "lon REAL," +
                        "lat REAL," +
                        "height_agl REAL," +
                        "order_position INTEGER," +
                        "FOREIGN KEY(id_mission_element) REFERENCES missions_elements(id) ON DELETE CASCADE" +
                        ");"
        );

        // No Fly Zones
        db.execSQL(
                "CREATE TABLE no_fly_zones (" +
                        " id INTEGER PRIMARY KEY," +
                        "id_mission_element INTEGER NOT NULL," +
                        "height_agl_min INTEGER," +
                        "height_agl_max INTEGER," +
                        "FOREIGN KEY(id_mission_element) REFERENCES missions_elements(id) ON DELETE CASCADE" +
                        ");"
        );

        // Flight Components
        db.execSQL(
                "CREATE TABLE flights_components (" +
                        " id INTEGER PRIMARY KEY," +
                        "id_flight TEXT NOT NULL," +
                        "id_area INTEGER NOT NULL," +
                        "length INTEGER," +
                        "order_position INTEGER," +
                        "FOREIGN KEY(id_flight) REFERENCES flights(id) ON DELETE CASCADE," +
                        "FOREIGN KEY(id_area) REFERENCES missions_elements(id) ON DELETE CASCADE" +
                        ");"
        );

        // Flight Component Vertices
        db.execSQL(
                "CREATE TABLE flights_components_vertices (" +
                        " id INTEGER PRIMARY KEY," +
                        "id_flight_component INTEGER NOT NULL," +
                        "lon REAL," +
                        "lat REAL," +
                        "height_asfc REAL," +
                        "speed REAL," +
                        "order_position INTEGER," +
                        "flight_point_type INTEGER DEFAULT 4," +
                        "FOREIGN KEY(id_flight_component) REFERENCES flights_components(id) ON DELETE CASCADE" +
                        ");"
        );

        // Flight Component Settings
        db.execSQL(
                "CREATE TABLE flights_components_settings (" +
                        " id INTEGER PRIMARY KEY," +
                        "id_flight_component INTEGER NOT NULL," +
                        "heading INTEGER," +
                        "wind_link INTEGER," +
                        "FOREIGN KEY(id_flight_component) REFERENCES flights_components(id) ON DELETE CASCADE" +
                        ");"
        );

        // Take Off
        db.execSQL(
                "CREATE TABLE take_offs (" +
                        " id INTEGER PRIMARY KEY," +
                        "id_mission TEXT NOT NULL," +
                        "lat INTEGER," +
                        "lon INTEGER," +
                        "heading INTEGER," +
                        "wind_link INTEGER," +
                        "is_frozen INTEGER," +
                        "FOREIGN KEY(id_mission) REFERENCES missions(id) ON DELETE CASCADE" +
                        ");"
        );

        // Landing
        db.execSQL(
                "CREATE TABLE landings (" +
                        " id INTEGER PRIMARY KEY," +
                        "id_mission TEXT NOT NULL," +
                        "name TEXT, " +
                        "lat INTEGER," +
                        "lon INTEGER," +
                        "heading INTEGER," +
                        "offset INTEGER," +
                        "entry_circle INTEGER," +
                        "wind_link INTEGER," +
                        "is_frozen INTEGER," +
                        "FOREIGN KEY(id_mission) REFERENCES missions(id) ON DELETE CASCADE" +
                        ");"
        );

        // Connections
        db.execSQL(
                "CREATE TABLE connections (" +
                        " id INTEGER PRIMARY KEY AUTOINCREMENT," +
                        "flight_id TEXT NOT NULL," +
                        "origin_id INTEGER," +
                        "origin_type INTEGER," +
                        "destination_id INTEGER," +
                        "destination_type INTEGER," +
                        "point1_lat REAL," +
                        "point1_lon REAL," +
                        "point2_lat REAL," +
                        "point2_lon REAL," +
                        "is_altitude_from_origin BOOLEAN," +
                        "FOREIGN KEY(flight_id) REFERENCES flights(id) ON DELETE CASCADE" +
                        ");"
        );


        // Same definition that addFlownMissionTables creates during an upgrade from before version
        // 6.
        db.execSQL("CREATE TABLE flown_missions_elements (" +
                " id INTEGER PRIMARY KEY," +
                "id_flight TEXT NOT NULL," +
                "id_type TEXT," +
                "name TEXT," +
                "FOREIGN KEY(id_flight) REFERENCES flights(id) ON DELETE CASCADE" +
                ");");


        // Vertices cascade from their flown element, which in turn cascades from its flight.
        db.execSQL("CREATE TABLE flown_missions_elements_vertices (" +
                " id INTEGER PRIMARY KEY," +
                "id_flown_mission_element INTEGER NOT NULL," +
                "lon REAL," +
                "lat REAL," +
                "order_position INTEGER," +
                "FOREIGN KEY(id_flown_mission_element) REFERENCES flown_missions_elements(id) ON DELETE CASCADE" +
                ");");

        // The same statement is run by recreateTriggers, so the station log setup is identical for
        // new and upgraded databases.
        db.execSQL(FlightStationLogSchema.createFlightStationLogTable);
    }

    /**
     * The checks are separate ifs, not else-ifs, so every later step also runs. SQLiteOpenHelper
     * calls this inside a transaction, so if any step throws, all steps are rolled back and the
     * stored version stays at oldVersion.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        if (oldVersion < 2) {
            addTakeoffTimestamps(db);
        }
        if (oldVersion < 3) {
            addFlightMetadata(db);
        }
        if (oldVersion < 4) {
            addUploadErrorFlags(db);
        }
        if (oldVersion < 5) {
            addDemFlag(db);
        }
        if (oldVersion < 6) {
            addFlownMissionTables(db);
        }
        if (oldVersion < 7) {
            addFlightPointType(db);
        }
        if (oldVersion < 8) {
            addUavCounters(db);
        }
        if (oldVersion < 9) {
            // The geofence rebuild comes after step 8 and before step 10, so it sees the flights
            // table with all columns added by earlier steps.
            rebuildGeofenceTables(db);
        }
        if (oldVersion < 10) {
            addDemToUse(db);
        }
        if (oldVersion < 11) {
            recreateTriggers(db);
        }
        if (oldVersion < 12) {
            // This step also runs FlightSettingsMigration, so upgrading from version 11 moves
            // settings onto flights as well as adding the column its name refers to.
            addOriginalElementColumn(db);
        }
    }

    /**
     * Called for every connection before onCreate or onUpgrade. SQLite leaves foreign keys off per
     * connection by default, so enabling them here means the constraints and cascades also apply
     * while migrations run.
     */
    @Override
    public void onConfigure(SQLiteDatabase db) {
        super.onConfigure(db);
        db.setForeignKeyConstraintsEnabled(true);
    }

    private void addTakeoffTimestamps(SQLiteDatabase db) {
        // Add first and last recorded timestamp to flights
        db.execSQL("ALTER TABLE flights ADD takeoff_timestamp_utc INTEGER DEFAULT 0;");
        db.execSQL("ALTER TABLE flights ADD landing_timestamp_utc INTEGER DEFAULT 0;");
    }

    private void addFlightMetadata(SQLiteDatabase db) {
        // Add flight type, default to "operation"
        db.execSQL("ALTER TABLE flights ADD type TEXT DEFAULT \"operation\";");
        // logs upload status
        db.execSQL(FlightsSchema.addLogsUploadStatus);
        // stats upload status
        db.execSQL(FlightsSchema.addStatsUploadStatus);
        // drone serial
        db.execSQL("ALTER TABLE flights ADD drone_serial TEXT;");
        // payload loaded in drone
        db.execSQL("ALTER TABLE flights ADD real_payload TEXT;");
        // actual duration of the flight
        db.execSQL("ALTER TABLE flights ADD real_duration_seconds INTEGER;");
        // actual distance travelled by the drone
        db.execSQL("ALTER TABLE flights ADD real_distance_meters INTEGER;");
        // altitude at takeoff
        db.execSQL("ALTER TABLE flights ADD real_takeoff_alt_amsl REAL DEFAULT -9999.0;");
        // altitude at landing
        db.execSQL("ALTER TABLE flights ADD real_landing_alt_amsl REAL DEFAULT -9999.0;");
    }

    private void addUploadErrorFlags(SQLiteDatabase db) {
        // Both flags start at 0 for every existing flight.
        db.execSQL("ALTER TABLE flights ADD stats_upload_error INTEGER DEFAULT 0;");
        db.execSQL("ALTER TABLE flights ADD logs_upload_error INTEGER DEFAULT 0;");
    }


    private void addDemFlag(SQLiteDatabase db) {
        // SQLite has no real boolean type, so this column holds the integer 0 by default.
        db.execSQL("ALTER TABLE flights ADD do_not_use_dem BOOLEAN DEFAULT 0;");
    }

    /**
     * Adds the flown element tables, a parent flight link, and the user_hidden flag on mission
     * elements.
     */
    private void addFlownMissionTables(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE flown_missions_elements (" +
                " id INTEGER PRIMARY KEY," +
                "id_flight TEXT NOT NULL," +
                "id_type TEXT," +
                "name TEXT," +
                "FOREIGN KEY(id_flight) REFERENCES flights(id) ON DELETE CASCADE" +
                ");");
        db.execSQL("CREATE TABLE flown_missions_elements_vertices (" +
                " id INTEGER PRIMARY KEY," +
                "id_flown_mission_element INTEGER NOT NULL," +
                "lon REAL," +
                "lat REAL," +
                "order_position INTEGER," +
                "FOREIGN KEY(id_flown_mission_element) REFERENCES flown_missions_elements(id) ON DELETE CASCADE" +
                ");");

        // Existing flights start at -1 in this column.
        db.execSQL("ALTER TABLE flights ADD last_flown_waypoint_index INTEGER DEFAULT -1;");
        // SQLite lets ALTER TABLE add a REFERENCES column only when its default is NULL, which
        // holds here. ON DELETE SET NULL clears this link on child flights when their parent
        // flight is deleted, instead of deleting the children.
        db.execSQL("ALTER TABLE flights ADD id_parent_flight TEXT REFERENCES flights(id) ON DELETE SET NULL;");
        // onCreate declares this same column with the same default for new databases.
        db.execSQL("ALTER TABLE missions_elements ADD user_hidden INTEGER DEFAULT 0;");
    }

    private void addFlightPointType(SQLiteDatabase db) {
        // Existing vertices get -1 here, while onCreate declares this column with its own default
        // for new databases.
        db.execSQL("ALTER TABLE flights_components_vertices ADD flight_point_type INTEGER DEFAULT -1;");
    }

    /**
     * Every counter and wing serial column starts at -1 on existing flights.
     */
    private void addUavCounters(SQLiteDatabase db) {
        db.execSQL("ALTER TABLE flights ADD uav_boot_count INTEGER DEFAULT -1;");
        db.execSQL("ALTER TABLE flights ADD uav_flight_count INTEGER DEFAULT -1;");
        db.execSQL("ALTER TABLE flights ADD uav_flight_hours REAL DEFAULT -1;");

        db.execSQL("ALTER TABLE flights ADD uav_left_wing_serial INTEGER DEFAULT -1;");
        db.execSQL("ALTER TABLE flights ADD uav_left_wing_flight_count INTEGER DEFAULT -1;");
        db.execSQL("ALTER TABLE flights ADD uav_left_wing_flight_hours REAL DEFAULT -1;");

        db.execSQL("ALTER TABLE flights ADD uav_right_wing_serial INTEGER DEFAULT -1;");
        db.execSQL("ALTER TABLE flights ADD uav_right_wing_flight_count INTEGER DEFAULT -1;");
        db.execSQL("ALTER TABLE flights ADD uav_right_wing_flight_hours REAL DEFAULT -1;");
    }

    /**
     * Rebuilds both geofence tables so each geofence is tied to a flight through id_flight with a
     * cascading foreign key. The link is found through flights.id_geofence. Geofences that no
     * flight points to are dropped, and their vertices are dropped with them. Vertices are held in
     * a temp table that has no foreign key while flight_geofence is dropped and recreated.
     */
    private void rebuildGeofenceTables(SQLiteDatabase db) {
        // Geofence Vertices Backup Table
        db.execSQL(
                "CREATE TABLE flight_geofence_vertices_temp (" +
                        " id INTEGER PRIMARY KEY," +
                        "id_geofence INTEGER NOT NULL," +
                        "lon REAL," +
                        "lat REAL," +
                        "order_position INTEGER" +
                        ");"
        );
        // SELECT * depends on the old vertex table having exactly these five columns in this
        // order.
        db.execSQL("INSERT INTO flight_geofence_vertices_temp SELECT * FROM flight_geofence_vertices");
        db.execSQL("DROP TABLE flight_geofence_vertices");
        // This table has its foreign key again but stays empty until the final insert, so cascades
        // from dropping flight_geofence later find no rows to delete.
        db.execSQL(
                "CREATE TABLE flight_geofence_vertices (" +
                        " id INTEGER PRIMARY KEY," +
                        "id_geofence INTEGER NOT NULL," +
                        "lon REAL," +
                        "lat REAL," +
                        "order_position INTEGER," +
                        "FOREIGN KEY(id_geofence) REFERENCES flight_geofence(id) ON DELETE CASCADE" +
                        ");"
        );
        // Geofence Backup table
        db.execSQL(
                "CREATE TABLE flight_geofence_temp (" +
                        " id INTEGER PRIMARY KEY," +
                        "id_flight TEXT NOT NULL," +
                        "is_area_enabled BOOLEAN," +
                        "is_height_enabled BOOLEAN," +
                        "is_circle BOOLEAN," +
                        "center_lat REAL," +
                        "center_lon REAL," +
                        "radius INTEGER," +
                        "height INTEGER," +
                        "FOREIGN KEY(id_flight) REFERENCES flights(id) ON DELETE CASCADE" +
                        ");"
        );

        // flightsBuilder is reused for each geofence in the loop; builder reads the old geofence
        // table once.
        SQLiteQueryBuilder flightsBuilder = new SQLiteQueryBuilder();
        SQLiteQueryBuilder builder = new SQLiteQueryBuilder();

        // Copy Geofence table to temp
        builder.setTables("flight_geofence");
        // Reads every column of every old geofence row; the old table's id_flight value, if any,
        // is ignored in favour of the lookup below.
        Cursor geofenceCursor = builder.query(db, null, null, null, null,
                null, null, null);
        if (geofenceCursor != null && geofenceCursor.getCount() > 0) {
            while (geofenceCursor.moveToNext()) {
                int id = geofenceCursor.getInt(geofenceCursor.getColumnIndex("id"));
                int areaEnabled = geofenceCursor.getInt(geofenceCursor.getColumnIndex("is_area_enabled"));
                int heightEnabled = geofenceCursor.getInt(geofenceCursor.getColumnIndex("is_height_enabled"));
                int isCircle = geofenceCursor.getInt(geofenceCursor.getColumnIndex("is_circle"));
                double center_lat = geofenceCursor.getDouble(geofenceCursor.getColumnIndex("center_lat"));
                double center_lon = geofenceCursor.getDouble(geofenceCursor.getColumnIndex("center_lon"));
                int radius = geofenceCursor.getInt(geofenceCursor.getColumnIndex("radius"));
                int height = geofenceCursor.getInt(geofenceCursor.getColumnIndex("height"));


                // Get associated flight id
                flightsBuilder.setTables("flights");
                // Finds the flight whose id_geofence points at this geofence; if several match,
                // only the first row returned is used.
                Cursor flightCursor = flightsBuilder.query(db, null, "id_geofence = ?",
                        new String[]{id + ""}, null,
                        null, null, null);
                // Stays empty when no flight matches, and the check below then skips this
                // geofence.
                String id_flight = "";
                if (flightCursor != null && flightCursor.getCount() > 0) {
                    flightCursor.moveToNext();
                    id_flight = flightCursor.getString(flightCursor.getColumnIndex("id"));
                }
                if (flightCursor != null) flightCursor.close();
                // Geofences with no owning flight are not copied and are lost when flight_geofence
                // is dropped below.
                if (id_flight.length() > 0) {
                    // Copy entry to backup, linked to its flight
                    ContentValues values = new ContentValues();
                    values.put("id", id);
                    values.put("is_area_enabled", areaEnabled);
                    values.put("is_height_enabled", heightEnabled);
                    values.put("is_circle", isCircle);
                    values.put("center_lat", center_lat);
                    values.put("center_lon", center_lon);
                    values.put("radius", radius);
                    values.put("height", height);
                    values.put("id_flight", id_flight);
                    // The original id is kept, so vertices and flights.id_geofence still point at
                    // it. The temp table's own foreign key on id_flight holds, because the value
                    // was just read from flights.
                    db.insert("flight_geofence_temp", null, values);
                }
            }
        }
        if (geofenceCursor != null) geofenceCursor.close();
        // With foreign keys enabled, dropping this table first deletes its rows, which would
        // cascade to flight_geofence_vertices; that is why the vertices wait in their temp table.
        db.execSQL("DROP TABLE flight_geofence");
        // The recreated table gets every kept row, unchanged, from the temp copy.
        db.execSQL(
                "CREATE TABLE flight_geofence (" +
                        " id INTEGER PRIMARY KEY," +
                        "id_flight TEXT NOT NULL," +
                        "is_area_enabled BOOLEAN," +
                        "is_height_enabled BOOLEAN," +
                        "is_circle BOOLEAN," +
                        "center_lat REAL," +
                        "center_lon REAL," +
                        "radius INTEGER," +
                        "height INTEGER," +
                        "FOREIGN KEY(id_flight) REFERENCES flights(id) ON DELETE CASCADE" +
                        ");"
        );
        // Copy temp to flight_geofence
        db.execSQL("INSERT INTO flight_geofence SELECT * FROM flight_geofence_temp");

        // Reattach geofence id to flights
        SQLiteQueryBuilder tempBuilder = new SQLiteQueryBuilder();
        // The temp table is read again after the copy to rewrite each flight's link.
        tempBuilder.setTables("flight_geofence_temp");
        Cursor geofenceCursor2 = tempBuilder.query(db, null, null, null, null,
                null, null, null);
        if (geofenceCursor2 != null && geofenceCursor2.getCount() > 0) {
            while (geofenceCursor2.moveToNext()) {
                int id = geofenceCursor2.getInt(geofenceCursor2.getColumnIndex("id"));
                String id_flight = geofenceCursor2.getString(geofenceCursor2.getColumnIndex("id_flight"));
                ContentValues values = new ContentValues();
                values.put("id_geofence", id);
                // Writes id_geofence back onto the owning flight; because ids were kept, this sets
                // each flight to the same geofence id it was matched by.
                db.update("flights", values, "id=?", new String[]{id_flight + ""});
            }
        }
        if (geofenceCursor2 != null) geofenceCursor2.close();
        // Dropped only after the loop above has finished reading it.
        db.execSQL("DROP TABLE flight_geofence_temp");
        // Delete vertices whose geofence no longer exists
        String deleteUnusedVertices = "DELETE FROM flight_geofence_vertices_temp WHERE id_geofence IN (" +
                "SELECT flight_geofence_vertices_temp.id_geofence FROM flight_geofence_vertices_temp " +
                "LEFT JOIN flight_geofence ON flight_geofence.id=flight_geofence_vertices_temp.id_geofence " +
                "WHERE flight_geofence.id IS NULL);";
        // Removes vertices whose geofence was skipped, for example a vertex with id_geofence 7
        // when no flight pointed to geofence 7. Otherwise the insert below would break the new
        // foreign key.
        db.execSQL(deleteUnusedVertices);
        // SELECT * works because the temp and final vertex tables declare the same columns in the
        // same order.
        db.execSQL("INSERT INTO flight_geofence_vertices SELECT * FROM flight_geofence_vertices_temp");
        db.execSQL("DROP TABLE flight_geofence_vertices_temp");
    }

    private void addDemToUse(SQLiteDatabase db) {
        // Existing flights get NULL in this column.
        db.execSQL("ALTER TABLE flights ADD dem_to_use TEXT;");
    }

    private void recreateTriggers(SQLiteDatabase db) {
        // Re-runs the statement from onCreate; whatever it defines is created again on upgraded
        // databases.
        db.execSQL(FlightStationLogSchema.createFlightStationLogTable);
    }

    private void addOriginalElementColumn(SQLiteDatabase db) {
        // The settings move runs first, and it shares the upgrade transaction with the ALTER
        // below, so a failure in either rolls back both.
        new FlightSettingsMigration().migrate(db);
        // Existing mission elements get -1, matching the default declared in onCreate.
        db.execSQL("ALTER TABLE missions_elements ADD id_original_element INTEGER DEFAULT -1;");
    }
}
