/*
 * Pulls flight log files from a station over its HTTP API and keeps per-flight, per-bootcount
 * records with an upload status in FlightRecordStore. Each public entry point first fetches the
 * station's current manifest through requestCurrentLogInfo, which hands the station's bootcount
 * and device serial to a BootcountListener. That listener either stores the bootcount against the
 * flight or looks up stored records and calls rotateLogs, whose success starts downloadFlightLogs.
 * Files listed in each bootcount's manifest are downloaded one at a time through downloadLogFile,
 * checked against their MD5 sums and retried a bounded number of times. All calls are
 * asynchronous, so each stage runs only from the previous stage's success callback.
 */
package com.dalvetia.goldilocks.models.maintenance;

import android.content.Context;

import com.dalvetia.goldilocks.helpers.FileHelper;
import com.dalvetia.goldilocks.helpers.UnitSettings;
import com.dalvetia.goldilocks.logging.LogManager;
import com.dalvetia.goldilocks.logupload.UploadStatus;
import com.dalvetia.goldilocks.models.database.dao.FlightDao;
import com.dalvetia.goldilocks.models.database.dao.FlightRecordStore;
import com.dalvetia.goldilocks.models.flight.BasicFlightData;
import com.dalvetia.goldilocks.models.flight.FlightLogEntry;
import com.dalvetia.goldilocks.models.manifest.FileEntry;
import com.dalvetia.goldilocks.models.manifest.Manifest;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import static com.dalvetia.goldilocks.logging.LogManager.LogCategory.ERROR;
import static com.dalvetia.goldilocks.logging.LogManager.LogCategory.LOGRETRIEVAL;
import static com.dalvetia.goldilocks.logging.LogManager.LogCategory.UPDATE;

/**
 * Retrieves the station logs through the station API and records their upload status.
 */
public class StationRepository {

    /**
     * Wraps the Retrofit LogService; every request in this class goes through it and is enqueued,
     * never executed synchronously.
     */
    private final StationApi   apiService;
    protected     Context      context;

    /**
     * The application context is stored rather than the caller's, so the pending network callbacks
     * that use it do not hold on to a shorter-lived context such as an Activity.
     */
    public StationRepository(Context userContext) {
        context    = userContext.getApplicationContext();
        apiService = new StationApi();
    }

    /**
     * Asks the station for its current bootcount and records it for the flight, so the logs
     * written during that boot can be fetched later.
     */
    public void saveCurrentBootcount(String flightId) {
        requestCurrentLogInfo(new BootcountSaver(flightId));
    }

    /**
     * Downloads the logs of every bootcount already recorded for this flight and the station's
     * serial, after asking the station to rotate its logs.
     */
    public void retrieveCurrentLogs(String flightId) {
        requestCurrentLogInfo(new CurrentLogsListener(flightId));
    }

    /**
     * Downloads the logs of the records FlightRecordStore returns for the station's serial and
     * this flight id, each record handled as its own flight and bootcount.
     */
    public void retrieveUndownloadedLogs(String flightId) {
        requestCurrentLogInfo(new UndownloadedLogsListener(flightId));
    }

    /**
     * Static and synchronous: only touches the local record store, not the station.
     */
    public static void markLogsForUpload(String station) {
        List<FlightLogEntry> entries = FlightRecordStore.getRecordsByStation(station);
        for (FlightLogEntry entry : entries) {
            // Only records held back from upload are promoted; records in any other status,
            // including UNKNOWN, keep their status.
            if (entry.getStatus() == UploadStatus.DO_NOT_UPLOAD) {
                // A fresh entry with the same name, path and size but the new status is written
                // back, since the status is replaced rather than changed in place.
                FlightRecordStore.updateStatus(new FlightLogEntry(entry.getName(),
                        entry.getPath(),
                        entry.getSize(),
                        UploadStatus.TO_BE_UPLOADED));
            }
        }
    }

    /**
     * Used after a flight ends: nothing is downloaded unless at least one bootcount was saved for
     * this flight and the serial the station reports now.
     */
    private class CurrentLogsListener implements BootcountListener {

        String flightId;

