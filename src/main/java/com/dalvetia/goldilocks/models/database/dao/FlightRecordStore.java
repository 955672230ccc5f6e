package com.dalvetia.goldilocks.models.database.dao;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.dalvetia.goldilocks.GoldilocksApplication;
import com.dalvetia.goldilocks.helpers.EventBusHelper;
import com.dalvetia.goldilocks.logupload.UploadStatus;
import com.dalvetia.goldilocks.models.database.MissionsProvider;
import com.dalvetia.goldilocks.models.flight.FlightLogEntry;

import java.util.ArrayList;
import java.util.List;

// this class will handle all db transactions to the flight station log table

public class FlightRecordStore {


    /**
     * This will update the upload status of a log in DB
     *
     * @param flightLogEntry The info of the log staying in DB (name, path, size and status)
     */
    public static void updateStatus(FlightLogEntry flightLogEntry) {
        // Rows are matched on the triple of name, path and size, which buildRecordValues stores as
        // flight_id, station_name and bootcount. When no such row exists, nothing is written and
        // no event is posted.
        if (recordExists(flightLogEntry)) {
            ContentResolver contentResolver = GoldilocksApplication.getAppContext().getContentResolver();
            ContentValues values = buildStatusValues(flightLogEntry.getStatus());
            // The selection is left null, so the provider supplies the where clause. The three
            // arguments must stay in this order to line up with it.
            contentResolver.update(MissionsProvider.STATION_LOG_URI, values, null, new String[]{flightLogEntry.getName(), flightLogEntry.getPath(), String.valueOf(flightLogEntry.getSize())});
            // The event carries the entry's name, which is its flight id, and is posted only after
            // a matching row was updated.
            EventBusHelper.post(new FlightIdEvent(flightLogEntry.getName()));
        }
    }

    /**
     * This method will insert a row in DB for logs that hadn't already listed if it's actually not.
     *
     * @param flightLogEntry The info of the file we want to add to DB
     */
    public static void insertIfMissing(FlightLogEntry flightLogEntry) {
        // The existence check and the insert are separate queries, so two callers can both reach
        // the insert. The UNIQUE constraint on flight_id, station_name and bootcount forbids a
        // second row.
        if (!recordExists(flightLogEntry)) {
            final ContentResolver contentResolver = GoldilocksApplication.getAppContext().getContentResolver();
            // Only the key columns are set, so a new row starts with the table defaults: UNKNOWN
            // status and upload_error 0.
            ContentValues values = buildRecordValues(flightLogEntry.getName(), flightLogEntry.getPath(), flightLogEntry.getSize());
            contentResolver.insert(MissionsProvider.STATION_LOG_URI, values);
        }
    }

    /**
     * Obtain bootcounts related to a station
     *
     * @param flightId    The flight which we want to pick bootcount from
     * @param stationName The station which we want to pick bootcount from
     * @return The list of bootcounts related to the station
     */
    public static List<Integer> getBootcounts(String flightId, String stationName) {
        List<Integer> bootcounts = new ArrayList<>();
        final Context ctx = GoldilocksApplication.getAppContext();
        // Arguments go flight id first, then station name. getRecordsByFlight passes them the
        // other way round for its own URI, so each order must follow that URI's query.
        Cursor cursor = ctx.getContentResolver().query(MissionsProvider.STATION_LOG_POSTFLIGHT_URI, null, null,
                new String[]{flightId, stationName},
                "bootcount DESC");
        if (cursor != null) {
            while (cursor.moveToNext()) {
                bootcounts.add(cursor.getInt(cursor.getColumnIndex("bootcount")));
            }
            cursor.close();
        }
        // Highest bootcount comes first. The list is empty when the cursor is null or no row
        // matches.
        return bootcounts;
    }

