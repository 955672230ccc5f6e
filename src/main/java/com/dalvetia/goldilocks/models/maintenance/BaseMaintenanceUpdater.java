/*
 * Shared base for device maintenance updaters. It holds the Android context and a volatile stop
 * flag, and it downloads firmware through FirmwareUpdater. It also sends an upgrade file to the
 * device with an HTTP PUT to getBaseUrl() + "/upgrade" on a background thread. Subclasses supply
 * the base URL and must set context before transmitUpgrade runs, because its error messages are
 * loaded from it. Progress, messages and results go back through the nested listener interfaces.
 * cancel() sets the stop flag, which both the upload loop and the reply-reading loop check between
 * steps.
 */
package com.dalvetia.goldilocks.models.maintenance;

import android.app.Activity;
import android.content.Context;

import com.delair.delairflightdeck.R;
import com.dalvetia.goldilocks.logging.LogManager;
import com.dalvetia.goldilocks.models.firmware.FirmwareUpdater;
import com.dalvetia.goldilocks.models.versions.ProgressReport;
import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.EnumSet;

public abstract class BaseMaintenanceUpdater {
    /**
     * Set by subclasses. transmitUpgrade reads string resources from it for the user-facing error
     * messages, so it must be non-null before a transfer starts.
     */
    protected Context context;
    /**
     * Volatile because cancel() is called from a different thread than the upload thread that
     * polls it. It starts false, so isRunning() returns true even before any transfer has begun.
     */
    protected volatile boolean stopped = false;

    /**
     * The codes of these values are shown to the user inside error messages; for example, a status
     * reply with no body is reported with code 1 (MALFORMED_JSON).
     */
    protected enum ResponseError {
        MALFORMED_JSON(1),
        EMPTY_RESPONSE(2),
        UNKNOWN(-1);

        int code;

        ResponseError(final int errorCode) {
            code = errorCode;
        }

        public int getCode() {
            return code;
        }
    }

    /**
     * Reason handed to DownloadListener.onFailure when a firmware download does not succeed.
     */
    public enum DownloadError {
        NO_CONNECTION(0),
        INVALID_FILE(1);

        int downloadError;

        DownloadError(final int errorCode) {
            downloadError = errorCode;
        }

        public int getError() {
            return downloadError;
        }
    }

    /**
     * Delegates to a new FirmwareUpdater on each call. LinkUpdater later finds the cached file
     * with the same type prefix, version and package type, so these three values must stay in step
     * with that lookup.
     */
    protected void startDownload(final String type, final String version, final String packageType,
                                 final DownloadListener listener, final Activity activity) {
        final FirmwareUpdater updater = new FirmwareUpdater();
        updater.startUpdate(type, version, packageType, listener, activity, true);
    }

    /**
     * Only requests a stop. The worker notices it before its next chunk or reply line; a read or
     * write that is already blocked is not interrupted.
     */
    public void cancel() {
        stopped = true;
    }

    public boolean isRunning() {
        return !stopped;
    }

    public interface VersionListener {
        void onVersionOk();

        void onVersionMismatch(String expected, String result);

        void onVersionError(String error);
    }

    /**
     * Called from the upload thread started by transmitUpgrade, not from the caller's thread, so
     * any UI work done here has to be posted back to the main thread.
     */
    public interface UpdateListener {
        void onProgress(final ProgressReport progressReport);

        void onMessage(final String message);

        void onCompleted(final boolean result);

        void onUpdateResult(final boolean result);
    }

    public interface DownloadListener {
        void onSuccess();

        void onFailure(final DownloadError error);

        void onCancelled();
    }

    public enum Availability {
        NOT_AVAILABLE(0),
        AVAILABLE(1),
        AVAILABLE_NOT_OK(2);
        int availabilityCode;

        Availability(final int code) {
            availabilityCode = code;
        }
    }

    public abstract String getBaseUrl();