        private CurrentLogsListener(String flightId) {
            this.flightId = flightId;
        }

        @Override
        public void onBootcount(int bootCount, String deviceSerial) {
            LogManager.getInstance()
                    .log("StationRepository", LOGRETRIEVAL, "Getting the current logs after a flight ended");

            // The serial comes from the station's live manifest, so bootcounts saved while another
            // station was connected are not picked up.
            List<Integer> ibc = FlightRecordStore.getBootcounts(flightId, deviceSerial);

            // With no saved bootcounts, the logs are not rotated either.
            if (ibc.size() > 0) {
                FlightLogsCallback flightLogsCallback = new FlightLogsCallback(ibc, flightId);
                rotateLogs(flightLogsCallback);
            }
        }
    }

    /**
     * Runs once the station answers the manifest request; if that request fails, nothing is saved.
     */
    private class BootcountSaver implements BootcountListener {

        String flightId;

        private BootcountSaver(String flightId) {
            this.flightId = flightId;
        }

        @Override
        public void onBootcount(int bootCount, String deviceSerial) {
            LogManager.getInstance()
                    .log("StationRepository",
                            LOGRETRIEVAL,
                            "Saving the bootcount " + bootCount + " for station " + deviceSerial + " and flight " + flightId);
            // The entry stores the flight id as its name, the device serial as its path and the
            // bootcount as its size; PendingFlightsCallback and the download callback read the
            // fields back in that same layout.
            FlightRecordStore.insertIfMissing(new FlightLogEntry(flightId, deviceSerial, bootCount, UploadStatus.UNKNOWN));
        }
    }

    /**
     * Unlike CurrentLogsListener, the stored records themselves drive the download, one record per
     * bootcount.
     */
    private class UndownloadedLogsListener implements BootcountListener {

        String flightId;

        private UndownloadedLogsListener(String flightId) {
            this.flightId = flightId;
        }

        @Override
        public void onBootcount(int bootCount, String deviceSerial) {
            LogManager.getInstance()
                    .log("StationRepository", LOGRETRIEVAL,
                            "Getting the undownloaded logs for this station " + deviceSerial + " excluding current flight: " + flightId);

            // An empty list means nothing is pending, so no rotation request is sent.
            List<FlightLogEntry> flights = FlightRecordStore.getRecordsByFlight(deviceSerial, flightId);
            if (flights.size() > 0) {
                rotateLogs(new PendingFlightsCallback(flights));
            }
        }
    }

    /**
     * Ignores the rotation manifest, which may be null, and only uses it as the signal that
     * rotation succeeded.
     */
    private class PendingFlightsCallback implements LogInfoCallback {

        List<FlightLogEntry> flights;

        private PendingFlightsCallback(List<FlightLogEntry> flights) {
            this.flights = flights;
        }

        @Override
        public void onLogInfo(Manifest response) {
            for (FlightLogEntry flight : flights) {
                // Each record's size field carries its bootcount and its name the flight id, so
                // every record becomes a single-bootcount download for its own flight.
                downloadFlightLogs(Collections.singletonList(flight.getSize()), flight.getName());
            }
        }
    }

    /**
     * Holds the bootcounts looked up before rotation; they are not re-read when the rotation
     * answer arrives.
     */
    private class FlightLogsCallback implements LogInfoCallback {

        List<Integer> bootcounts;
        String        flightId;

        private FlightLogsCallback(List<Integer> bootcount, String flightId) {
            this.bootcounts = bootcount;
            this.flightId   = flightId;
        }

        @Override
        public void onLogInfo(Manifest response) {
            // The rotation manifest is not used; any successful rotation response, even one with
            // an empty body, starts the download.
            downloadFlightLogs(bootcounts, flightId);
        }
    }