    /**
     * This method will obtain log entries list related to a flight id and a station name
     *
     * @param stationname The name of the station to check
     * @param flightId          The id of the flight to get logs from
     */
    public static List<FlightLogEntry> getRecordsByFlight(String stationname, String flightId) {
        List<FlightLogEntry> flightLogListToReturn = new ArrayList<>();
        final Context ctx = GoldilocksApplication.getAppContext();
        Cursor cursor = ctx.getContentResolver().query(MissionsProvider.STATION_LOG_UNDOWNLOADED_URI, null, null,
                new String[]{stationname, flightId},
                "bootcount DESC");
        if (cursor != null) {
            while (cursor.moveToNext()) {
                int bc = cursor.getInt(cursor.getColumnIndex("bootcount"));
                String fi = cursor.getString(cursor.getColumnIndex("flight_id"));
                // The status column is not read, so every row of the undownloaded query is
                // reported as TO_BE_DOWNLOADED.
                FlightLogEntry flightLogEntry = new FlightLogEntry(fi, stationname, bc, UploadStatus.TO_BE_DOWNLOADED);
                flightLogListToReturn.add(flightLogEntry);
            }
            cursor.close();
        }
        return flightLogListToReturn;
    }


    /**
     * This method will obtain all log entries regarding a flight id
     *
     * @param flightId The id of the flight to get logs from
     */
    public static List<FlightLogEntry> getRecordsByStation(String flightId) {
        List<FlightLogEntry> flightLogListToReturn = new ArrayList<>();
        final Context ctx = GoldilocksApplication.getAppContext();
        Cursor cursor = ctx.getContentResolver().query(MissionsProvider.STATION_LOG_URI, null, null,
                new String[]{flightId},
                "bootcount DESC");
        if (cursor != null) {
            while (cursor.moveToNext()) {
                int bc = cursor.getInt(cursor.getColumnIndex("bootcount"));
                String fi = cursor.getString(cursor.getColumnIndex("station_name"));
                UploadStatus uploadStatus = UploadStatus.fromId(cursor.getString(cursor.getColumnIndex("upload_status")));
                // The stored upload error code is carried into the entry as its retries count.
                int retries = cursor.getInt(cursor.getColumnIndex("upload_error"));
                FlightLogEntry flightLogEntryToReturn = new FlightLogEntry(flightId, fi, bc, uploadStatus, retries);
                flightLogListToReturn.add(flightLogEntryToReturn);
            }
            cursor.close();
        }
        return flightLogListToReturn;
    }

