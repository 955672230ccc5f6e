/*
 * Holds the SQL text for the flights table. One statement creates the table with every column, and
 * two ALTER TABLE statements each add one upload status column to a flights table that lacks it.
 * The create statement already declares both of those columns with the same defaults, so the ALTER
 * statements only suit a table made without them. SQLite refuses to add a column whose name
 * already exists. All three strings are constants built once at class initialization. Both status
 * defaults come from UploadStatus.UNKNOWN.getId(), the same value the station log table uses for
 * its own status column.
 */
package com.dalvetia.goldilocks.models.database.schema;

import com.dalvetia.goldilocks.logupload.UploadStatus;

/**
 * Each flight is keyed by its text id and must carry an id_mission. Deleting the referenced pilot
 * or mission deletes the flight, which in turn removes its flight_station_log rows. Deleting its
 * geofence or its parent flight only sets id_geofence or id_parent_flight to NULL. id_take_off and
 * id_landing have no foreign key clause. These actions apply only with SQLite foreign key
 * enforcement on. Float defaults pass through Java string conversion, so -9999.0F is written as
 * DEFAULT -9999.0. Counts, serials, hours and the last flown waypoint index default to -1, and
 * both timestamps default to 0.
 */
public class FlightsSchema {
    /****************************************************************************************************/
    /*  Table columns  :                                                                                */
    /*   - id -                                                                                         */
    /*   - id for pilot -                                                                               */
    /*   - id for mission -                                                                             */
    /*   - id for take off -                                                                            */
    /*   - id for geofence -                                                                            */
    /*   - id for landing -                                                                             */
    /*   - id for drone model -                                                                         */
    /*   - flight name -                                                                                */
    /*   - com timeout -                                                                                */
    /*   - boolean to see if flown -                                                                    */
    /*   - real number of images taken -                                                                */
    /*   - direction of the wind -                                                                      */
    /*   - type of flight [operation by default] -                                                      */
    /*   - upload status for logs -                                                                     */
    /*   - upload status for stats -                                                                    */
    /*   - drone serial -                                                                               */
    /*   - takeoff timestamp -                                                                          */
    /*   - landing timestamp -                                                                          */
    /*   - real payload -                                                                               */
    /*   - real duration in seconds -                                                                   */
    /*   - real distance in meters -                                                                    */
    /*   - real take off altitude -                                                                     */
    /*   - real landing altitude -                                                                      */
    /*   - upload error for stats -                                                                     */
    /*   - upload error for logs -                                                                      */
    /*   - boolean to not use DEM -                                                                     */
    /*   - last flown waypoint index -                                                                  */
    /*   - id of parent flight -                                                                        */
    /*   - UAV BootCount -                                                                              */
    /*   - UAV flight hours -                                                                           */
    /*   - UAV flight count -                                                                           */
    /*   - Left Wing serial -                                                                           */
    /*   - Left Wing flight count -                                                                     */
    /*   - Left Wing flight hours -                                                                     */
    /*   - Right Wing serial -                                                                          */
    /*   - Right Wing flight count -                                                                    */
    /*   - Right Wing flight hours -                                                                    */
    /*   - dem to use -                                                                                 */
    /*   - gsd -                                                                                        */
    /*   - height over ground -                                                                         */
    /*   - forward overlap -                                                                            */
    /*   - side overlap -                                                                               */
    /*   - margins -                                                                                    */
    /****************************************************************************************************/