    /**
     * Resolves the flight's local log folder, then requests one manifest per bootcount; the
     * bootcounts are processed in parallel, but the files inside each bootcount's manifest are
     * downloaded strictly one after another.
     */
    private void downloadFlightLogs(List<Integer> bootcounts, String flightId) {
        FlightDao      flightDao  = new FlightDao(context);
        BasicFlightData flight     = flightDao.loadFlightSummary(flightId);
        // The flight must exist locally because its drone serial, takeoff time and name build the
        // target folder.
        if (flight == null) {
            LogManager.getInstance().log("StationRepository", LOGRETRIEVAL, "Getting station logs for flight " + flightId + " is not possible, it can't be found in the database");
            return;
        }
        // A takeoff time of 0 ms means it is unset; returning without any status change leaves the
        // records as they are, so a later call can try again.
        if (flight.getTakeOffUtc().getTime() == 0) {
            LogManager.getInstance().log("StationRepository", LOGRETRIEVAL, "Getting station logs for flight " + flightId + " is not possible, as there is no takeoff time. No way to reach post-flight so they can't get transmitted without a take-off time anyway. We will keep retrying till a take-off time is known");
            return;
        }
        LogManager.getInstance().log("StationRepository", LOGRETRIEVAL, "Getting station logs for flight " + flightId);

        // The takeoff time in milliseconds is part of the folder path, which is why a known
        // takeoff time is required above.
        String logPath = FileHelper.buildStationLogPath(flight.getDroneSerial(),
                flight.getTakeOffUtc().getTime(),
                flight.getFlightName());

        // Each iteration captures its own bootcount, so the callbacks below log and record the
        // right one even though they finish in any order.
        for (int bootcount : bootcounts) {
            apiService.getService().getLogs(bootcount).enqueue(new Callback<Manifest>() {
                @Override
                public void onResponse(Call<Manifest> call, Response<Manifest> response) {
                    // A non-2xx answer ends this bootcount silently: no file is fetched and its
                    // record status is not changed.
                    if (!response.isSuccessful()) {
                        LogManager.getInstance()
                                .log("StationRepository",
                                        LOGRETRIEVAL,
                                        "Getting logs for bootcount " + bootcount + " failed because the response was not successful - error: " + response.code());
                        return;
                    }
                    Manifest manifest = response.body();
                    if (manifest != null) {
                        LogManager.getInstance()
                                .log("StationRepository", LOGRETRIEVAL, "Getting logs for bootcount " + bootcount + " : " + manifest.toString());

                        // A manifest without files leaves the record's status untouched, since the
                        // completion step below only runs from onSuccess.
                        if (manifest.getFiles() != null && manifest.getFiles().size() > 0) {

                            // Downloads the manifest's files one after another, retrying each a limited number of times
                            LogDownloadCallback callback = new LogDownloadCallback() {
                                // Captured once when the manifest arrives; the index and retry
                                // counters below are compared against it.
                                private final int      fileCount   = manifest.getFiles().size();
                                private final FlightLogEntry flightEntry = new FlightLogEntry(flightId,
                                        manifest.getDeviceSerial(),
                                        bootcount,
                                        UploadStatus.UNKNOWN);
                                // Number of files already handled; it starts at 0 because file 0
                                // is started directly below, and it is advanced only in onSuccess.
                                private       int      currentIndex;
                                private       int      retryCount  = 0;

                                @Override
                                public void onSuccess() {
                                    // Each success, including a skipped or given-up file, moves on
                                    // by one and gives the next file fresh retries.
                                    currentIndex++;
                                    retryCount = 0;
                                    // Guards against onSuccess arriving after the last file was
                                    // already handled, which would otherwise read past the end of
                                    // the list and write the status again.
                                    if (currentIndex > fileCount) return;
                                    LogManager.getInstance()
                                            .log("StationRepository", LOGRETRIEVAL, "Retrieved file " + manifest.getFiles()
                                                    .get(currentIndex - 1) + " file " + currentIndex + " of the " + fileCount + " the link logs we must download");

                                    // With two files: file 0 succeeds, index becomes 1 and file 1
                                    // is started; file 1 succeeds, index becomes 2, which equals
                                    // the count, so the status is written once.
                                    if (currentIndex == fileCount) { //No need to call back if it was the last file
                                        // The auto-upload setting is read when the last file
                                        // finishes, not when the download started.
                                        if (UnitSettings.isLogAutoUpload(context)) {
                                            LogManager.getInstance()
                                                    .log("StationRepository", LOGRETRIEVAL, "All logs have been retrieved, setting to state TO_BE_UPLOADED");
                                            FlightRecordStore.updateStatus(new FlightLogEntry(flightEntry.getName(),
                                                    flightEntry.getPath(),
                                                    flightEntry.getSize(),
                                                    UploadStatus.TO_BE_UPLOADED));
                                        } else {
                                            LogManager.getInstance()
                                                    .log("StationRepository", LOGRETRIEVAL, "All logs have been retrieved, setting to state DO_NOT_UPLOAD");
                                            FlightRecordStore.updateStatus(new FlightLogEntry(flightEntry.getName(),
                                                    flightEntry.getPath(),
                                                    flightEntry.getSize(),
                                                    UploadStatus.DO_NOT_UPLOAD));
                                        }
                                    } else {
                                        // currentIndex now points at the next file, because it was
                                        // incremented before this branch.
                                        FileEntry f = manifest.getFiles().get(currentIndex);
                                        downloadLogFile(f.getFileName(), new File(logPath), f.getMd5Sum(), this);
                                    }
                                }

                                @Override
                                public void onRetry() {
                                    // A retry after every file has been handled is ignored.
                                    if (currentIndex >= fileCount) return;
                                    retryCount++;
                                    // Each file is fetched at most three times: failures bump the
                                    // count to 1 and 2 with a retry each, and the third failure
                                    // reaches 3 and gives up.
                                    if (retryCount < 3) {
                                        FileEntry f = manifest.getFiles().get(currentIndex);
                                        LogManager.getInstance()
                                                .log("StationRepository", LOGRETRIEVAL, "Retrying to download log " + f.getFileName());
                                        downloadLogFile(f.getFileName(), new File(logPath), f.getMd5Sum(), this);
                                    } else {
                                        // Giving up counts as success, so the remaining files
                                        // still download and the status is still written even
                                        // though this file is missing locally.
                                        retryCount = 0;
                                        LogManager.getInstance()
                                                .log("StationRepository", LOGRETRIEVAL, "Retried enough to download logfile, we will consider this file as downloaded and move on to the next file. You'll have to manually retrieve this log file");
                                        onSuccess();
                                    }
                                }
                            };

                            // Starts the chain with the first file; every later file is started
                            // from onSuccess of the one before.
                            FileEntry f = manifest.getFiles().get(0);
                            downloadLogFile(f.getFileName(), new File(logPath), f.getMd5Sum(), callback);
                        }
                    }
                }

                @Override
                public void onFailure(Call<Manifest> call, Throwable t) {
                    LogManager.getInstance()
                            .log("StationRepository", LOGRETRIEVAL, "Getting logs for bootcount " + bootcount + " failed " + t.getMessage());
                }
            });
        }
    }