    /**
     * This method will obtain the list of flight ids that are in flight station log table
     */
    public static List<String> getFlightIds() {
        List<String> flightIds = new ArrayList<>();
        final Context ctx = GoldilocksApplication.getAppContext();
        // DISTINCT rides in the projection so each flight id is returned once. The column is read
        // back below by its bare name.
        String projection[] = {"distinct flight_station_log.flight_id"};
        Cursor cursor = ctx.getContentResolver().query(MissionsProvider.STATION_LOG_STATUS_URI, projection, null,
                null,
                null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                flightIds.add(cursor.getString(cursor.getColumnIndex("flight_id")));
            }
            cursor.close();
        }
        return flightIds;
    }

    /**
     * This method will set to "TO_BE_DOWNLOADED" all logs that status is set to "UNKNOWN"
     *
     * @param flightId The id of the flight that contains the logs
     * @return The number of logs whose status was changed
     */
    public static int resetUnknownStatus(String flightId) {
        int discardCount = 0;
        List<FlightLogEntry> flightLogEntryList = FlightRecordStore.getRecordsByStation(flightId);
        for (FlightLogEntry thisFlightLog : flightLogEntryList) {
            if (thisFlightLog.getStatus() == UploadStatus.UNKNOWN) {
                // A fresh entry with only the key fields and the new status is built, because
                // updateStatus writes nothing but upload_status.
                thisFlightLog = new FlightLogEntry(thisFlightLog.getName(), thisFlightLog.getPath(), thisFlightLog.getSize(), UploadStatus.TO_BE_DOWNLOADED);
                updateStatus(thisFlightLog);
                discardCount = discardCount + 1;
            }
        }
        // Counts the entries found in UNKNOWN. For example, three UNKNOWN rows out of five gives
        // 3.
        return discardCount;
    }

    /**
     * This method will return the log that we have to upload
     *
     * @param flightId The id of the flight to get logs from
     */
    public static FlightLogEntry pickNextRecord(String flightId) {
        // log files are sorted from highest to lowest bootcount
        // we take the first file that has the lowest status ranking
        int curLowStatus = UploadStatus.UNUSED_MAX.getRanking();
        // Stays null when the flight has no rows or every status ranks at or above UNUSED_MAX.
        FlightLogEntry candidate = null;
        List<FlightLogEntry> flightLogEntryList = getRecordsByStation(flightId);
        for (FlightLogEntry flightLogEntry : flightLogEntryList) {
            // Rows come sorted bootcount DESC. Strict less-than therefore keeps the earliest entry
            // of a given rank, which is the one with the highest bootcount.
            if (flightLogEntry.getStatus().getRanking() < curLowStatus) {
                curLowStatus = flightLogEntry.getStatus().getRanking();
                candidate = flightLogEntry;
            }
            // a log waiting for upload that already has an upload error passes it on to a candidate waiting for upload
            if (candidate != null && (candidate.getStatus() == UploadStatus.TO_BE_UPLOADED) && (flightLogEntry.getStatus() == UploadStatus.TO_BE_UPLOADED) && (flightLogEntry.getRetries() != 0)) {
                // Only the in-memory candidate changes and nothing is saved. Example: bootcount 7
                // TO_BE_UPLOADED with 0 retries, then bootcount 4 TO_BE_UPLOADED with 2 retries,
                // returns the bootcount 7 entry carrying 2 retries. When several such entries
                // follow, the last nonzero value wins.
                candidate.setRetries(flightLogEntry.getRetries());
            }
        }
        return candidate;
    }

    /**
     * This method will set all logs status to "DELETED" except those that are in "TO_BE_DOWNLOADED" status.
     *
     * @param flightId The id of the flight to mark all deleted
     */
    public static void markAllDeleted(String flightId) {
        List<FlightLogEntry> flightLogEntryList = FlightRecordStore.getRecordsByStation(flightId);
        for (FlightLogEntry thisFlightLog : flightLogEntryList) {
            // Rows still TO_BE_DOWNLOADED keep their status; every other status, UPLOADED
            // included, becomes DELETED.
            if (thisFlightLog.getStatus() != UploadStatus.TO_BE_DOWNLOADED) {
                thisFlightLog = new FlightLogEntry(thisFlightLog.getName(), thisFlightLog.getPath(), thisFlightLog.getSize(), UploadStatus.DELETED);
                updateStatus(thisFlightLog);
            }
        }
    }

    /**
     * This method will save the error on all logs from given flight in TO_BE_UPLOADED or DO_NOT_UPLOAD status
     * and set them to TO_BE_UPLOADED status
     *
     * @param flightId  The id of the flight that we want to defer status
     * @param errorCode The code of the error that happened
     */
    public static void queueForUpload(String flightId, int errorCode) {
        List<FlightLogEntry> flightLogEntryList = FlightRecordStore.getRecordsByStation(flightId);
        for (FlightLogEntry thisFlightLog : flightLogEntryList) {
            if (thisFlightLog.getStatus() == UploadStatus.TO_BE_UPLOADED || thisFlightLog.getStatus() == UploadStatus.DO_NOT_UPLOAD) {
                // The error is written before the status. Each of the two calls posts its own
                // FlightIdEvent, so every matching row yields two events.
                setUploadError(thisFlightLog, errorCode);
                // DO_NOT_UPLOAD rows are also moved to TO_BE_UPLOADED here.
                thisFlightLog = new FlightLogEntry(thisFlightLog.getName(), thisFlightLog.getPath(), thisFlightLog.getSize(), UploadStatus.TO_BE_UPLOADED);
                updateStatus(thisFlightLog);
            }
        }
    }

    /**
     * This method will set all logs from given flight from TO_BE_UPLOADED status to UPLOADED status
     *
     * @param flightId The id of the flight that we want to mark as uploaded
     */
    public static void markUploaded(String flightId) {
        List<FlightLogEntry> flightLogEntryList = FlightRecordStore.getRecordsByStation(flightId);
        for (FlightLogEntry thisFlightLog : flightLogEntryList) {
            if (thisFlightLog.getStatus() == UploadStatus.TO_BE_UPLOADED) {
                thisFlightLog = new FlightLogEntry(thisFlightLog.getName(), thisFlightLog.getPath(), thisFlightLog.getSize(), UploadStatus.UPLOADED);
                updateStatus(thisFlightLog);
            }
        }
    }

    /**
     * This method is used to save the upload error of the log that hasn't been uploaded properly
     *
     * @param flightLogEntry The log we want to update
     * @param errorCode      The error code that happened
     */
    private static void setUploadError(FlightLogEntry flightLogEntry, int errorCode) {
        if (recordExists(flightLogEntry)) {
            ContentResolver contentResolver = GoldilocksApplication.getAppContext().getContentResolver();
            ContentValues values = buildErrorValues(errorCode);

            // This uses the same three-part match as updateStatus. Only upload_error is
            // overwritten; the old value is not added to.
            contentResolver.update(MissionsProvider.STATION_LOG_URI, values, null, new String[]{flightLogEntry.getName(), flightLogEntry.getPath(), String.valueOf(flightLogEntry.getSize())});

            EventBusHelper.post(new FlightIdEvent(flightLogEntry.getName()));
        }
    }

    /**
     * Posted after each status or error write. flightId holds the entry's name, which is its
     * flight id.
     */
    public static class FlightIdEvent {
        public final String flightId;

        FlightIdEvent(final String flightId) {
            this.flightId = flightId;
        }
    }

    /**
     * Build station log values with the given flight id, station name and bootcount
     */
    private static ContentValues buildRecordValues(final String flightId, final String stationName, final int bootcount) {
        final ContentValues values = new ContentValues();
        values.put("flight_id", flightId);
        values.put("station_name", stationName);
        values.put("bootcount", bootcount);
        return values;
    }

    /**
     * This method is used to build a "ContentValue" instance with the given status
     *
     * @param status The status to save
     * @return The "ContentValue" built
     */
    private static ContentValues buildStatusValues(final UploadStatus status) {
        final ContentValues values = new ContentValues();
        // The status is stored by its id string, which getRecordsByStation turns back into a
        // status with UploadStatus.fromId.
        values.put("upload_status", status.getId());
        return values;
    }

    /**
     * This method will return if a log entry is present in DB or not
     *
     * @param flightLogEntry The info about the entry we're looking for (name, path and size)
     * @return True if the log entry exists and else false
     */
    private static boolean recordExists(FlightLogEntry flightLogEntry) {
        final Context ctx = GoldilocksApplication.getAppContext();
        boolean recordExists = false;
        final Cursor cursor = ctx.getContentResolver().query(MissionsProvider.STATION_LOG_EXISTENCE_URI, null, null,
                new String[]{flightLogEntry.getName(), flightLogEntry.getPath(), String.valueOf(flightLogEntry.getSize())},
                null);
        // Any matching row counts. The uniqueness constraint allows at most one.
        if (cursor != null && cursor.getCount() != 0) {
            recordExists = true;
        }
        if (cursor != null) {
            cursor.close();
        }
        return recordExists;
    }

    /**
     * This method is used to build a "ContentValue" instance with the given information
     *
     * @param errorCode The error code that happened to save in DB
     * @return The "ContentValue" built
     */
    private static ContentValues buildErrorValues(final int errorCode) {
        final ContentValues values = new ContentValues();
        values.put("upload_error", errorCode);
        return values;
    }
}
