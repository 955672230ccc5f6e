/*
 * Deletes flight log files on one background thread: old ones on a daily cleanup, and single
 * flight directories on request. cleanOldLogs runs at most once per 24 hours per instance, then on
 * the executor walks every file under the log files directory. For each file it parses a UTC
 * minute timestamp from its directory name and deletes files older than 60 days, or whose names
 * don't parse, checking upload status in the flight database or record store before deleting
 * per-flight files. storeRecords and deleteLogFileAsync queue directory removals on the same
 * executor, so all file work runs one task at a time in submission order.
 */
package com.dalvetia.goldilocks.logging;

import android.app.Application;
import android.text.TextUtils;

import com.dalvetia.goldilocks.helpers.FileHelper;
import com.dalvetia.goldilocks.logupload.UploadStatus;
import com.dalvetia.goldilocks.models.database.dao.FlightDao;
import com.dalvetia.goldilocks.models.database.dao.FlightRecordStore;
import com.dalvetia.goldilocks.models.flight.BasicFlightData;
import com.dalvetia.goldilocks.models.flight.FlightLogEntry;
import com.dalvetia.goldilocks.models.flight.NamedPoint;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public final class LogCleaner {

    /**
     * 60 days in milliseconds, 5,184,000,000; files dated before now minus this are candidates for
     * deletion.
     */
    private static final long RETENTION_PERIOD = TimeUnit.DAYS.toMillis(60);
    private static final long RETENTION_CHECK_INTERVAL = TimeUnit.DAYS.toMillis(1);

    private final Executor executor;
    private final FlightDao database;
    /**
     * Held in memory only, so the first cleanOldLogs call on a new instance always passes the
     * interval check.
     */
    private long lastCleanup = 0;

    public LogCleaner(Application application) {
        database = new FlightDao(application);
        // One worker thread, so cleanup and deletion tasks never overlap and run in the order they
        // were queued.
        executor = Executors.newSingleThreadExecutor();
    }

    public void cleanOldLogs() {
        long now = System.currentTimeMillis();

        // Throttle: with a last run at time T, a call at T plus 12 hours gives T plus 24 hours,
        // which is greater than now, so it returns without queuing anything.
        if ((lastCleanup + RETENTION_CHECK_INTERVAL) > now) {
            return;
        }

        // Stamped before the task is queued, so further calls within the day are skipped even
        // while the first task is still running.
        lastCleanup = now;
        Date oldestLogsToKeep = new Date(now - RETENTION_PERIOD);
        executor.execute(() -> deleteLogsBefore(oldestLogsToKeep));
    }

    private void deleteLogsBefore(Date oldestLogsToKeep) {
        File logFilesDir = FileHelper.getLogFilesDirectory();
        deleteExpiredFiles(logFilesDir, oldestLogsToKeep);
        // After the expiry pass, the same root is handed to FileHelper.deleteRecursively, which is
        // a different method from this class's own deleteRecursively.
        FileHelper.deleteRecursively(logFilesDir);
    }

    public void storeRecords(List<BasicFlightData> info) {
        // The list is iterated later on the executor thread, after this method has returned.
        executor.execute(() -> insertRecords(info));
    }

    private void insertRecords(List<BasicFlightData> list) {
        for (BasicFlightData fileInfo : list) {
            // Log directories are named <drone serial>_<takeoff>_<flight name>, so the serial goes
            // first, as FlightRepository passes it to deleteLogFileAsync.
            deleteLogEntry(fileInfo.getDroneSerial(),
                    fileInfo.getTakeOffUtc().getTime(),
                    fileInfo.getFlightName());
        }
    }

    private void deleteLogFile(String flightName, long arduTimestamp, String linkName) {
        deleteLogEntry(flightName, arduTimestamp, linkName);
    }

    /**
     * Queues removal of the directory that FileHelper.buildLogDirectoryPath builds from the three
     * arguments, given in the order that deleteLogEntry expects.
     */
    public void deleteLogFileAsync(String flightName, long arduTimestamp, String linkName) {
        executor.execute(() -> deleteLogFile(flightName, arduTimestamp, linkName));
    }

    //PRIVATE

    private void deleteExpiredFiles(File logFilesRootDir, Date threshold) {
        for (File f : FileHelper.listAllFiles(logFilesRootDir)) {
            String filename = f.getName();
            // The parent path is split on '/', so the last element is the name of the directory
            // that directly holds the file.
            String[] pathParts = f.getParent().split("[/]");
            String logDirectory = pathParts[pathParts.length - 1];
            boolean deletionSucceded = false;

            // Files named with "general" sit in a directory whose whole name is the date, so it is
            // parsed without stripping a prefix.
            if (filename.contains("general")) {
                Date fileDate = parseLogDate(logDirectory, true);

                if(fileDate != null){
                    if (fileDate.before(threshold)) {
                        deletionSucceded = f.delete();
                    }
                } else {
                    //invalid directory name
                    deletionSucceded = f.delete();
                }
            } else {
                if(filename.contains("LINK")){
                    //for "link" files we need to go one directory level up
                    logDirectory = pathParts[pathParts.length - 2];
                }

                // Here the directory name must be a prefix, an underscore and then the date, and
                // parseLogDate drops everything up to the first underscore.
                Date fileDate = parseLogDate(logDirectory, false);

                if (fileDate != null) {
                    if (fileDate.before(threshold)) {
                        // The directory's own date, not the threshold, is passed on, because
                        // deleteIfExpired looks up the flight by that time.
                        if (filename.contains("LINK")) {
                            //LINKXXX FILES
                            deletionSucceded = deleteIfExpired(f, fileDate, true);
                        } else {
                            //non-LINK files
                            deletionSucceded = deleteIfExpired(f, fileDate, false);
                        }
                    }
                } else {
                    //invalid directory name
                    deletionSucceded = f.delete();
                }
            }

            // Only successful deletions are logged; kept files and failed deletes produce no
            // entry.
            if (deletionSucceded) {
                LogManager.getInstance().log(
                        "LogCleaner",
                        LogManager.LogCategory.LOGRETRIEVAL,
                        "Deleted file " + f.getAbsolutePath());
            }
        }
    }

    private void deleteLogEntry(String flightName, long time, String linkName) {
        // TextUtils.isEmpty is true for both null and "", so no path is built without a name and a
        // non-zero time.
        if ((!TextUtils.isEmpty(flightName)) && time != 0) {
            deleteRecursively(new File(FileHelper.buildLogDirectoryPath(
                    flightName, time, linkName)));
        }
    }

    /**
     * Works depth first and deletes only files itself; after each child, existing file or
     * subdirectory, LogManager.deleteEmptyParents is given that child. listFiles returns null when
     * the node is not a directory or can't be read, and then nothing happens.
     */
    private void deleteRecursively(File node) {
        File[] children = node.listFiles();
        if (children != null) {
            for (File child : children) {
                if (child.exists()) {
                    if (child.isDirectory()) {
                        deleteRecursively(child);
                    } else {
                        child.delete();
                    }

                    LogManager.getInstance().deleteEmptyParents(child);
                }
            }
        }
    }

    private Date parseLogDate(String directoryName, boolean ungroupedLog){
        if(!ungroupedLog) {
            // A limit of 2 splits only at the first underscore, keeping the underscore inside the
            // date. For example, "SERIAL_yyyy-MM-dd_HH.mm" gives the tokens "SERIAL" and
            // "yyyy-MM-dd_HH.mm".
            String[] tokens = directoryName.split("_", 2);

            if (tokens.length == 2) {
                directoryName = tokens[1];
            } else {
                return null;
            }
        }

        // A new formatter on each call, in UTC with minute resolution; parse(String) starts at the
        // first character and ignores any text after the minutes.
        SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd_HH.mm", Locale.US);
        DATE_FORMAT.setTimeZone(TimeZone.getTimeZone("UTC"));
        Date date = null;

        try {
            date = DATE_FORMAT.parse(directoryName);
        } catch (ParseException e) {
            // A parse failure is printed and leaves date null, which callers treat as an invalid
            // directory name.
            e.printStackTrace();
        }

        return date;
    }

    private boolean deleteIfExpired(File file, Date oldestLogsToKeep, boolean linkLog) {
        long birthDate = oldestLogsToKeep.getTime();

        // The date has whole-minute resolution, so the lookup window covers that minute, from its
        // start to 59,000 ms later.
        NamedPoint fileInfo = database.findFlightInTimeRange(birthDate,
                birthDate + 59000L);

        if(fileInfo == null){
            //no matching flight entry, so the file is deleted
            return file.delete();
        } else if (linkLog && canDeleteRecordSet(fileInfo)) {

            return file.delete();
        } else if (!linkLog && canDeleteRecord(fileInfo)) {

            return file.delete();
        }
        return false;
    }

    private boolean canDeleteRecordSet(NamedPoint fileInfo) {
        // Returns at the first entry whose status is DO_NOT_UPLOAD, DELETED, UNKNOWN or UPLOADED,
        // and later entries are not touched. An entry with any other status is skipped. An empty
        // list, or no matching entry, gives false.
        for (FlightLogEntry entry : FlightRecordStore.getRecordsByStation(fileInfo.getName())) {
            switch (entry.getStatus()){
                case DO_NOT_UPLOAD:
                case DELETED:
                case UNKNOWN:
                    // No break here: the first three statuses are rewritten as DELETED and then
                    // fall through to the UPLOADED case to return true.
                    FlightRecordStore.updateStatus(new FlightLogEntry(
                            entry.getName(), entry.getPath(), entry.getSize(), UploadStatus.DELETED));
                case UPLOADED:
                    return true;
            }
        }

        return false;
    }

    private boolean canDeleteRecord(NamedPoint fileInfo) {
        switch (fileInfo.getPoint()){
            case DO_NOT_UPLOAD:
            case DELETED:
            case UNKNOWN:
                // Falls through to return true after marking the flight's logs DELETED; any status
                // not listed returns false and the file is kept.
                database.setLogsUploadStatus(fileInfo.getName(), UploadStatus.DELETED);
            case UPLOADED:
                return true;
            default:
                return false;
        }
    }
}