    /**
     * The callback runs only on a successful HTTP answer; a failure or error code ends the chain
     * here without downloading anything.
     */
    private void rotateLogs(LogInfoCallback callback) {
        LogManager.getInstance().log("StationRepository", LOGRETRIEVAL, "Rotate logs");
        apiService.getService().rotateLogs().enqueue(new Callback<Manifest>() {
            @Override
            public void onResponse(Call<Manifest> call, Response<Manifest> response) {
                if (!response.isSuccessful()) {
                    LogManager.getInstance()
                            .log("StationRepository",
                                    LOGRETRIEVAL,
                                    "Rotate logs failed because the response was not successful - error: " + response.code());
                    return;
                }
                Manifest manifest = response.body();

                // A null body is logged but still counts as success.
                if (manifest != null) {
                    LogManager.getInstance().log("StationRepository", LOGRETRIEVAL, "Rotate logs successful " + manifest
                            .toString());
                } else {
                    LogManager.getInstance().log("StationRepository", LOGRETRIEVAL, "Rotate logs successful but no valid response was given");
                }

                // Passes the manifest on even when it is null, so callbacks must not rely on it.
                callback.onLogInfo(manifest);
            }

            @Override
            public void onFailure(Call<Manifest> call, Throwable t) {
                LogManager.getInstance().log("StationRepository", LOGRETRIEVAL, "Rotate logs failed " + t.getMessage());
            }
        });
    }

