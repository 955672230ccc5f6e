/*
 * Uploads flight statistics and logs from a single background thread. upload starts one pass only
 * when none is queued or running. The pass needs Wi-Fi and a reachable log server, then sends
 * stats for pending flights, app logs for flights the repository lists as uploaded, and station
 * logs for every flight in the record store. The queue methods put single uploads on the same
 * executor, so all work runs one task at a time in submission order.
 */
package com.dalvetia.goldilocks.logupload;

import android.app.Application;

import com.dalvetia.goldilocks.helpers.NetworkChecker;
import com.dalvetia.goldilocks.logging.LogManager;
import com.dalvetia.goldilocks.models.database.dao.FlightRecordStore;

import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import okhttp3.HttpUrl;

public final class LogUploader {

    private final FlightLogRepository store;
    private final Executor executor;
    private final AtomicBoolean uploading = new AtomicBoolean(false);
    private final NetworkChecker connectivity;

    public LogUploader(Application application) {
        this.store = new FlightLogRepository(application);
        this.executor = Executors.newSingleThreadExecutor();
        connectivity = new NetworkChecker(application);
    }

    public void upload() {
        // getAndSet returns the old value, so a call while a pass is queued or running is dropped
        // rather than queued again.
        if (!uploading.getAndSet(true)) {
            executor.execute(this::uploadPending);
        }
    }

    private void uploadPending() {

        String server = FlightLogRepository.getServerHost();
        // A run pointed at another log server (goldilocks.flightlogs.url) probes that server's host
        // and port instead of port 80 of the cloud host.
        HttpUrl other = HttpUrl.parse(System.getProperty("goldilocks.flightlogs.url", ""));
        if (!connectivity.isWifiConnected() || !(other == null ? connectivity.isHostReachable(server)
                : connectivity.isHostReachable(other.host(), other.port()))) {
            // The flag is cleared on this early return too, otherwise later upload calls would
            // never run.
            uploading.set(false);
            return;
        }

        try {
            List<String> idrs = store.getPendingFlightIds();
            LogManager.getInstance().log("LogUploader", LogManager.LogCategory.LOGRETRIEVAL, "Flight stats to upload: " + idrs.size() + " flights");
            for (String flightId : idrs) {
                store.uploadFlightStats(flightId);
            }

            idrs = store.getUploadedFlightIds();
            LogManager.getInstance().log("LogUploader", LogManager.LogCategory.LOGRETRIEVAL, "Flight app logs to upload: " + idrs.size() + " flights");
            for (String flightId : idrs) {
                store.uploadFlightLogs(flightId, false);
            }

            // Station logs come from the record store's flight list rather than the repository.
            idrs = FlightRecordStore.getFlightIds();

            LogManager.getInstance().log("LogUploader", LogManager.LogCategory.LOGRETRIEVAL, "Flight station logs to upload: " + idrs.size() + " flights");

            for (String flightId : idrs) {
                store.uploadFlightLogs(flightId, true);
            }


        } finally {
            // In finally so an exception from any upload still clears the flag.
            uploading.set(false);
        }
    }

    private void uploadFlight(String flightId) {
        store.uploadFlightStats(flightId);
    }

    /**
     * Queued single uploads skip both the connectivity check and the uploading flag.
     */
    public void queueFlight(String flightId) {
        executor.execute(() -> uploadFlight(flightId));
    }

    private void uploadAppLog(String flightId) {
        store.uploadFlightLogs(flightId, false);
    }

    public void queueAppLog(String flightId) {
        executor.execute(() -> uploadAppLog(flightId));
    }

    private void uploadStationLog(String flightId) {
        store.uploadFlightLogs(flightId, true);
    }

    public void queueStationLog(String flightId) {
        executor.execute(() -> uploadStationLog(flightId));
    }
}