    public static final String createFlightsTable = "CREATE TABLE flights ( id TEXT PRIMARY KEY,"
                                                                            + "id_pilot INTEGER,"
                                                                            + "id_mission TEXT NOT NULL,"
                                                                            + "id_take_off INTEGER,"
                                                                            + "id_geofence INTEGER,"
                                                                            + "id_landing INTEGER,"
                                                                            + "id_modeldrone TEXT,"
                                                                            + "name TEXT,"
                                                                            + "com_timeout INTEGER,"
                                                                            + "is_flown BOOLEAN,"
                                                                            + "real_number_images INTEGER,"
                                                                            + "wind_direction INTEGER,"
                                                                            + "type TEXT DEFAULT \"operation\","
                                                                            + "logs_upload_status TEXT DEFAULT \"" + UploadStatus.UNKNOWN.getId() + "\","
                                                                            + "stats_upload_status TEXT DEFAULT \"" + UploadStatus.UNKNOWN.getId() + "\","
                                                                            + "drone_serial TEXT,"
                                                                            + "takeoff_timestamp_utc INTEGER DEFAULT 0,"
                                                                            + "landing_timestamp_utc INTEGER DEFAULT 0,"
                                                                            + "real_payload TEXT,"
                                                                            + "real_duration_seconds INTEGER,"
                                                                            + "real_distance_meters INTEGER,"
                                                                            + "real_takeoff_alt_amsl REAL DEFAULT " + -9999.0F + ","
                                                                            + "real_landing_alt_amsl REAL DEFAULT " + -9999.0F + ","
                                                                            + "stats_upload_error INTEGER DEFAULT 0,"
                                                                            + "logs_upload_error INTEGER DEFAULT 0,"
                                                                            + "do_not_use_dem BOOLEAN DEFAULT 0,"
                                                                            + "last_flown_waypoint_index INTEGER DEFAULT -1,"
                                                                            + "id_parent_flight TEXT,"
                                                                            + "uav_boot_count INTEGER DEFAULT -1,"
                                                                            + "uav_flight_hours REAL DEFAULT -1,"
                                                                            + "uav_flight_count INTEGER DEFAULT -1,"
                                                                            + "uav_left_wing_serial INTEGER DEFAULT -1,"
                                                                            + "uav_left_wing_flight_count INTEGER DEFAULT -1,"
                                                                            + "uav_left_wing_flight_hours REAL DEFAULT -1,"
                                                                            + "uav_right_wing_serial INTEGER DEFAULT -1,"
                                                                            + "uav_right_wing_flight_count INTEGER DEFAULT -1,"
                                                                            + "uav_right_wing_flight_hours REAL DEFAULT -1,"
                                                                            + "dem_to_use TEXT,"
                                                                            + "gsd REAL,"
                                                                            + "height_agl REAL,"
                                                                            + "forward_overlap INTEGER,"
                                                                            + "side_overlap INTEGER,"
                                                                            + "margins REAL,"
                                                                            + "FOREIGN KEY(id_pilot) REFERENCES pilots(id) ON DELETE CASCADE,"
                                                                            + "FOREIGN KEY(id_mission) REFERENCES missions(id) ON DELETE CASCADE,"
                                                                            + "FOREIGN KEY(id_geofence) REFERENCES flight_geofence(id) ON DELETE SET NULL,"
                                                                            + "FOREIGN KEY(id_parent_flight) REFERENCES flights(id) ON DELETE SET NULL);";

    /**
     * Adds logs_upload_status with the same type and default that the create statement gives it,
     * so a table that gains the column here ends up matching a freshly created one. SQLite fills
     * every row already in the table with the default, so each existing flight starts with the
     * UNKNOWN id as its log upload status. Run it only when the column is absent, because a second
     * ADD of the same name fails and stops the statement.
     */
    public static final String addLogsUploadStatus = "ALTER TABLE flights" +
            " ADD logs_upload_status TEXT DEFAULT \"" + UploadStatus.UNKNOWN.getId() + "\"" + ";";

    /**
     * Follows the same pattern as the logs statement, for stats_upload_status, and existing rows
     * likewise take the UNKNOWN id. It is a separate statement because SQLite's ALTER TABLE adds
     * one column per statement. Each of the two statements must therefore be executed on its own,
     * and only on a table that is missing that column.
     */
    public static final String addStatsUploadStatus = "ALTER TABLE flights" +
            " ADD stats_upload_status TEXT DEFAULT \"" + UploadStatus.UNKNOWN.getId() + "\"" + ";";

}