    /**
     * Shared first step of all three public entry points; on any failure the listener is never
     * called.
     */
    private void requestCurrentLogInfo(BootcountListener listener) {
        apiService.getService().getAllLogs().enqueue(new Callback<Manifest>() {
            @Override
            public void onResponse(Call<Manifest> call, Response<Manifest> response) {
                if (!response.isSuccessful()) {
                    LogManager.getInstance()
                            .log("StationRepository",
                                    LOGRETRIEVAL,
                                    "getStationCurrentLogInfo failed because the response was not successful - error: " + response.code());
                    return;
                }
                Manifest manifest = response.body();

                if (manifest != null) {
                    LogManager.getInstance()
                            .log("StationRepository",
                                    LOGRETRIEVAL,
                                    "Current bootcount of the station " + manifest.toString());
                    // The listener gets the station's current bootcount and serial from this
                    // manifest, not from any stored record.
                    listener.onBootcount(manifest.getBootCount(), manifest.getDeviceSerial());
                } else {
                    LogManager.getInstance()
                            .log("StationRepository",
                                    LOGRETRIEVAL,
                                    "getStationCurrentLogInfo successful but no valid response was given");
                }
            }

            @Override
            public void onFailure(Call<Manifest> call, Throwable t) {
                LogManager.getInstance()
                        .log("StationRepository",
                                LOGRETRIEVAL,
                                "getStationCurrentLogInfo failed " + t.getMessage());
            }
        });
    }

    /**
     * Package-private and final; each call ends in at most one of callback.onSuccess or
     * callback.onRetry, and in none when the HTTP call fails or returns an error or empty body.
     */
    final void downloadLogFile(String logName, File logPath, String checksum, final LogDownloadCallback callback) {
        //Don't download a file that is currently being written by the station, there is no checksum yet for it
        if (checksum == null || checksum.isEmpty()) {
            LogManager.getInstance()
                    .log("StationRepository",
                            LOGRETRIEVAL,
                            "Not downloading the file " + logName + " since it's the current file the link writes in as the " + "checksum is empty");
            callback.onSuccess();
            return;
        }

        LogManager.getInstance()
                .log("StationRepository",
                        LOGRETRIEVAL,
                        "Getting station log " + logName + " with expected checksum " + checksum);

        // logName comes from the station's manifest, so it may contain path parts that leave
        // logPath.
        final File logFile = new File(logPath, logName);

        //Only write log files inside the log folder
        if (!isInsideFolder(logPath, logFile)) {
            LogManager.getInstance()
                    .logCategories("StationRepository",
                            EnumSet.of(UPDATE, ERROR),
                            "Not downloading the file " + logName + " since it does not resolve inside " + logPath.toString());
            callback.onSuccess();
            return;
        }

        //No need to download what we don't need
        if (logFile.exists()) {
            LogManager.getInstance()
                    .log("StationRepository", LOGRETRIEVAL, "The file " + logFile.toString() + " already exists so no need to download it");
            callback.onSuccess();
            return;
        }

        // The HTTP request is made only after the checksum, folder and existence checks above have
        // passed.
        apiService.getService().getLogFile(logName).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                // Returning here calls neither callback method, so no later file of this manifest
                // is started and its record status is not updated.
                if (!response.isSuccessful() || response.body() == null) {
                    LogManager.getInstance()
                            .logCategories("StationRepository",
                                    EnumSet.of(UPDATE, ERROR),
                                    "Error during retrieve link log - error: " + response.code());
                    return;
                }

                FileOutputStream outputStream = null;
                boolean alreadyExists = false;
                try {

                    // Checked again because the file may have been created while the request was
                    // running, for example by another bootcount of the same flight writing into
                    // the same folder.
                    if (logFile.exists()) {
                        LogManager.getInstance()
                                .log("StationRepository", LOGRETRIEVAL, "The file " + logFile.toString() + " already exists so no need to download it");
                        alreadyExists = true;
                        callback.onSuccess();
                        // A return here still passes through the finally block below, which
                        // skips the checksum check for the existing file.
                        return;
                    }

                    //create folder if necessary
                    if (!logPath.exists()) {
                        //noinspection ResultOfMethodCallIgnored
                        logPath.mkdirs();
                    }

                    //noinspection ResultOfMethodCallIgnored
                    logFile.createNewFile();
                    // Opening the stream truncates anything already in the file before the body is
                    // written.
                    outputStream = new FileOutputStream(logFile);
                    InputStream fis         = response.body().byteStream();
                    byte[]      buffer      = new byte[1024];
                    int         bytesRead   = 0;
                    // read returns -1 at the end of the stream; with a 1024-byte buffer it never
                    // returns 0, so the loop stops only at the end.
                    while ((bytesRead = fis.read(buffer)) > 0) {
                        outputStream.write(buffer, 0, bytesRead);
                    }
                } catch (Exception e) {
                    LogManager.getInstance()
                            .logCategories("StationRepository",
                                    EnumSet.of(UPDATE, ERROR),
                                    "Exception during retrieve link log: " + e.toString());
                    // An exception does not call the callback itself; the checksum step in the
                    // finally block then sees the partial or empty file, deletes it and retries.
                    e.printStackTrace();
                } finally {
                    // The body is non-null here because the null case returned before the try
                    // block.
                    response.body().close();
                    if(outputStream!=null) {
                        try {
                            outputStream.flush();
                            outputStream.close();
                        } catch (IOException e) {
                            LogManager.getInstance()
                                    .logCategories("StationRepository",
                                            EnumSet.of(UPDATE, ERROR),
                                            "Exception during retrieve link log: " + e.toString());
                            e.printStackTrace();
                        }
                    }

                    //Check that the file is ok
                    String md5sum = FileHelper.computeMd5(logFile.getAbsolutePath());
                    // The MD5 sum has already been computed in every case; for an existing file it
                    // is not used.
                    if (alreadyExists) {
                        // The existing file was already reported as done above.
                    } else if (checksum.equals(md5sum)) {
                        // Only a file whose MD5 sum matches the manifest's checksum advances the
                        // chain.
                        callback.onSuccess();
                    } else {
                        LogManager.getInstance()
                                .log("StationRepository", LOGRETRIEVAL, "The expected checksum was " + checksum + " but the calculated was " + md5sum + " so retrying to download this log");
                        //noinspection ResultOfMethodCallIgnored
                        logFile.delete();
                        // The mismatching file is deleted first, otherwise the next attempt would
                        // see it as already present and skip the download.
                        callback.onRetry();
                    }
                }
            }

