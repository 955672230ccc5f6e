/*
 * Holds the SQL statement that creates the flight_station_log table, which keeps one row per
 * flight, station name and bootcount, together with an upload status and an error code. The
 * statement is one constant string built when the class is initialized, so the default status is
 * whatever UploadStatus.UNKNOWN.getId() returns at that moment. Changing that id later does not
 * change the default of a table that already exists.
 */
package com.dalvetia.goldilocks.models.database.schema;

import com.dalvetia.goldilocks.logupload.UploadStatus;

/**
 * A row is identified only by the triple flight_id, station_name and bootcount: the unq constraint
 * makes SQLite reject a second insert of the same triple. A row inserted with just those three
 * columns gets upload_status set to the UNKNOWN id and upload_error set to 0. Because flight_id
 * references flights(id) with ON DELETE CASCADE, deleting a flight also deletes its station rows,
 * as long as foreign key enforcement is on for the connection. The UNKNOWN id is placed between
 * double quotes without escaping, so it must not itself contain a double quote.
 */
public class FlightStationLogSchema {
    /****************************************************************************************************/
    /*  Table columns  :                                                                                */
    /*   - id of the flight -                                                                           */
    /*   - name of the station -                                                                        */
    /*   - bootcount -                                                                                  */
    /*   - upload status -                                                                              */
    /*   - error code -                                                                                 */
    /****************************************************************************************************/

    public static final String createFlightStationLogTable = "CREATE TABLE "
                                                            + "flight_station_log"
                                                            + " ( "
                                                            + "flight_id"
                                                            + " TEXT,"
                                                            + "station_name"
                                                            + " TEXT,"
                                                            + "bootcount"
                                                            + " INTEGER,"
                                                            + "upload_status"
                                                            + " TEXT DEFAULT \""
                                                            + UploadStatus.UNKNOWN.getId()
                                                            + "\","
                                                            + "upload_error"
                                                            + " INTEGER DEFAULT 0,"
                                                            + "FOREIGN KEY("
                                                            + "flight_id"
                                                            + ") REFERENCES "
                                                            + "flights"
                                                            + "(id) ON DELETE CASCADE, "
                                                            + "CONSTRAINT unq UNIQUE ("
                                                            + "flight_id"
                                                            + ", "
                                                            + "station_name"
                                                            + ", "
                                                            + "bootcount"
                                                            + ")"
                                                            + ");";
}