    /**
     * Returns at once and runs all network work on a new thread. Progress reaches the listener
     * through onProgress, both during the upload and from JSON lines in the reply. A non-200
     * status or any exception reaches it as onMessage with a localized text.
     */
    protected void transmitUpgrade(final File data, final BaseMaintenanceUpdater.UpdateListener listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Reset here so that a cancel() from an earlier transfer does not stop this
                    // one. A cancel() made after start() but before this line runs is overwritten
                    // and has no effect.
                    stopped = false;
                    OutputStream os = null;
                    InputStream is = null;
                    BufferedReader reader = null;
                    HttpURLConnection connection = null;
                    try {
                        final URL url = new URL(getBaseUrl() + "/upgrade");
                        connection = (HttpURLConnection) url.openConnection();
                        // Waits up to 120 s for data from the device and up to 60 s to connect.
                        connection.setReadTimeout(120000);
                        connection.setConnectTimeout(60000);
                        connection.setRequestMethod("PUT");
                        connection.setDoInput(true);
                        connection.setDoOutput(true);
                        // Streams the body with a known Content-Length instead of buffering the
                        // whole file in memory first.
                        connection.setFixedLengthStreamingMode(data.length());
                        os = connection.getOutputStream();
                        LogManager.getInstance().log("MaintenanceRepository", LogManager.LogCategory.UPDATE,
                                "Writing the upgrade data size " + data.length());

                        // The file is sent in chunks of about 1/50 of its size to report the progress
                        final byte[] fileData = new byte[(int) (data.length() / 50)];
                        is = new FileInputStream(data);
                        int progressStep = 0;
                        int maxSteps = 50;
                        // Ends early on cancel; otherwise it ends when read returns -1 at the end
                        // of the file.
                        while (!stopped) {
                            final int len = is.read(fileData, 0, fileData.length);
                            if (len <= 0) {
                                break;
                            }
                            os.write(fileData, 0, len);
                            // Flushing each chunk pushes it onto the connection before the
                            // progress for that chunk is reported.
                            os.flush();
                            progressStep++;

                            // A file whose size is not a multiple of 50 yields one extra remainder
                            // chunk. For example, 1005 bytes gives 20-byte chunks: 50 full chunks
                            // and a 51st of 5 bytes, and only steps 1 to 50 are reported.
                            if (progressStep <= maxSteps) {

                                final ProgressReport progressReport = new ProgressReport();

                                progressReport.setStatus("progress");
                                progressReport.setStep("transmit");
                                progressReport.setValue(progressStep);
                                listener.onProgress(progressReport);
                            }
                        }
                        LogManager.getInstance().log("MaintenanceRepository", LogManager.LogCategory.UPDATE,
                                "Upgrade data is written");

                        // Blocks until the device answers, bounded by the read timeout.
                        final int responseCode = connection.getResponseCode();
                        if (responseCode == 200) {
                            reader = new BufferedReader(
                                    new InputStreamReader(connection.getInputStream()));
                            // Reads the reply line by line until the end of the stream or a
                            // cancel. Lines starting with { are parsed as ProgressReport JSON and
                            // forwarded as is; any other line causes a 100 ms pause before the
                            // next read.
                            while (!stopped) {
                                final String line = reader.readLine();
                                if (line == null) {
                                    break;
                                } else if (line.length() > 0 && line.startsWith("{")) {
                                    LogManager.getInstance().log("MaintenanceRepository", LogManager.LogCategory.UPDATE,
                                            "Received answer: " + line);
                                    final Gson gson = new Gson();
                                    final ProgressReport progressReport = gson.fromJson(line, ProgressReport.class);
                                    listener.onProgress(progressReport);
                                } else {
                                    Thread.sleep(100);
                                }
                            }
                        } else {
                            LogManager.getInstance().logCategories("MaintenanceRepository",
                                    EnumSet.of(LogManager.LogCategory.UPDATE, LogManager.LogCategory.ERROR),
                                    "Error transmitting the data, response code: " + responseCode);
                            listener.onMessage(context.getString(R.string.maintenance_update_error_specific_transmit, responseCode));
                        }
                    } catch (final Exception e) {
                        LogManager.getInstance().logCategories("MaintenanceRepository",
                                EnumSet.of(LogManager.LogCategory.UPDATE, LogManager.LogCategory.ERROR), "Exception during perform update: " + e.toString());
                        e.printStackTrace();
                        listener.onMessage(context.getString(R.string.maintenance_update_error_transmit));
                    } finally {
                        if (os != null) {
                            os.close();
                        }
                        if (is != null) {
                            is.close();
                        }
                        if (reader != null) {
                            reader.close();
                        }
                        if (connection != null) {
                            connection.disconnect();
                        }
                    }
                } catch (final Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }
}