            // A transport failure is only logged; neither callback method runs, so the chain for
            // this manifest stops.
            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                LogManager.getInstance()
                        .logCategories("StationRepository",
                                EnumSet.of(UPDATE, ERROR),
                                "Error trying to retrieve link log: " + t.getMessage());
            }
        });
    }

    /**
     * Compares canonical paths, so ".." parts and symbolic links are resolved before the check.
     */
    private static boolean isInsideFolder(File folder, File file) {
        try {
            String base   = folder.getCanonicalPath();
            String target = file.getCanonicalPath();
            // Adding the separator keeps a sibling with a longer name out: with base "/logs/a" the
            // prefix is "/logs/a/", so "/logs/ab/f" is rejected while "/logs/a/f" is accepted.
            String prefix = base.endsWith(File.separator) ? base : base + File.separator;
            return target.startsWith(prefix);
        } catch (IOException e) {
            // A path that cannot be resolved is treated as outside, so that file is skipped.
            return false;
        }
    }

    /**
     * onSuccess moves the sequence on to the next file, whether the file was downloaded or
     * skipped; onRetry asks for the same file again.
     */
    interface LogDownloadCallback {

        void onSuccess();

        void onRetry();
    }

    /**
     * Called only when log rotation succeeds, with a manifest that may be null.
     */
    public interface LogInfoCallback {

        void onLogInfo(Manifest ManifestModel);
    }

    /**
     * Receives the station's current bootcount and device serial from its manifest.
     */
    public interface BootcountListener {

        void onBootcount(int bootCount, String deviceSerial);
    }
}
