/*
 * Runs the wizard step that updates the station over wifi through a LinkUpdater. begin downloads a
 * regular and a maintenance package; the maintenance result sets checked, which picks between a
 * direct update and a two-stage flow (maintenance update, reconnect, then regular update). goNext
 * moves currentStep through the MaintenanceStep values, asking for the device version and starting
 * transfers. Transfers run on background threads and report to a TransferListener, which scales
 * progress, arms 60-second timeouts, waits for the station to reappear and checks its version
 * again. State lives in superclass fields; markBusy sets the busy flag and notifyStateChanged
 * clears it.
 */
package com.dalvetia.goldilocks.ui.maintenance.droneupdate;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Build;

import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;

import com.delair.delairflightdeck.R;
import com.dalvetia.goldilocks.GoldilocksApplication;
import com.dalvetia.goldilocks.activities.BaseActivity;
import com.dalvetia.goldilocks.helpers.GeoUtils;
import com.dalvetia.goldilocks.helpers.LocationHelper;
import com.dalvetia.goldilocks.logging.LogManager;
import com.dalvetia.goldilocks.models.FlightConstants;
import com.dalvetia.goldilocks.models.maintenance.BaseMaintenanceUpdater;
import com.dalvetia.goldilocks.models.maintenance.LinkUpdater;
import com.dalvetia.goldilocks.models.versions.KeyValue;
import com.dalvetia.goldilocks.models.versions.ProgressReport;
import com.dalvetia.goldilocks.receivers.ConnectionChangeReceiver;

import java.util.EnumSet;
import java.util.Timer;
import java.util.TimerTask;

public final class StationUpdateViewModel extends MaintenanceWizardStep {
    private static final String TAG = "UpdateStationViewModel";
    /**
     * Preference key holding the time in milliseconds of the last recorded station update failure;
     * 0 means no pending wait.
     */
    private static final String PREF_DELAY_UPDATE_STATION_VERSION = "PREF_DELAY_UPDATE_STATION_VERSION";
    // Minimum time to wait after a failed station update before trying again (10 minutes)
    private static final long MAX_DELAY_RC0_UPDATE = 600000L;

    /**
     * Runs all station work used here: package downloads, version checks, the two kinds of
     * transfer and cancel.
     */
    private LinkUpdater stationController;
    private BaseActivity activity;
    /**
     * Pair of the expected ctu and sensor versions, set into primaryInfo or secondaryInfo when a
     * check finds them current.
     */
    private final KeyValue currentVersion;
    /**
     * Listener of the transfer in progress, replaced on each new transfer thread.
     */
    private BaseMaintenanceUpdater.UpdateListener transfer;

    public StationUpdateViewModel(BaseActivity activity,
                                  LinkUpdater stationController) {
        context = activity.getApplicationContext();
        this.activity = activity;
        this.stationController = stationController;
        label = context.getResources()
                .getString(R.string.maintenance_update_perform_transmit_link);

        currentVersion = new KeyValue(FlightConstants.ctuVersion.toString(),
                                  FlightConstants.sensorVersion.toString());
    }

    /**
     * Each call does at most one transition. Steps of the first switch only move currentStep and
     * never start an update; the second stage runs only for version and update steps and picks its
     * branch by checked. notifyStepChanged runs on every call, even when no step changed.
     */
    @Override
    public void goNext() {
        boolean next = true;

        switch (currentStep) {
            case NO_MAINT_CHECK_UPDATE_FILE:
            case MAINT_CHECK_UPDATE_FILE:
                // Both file-check steps lead to NO_MAINT_DEVICE_MAINTENANCE whatever checked
                // holds.
                currentStep = MaintenanceStep.NO_MAINT_DEVICE_MAINTENANCE;
                next = false;
                break;
            case NO_MAINT_DEVICE_MAINTENANCE:
            case MAINT_DEVICE_MAINTENANCE:
                // notifyChangeListeners starts a version request only when canUpdate passes; on
                // failure the step stays, so the user can retry once on the right network.
                if (notifyChangeListeners()) {
                    if (!checked) {
                        currentStep = MaintenanceStep.NO_MAINT_CHECK_DEVICE_VERSION;
                    } else {
                        currentStep = MaintenanceStep.MAINT_CHECK_DEVICE_VERSION;
                    }
                }
                next = false;
                break;
            default:
                break;
        }

        if (next) {
            // Reads the last failure time; the default 0 makes the difference below far larger
            // than the wait, so no wait applies.
            long delaySeconds = PreferenceManager.getDefaultSharedPreferences(GoldilocksApplication.getAppContext())
                    .getLong(PREF_DELAY_UPDATE_STATION_VERSION, 0);

            // Despite the name, this holds milliseconds elapsed since the stored failure.
            delaySeconds = System.currentTimeMillis() - delaySeconds;

            if (!checked) {
                switch (currentStep) {
                    case NO_MAINT_CHECK_DEVICE_VERSION:
                        // AVAILABLE_NOT_OK is set only by onVersionOk callbacks, so an up-to-date
                        // station ends the wizard without a transfer.
                        if (getDeviceStatus() ==
                                BaseMaintenanceUpdater.Availability.AVAILABLE_NOT_OK) {
                            notifyLastStepDone();
                        } else if (delaySeconds < MAX_DELAY_RC0_UPDATE) {
                            // Shows the remaining wait in whole minutes, rounded up by the +1.
                            // Example: failure 4 minutes ago gives 240000 ms elapsed, 360000 ms
                            // remaining, 360000 / 60 / 1000 = 6, plus 1 = 7 minutes.
                            GeoUtils.showToast(activity,
                                               context.getResources()
                                                       .getQuantityString(
                                                               R.plurals.maintenance_rc0_update_delay,
                                                               (int) (MAX_DELAY_RC0_UPDATE -
                                                                        delaySeconds) / 60 / 1000 +
                                                                              1,
                                                               (MAX_DELAY_RC0_UPDATE -
                                                                        delaySeconds) / 60 / 1000 +
                                                                       1));
                        } else {
                            // The step advances only if the transfer started; if canUpdate fails,
                            // a later goNext retries this check.
                            if (startUpdateDevice()) {
                                currentStep = MaintenanceStep.NO_MAINT_UPDATE_DEVICE;
                            }
                        }
                        break;
                    // Reached once the update transfer has begun; the next goNext closes the
                    // wizard.
                    case NO_MAINT_UPDATE_DEVICE:
                        notifyLastStepDone();
                        break;
                    default:
                        break;
                }
            } else {
                switch (currentStep) {
                    case MAINT_CHECK_DEVICE_VERSION:
                        if (getDeviceStatus() ==
                                BaseMaintenanceUpdater.Availability.AVAILABLE_NOT_OK) {
                            notifyLastStepDone();
                        } else if (delaySeconds < MAX_DELAY_RC0_UPDATE) {
                            GeoUtils.showToast(activity,
                                               context.getResources()
                                                       .getQuantityString(
                                                               R.plurals.maintenance_rc0_update_delay,
                                                               (int) (MAX_DELAY_RC0_UPDATE -
                                                                        delaySeconds) / 60 / 1000 +
                                                                              1,
                                                               (MAX_DELAY_RC0_UPDATE -
                                                                        delaySeconds) / 60 / 1000 +
                                                                       1));
                        } else {
                            // secondaryInfo holds the version reported by requestVersion; when its
                            // value already equals the sensor version, the maintenance stage is
                            // not needed and the regular update starts directly.
                            if (FlightConstants.sensorVersion.toString()
                                    .equals(secondaryInfo.getValue())) {
                                LogManager.getInstance()
                                        .log(TAG, LogManager.LogCategory.UPDATE,
                                             "Skipping station maintenance update");

                                if (startUpdateDevice()) {
                                    currentStep = MaintenanceStep.MAINT_UPDATE_DEVICE_AFTERMAINT;
                                }
                            } else {
                                // Otherwise the maintenance update runs first; verifyVersion later
                                // calls goNext at MAINT_UPDATE_DEVICE_MAINT to start the regular
                                // update.
                                if (startMaintenanceUpdate()) {
                                    currentStep = MaintenanceStep.MAINT_UPDATE_DEVICE_MAINT;
                                }
                            }
                        }
                        break;
                    // Entered from verifyVersion after the maintenance stage checks out; runs the
                    // regular update on the now-reachable station.
                    case MAINT_UPDATE_DEVICE_MAINT:
                        if (startUpdateDevice()) {
                            currentStep = MaintenanceStep.MAINT_UPDATE_DEVICE_AFTERMAINT;
                        }
                        break;
                    case MAINT_UPDATE_DEVICE_AFTERMAINT:
                        notifyLastStepDone();
                        break;
                    default:
                        break;
                }
            }
        }

        notifyStepChanged();
    }

    /**
     * Maps a step number to its page. File, maintenance and version steps share one fragment for
     * both flows; other steps show the regular perform page, except MAINT_UPDATE_DEVICE_MAINT when
     * checked.
     */
    @Override
    public Fragment createPage(int step) {
        if (step == MaintenanceStep.NO_MAINT_CHECK_UPDATE_FILE.getStep() ||
                    step == MaintenanceStep.MAINT_CHECK_UPDATE_FILE.getStep()) {
            return StationUpdateFileFragment.newInstance();
        } else if (step == MaintenanceStep.NO_MAINT_DEVICE_MAINTENANCE.getStep() ||
                           step == MaintenanceStep.MAINT_DEVICE_MAINTENANCE.getStep()) {
            return StationUpdateMaintenanceFragment.newInstance();
        } else if (step == MaintenanceStep.NO_MAINT_CHECK_DEVICE_VERSION.getStep() ||
                           step == MaintenanceStep.MAINT_CHECK_DEVICE_VERSION.getStep()) {
            return StationUpdateVersionFragment.newInstance();
        } else {
            if (!checked) {
                return StationUpdatePerformFragment.newInstance();
            } else {
                if (step == MaintenanceStep.MAINT_UPDATE_DEVICE_MAINT.getStep()) {
                    return StationUpdateMaintenancePerformFragment.newInstance();
                } else {
                    return StationUpdatePerformFragment.newInstance();
                }
            }
        }
    }

    /**
     * Marks busy before the downloads start, so the page shows work in progress until a download
     * callback clears it through notifyStateChanged.
     */
    public void begin(Activity activity) {
        markBusy();
        checkUpdateFile(activity);
    }

    /**
     * Returns whether a version request was started; false means canUpdate refused and has already
     * shown its toast if needed.
     */
    public boolean notifyChangeListeners() {
        if (canUpdate()) {
            markBusy();
            requestVersion();

            return true;
        }

        return false;
    }

    /**
     * Checks the station version again after a failed maintenance stage. The sensor-version match
     * is accepted as ready; other mismatches restart the maintenance transfer.
     */
    public void retryMaintenance() {
        if (!canUpdate()) {
            return;
        }

        LogManager.getInstance()
                .log(TAG, LogManager.LogCategory.UPDATE, "Retry station maintenance update");

        markBusy();

        startTime = System.currentTimeMillis();

        stationController.checkVersion(FlightConstants.ctuVersion.toString(),
                                       FlightConstants.sensorVersion.toString(),
                                       new BaseMaintenanceUpdater.VersionListener() {
                                           @Override
                                           public void onVersionMismatch(String type,
                                                                         String version) {
                                               // The station already reports the sensor version, so
                                               // the maintenance stage counts as done and
                                               // updateAvailable lets the user go on.
                                               if (FlightConstants.sensorVersion.toString()
                                                       .equals(version)) {
                                                   updateAvailable = true;
                                                   message = null;
                                                   notifyStateChanged();
                                               } else {
                                                   // busy was set by markBusy above; if the transfer
                                                   // could not start, notifyStateChanged is needed to
                                                   // clear it, while a started transfer keeps the step
                                                   // busy.
                                                   if (!startMaintenanceUpdate()) {
                                                       notifyStateChanged();
                                                   }
                                               }
                                           }

                                           @Override
                                           public void onVersionError(String error) {
                                               updateAvailable = false;
                                               message = error;
                                               deviceStatus = BaseMaintenanceUpdater.Availability.NOT_AVAILABLE;

                                               secondaryInfo = null;
                                               notifyStateChanged();
                                           }

                                           @Override
                                           public void onVersionOk() {
                                               updateAvailable = true;
                                               secondaryInfo = currentVersion;
                                               deviceStatus = BaseMaintenanceUpdater.Availability.AVAILABLE_NOT_OK;

                                               message = null;
                                               notifyStateChanged();
                                           }
                                       });
    }

    /**
     * Same check as retryMaintenance, but a mismatch whose type equals the ctu version is
     * accepted, and other mismatches restart the regular update.
     */
    public void retryUpdate() {
        if (!canUpdate()) {
            return;
        }

        LogManager.getInstance()
                .log(TAG, LogManager.LogCategory.UPDATE, "Retry station update");
        markBusy();

        startTime = System.currentTimeMillis();

        stationController.checkVersion(FlightConstants.ctuVersion.toString(),
                                       FlightConstants.sensorVersion.toString(),
                                       new BaseMaintenanceUpdater.VersionListener() {
                                           @Override
                                           public void onVersionMismatch(String type,
                                                                         String version) {
                                               // Compares the type argument, not the version, with
                                               // the ctu version.
                                               if (FlightConstants.ctuVersion.toString()
                                                       .equals(type)) {
                                                   updateAvailable = true;
                                                   message = null;
                                                   notifyStateChanged();
                                               } else {
                                                   if (!startUpdateDevice()) {
                                                       notifyStateChanged();
                                                   }
                                               }
                                           }

                                           @Override
                                           public void onVersionError(String error) {
                                               updateAvailable = false;
                                               message = error;
                                               deviceStatus = BaseMaintenanceUpdater.Availability.NOT_AVAILABLE;

                                               secondaryInfo = null;

                                               notifyStateChanged();
                                           }

                                           @Override
                                           public void onVersionOk() {
                                               updateAvailable = true;
                                               secondaryInfo = currentVersion;
                                               deviceStatus = BaseMaintenanceUpdater.Availability.AVAILABLE_NOT_OK;

                                               message = null;
                                               notifyStateChanged();
                                           }
                                       });
    }

    public void refresh() {
        notifyStepChanged();
    }

    public String getStationVersion() {
        return stationController.getDeviceVersion();
    }

    /**
     * Sets busy before starting performUpdate; the transfer listener later clears it through
     * finish or onMessage.
     */
    private boolean startUpdateDevice() {
        if (canUpdate()) {
            markBusy();
            performUpdate();

            return true;
        }

        return false;
    }

    /**
     * Same as startUpdateDevice, but starts the maintenance transfer.
     */
    private boolean startMaintenanceUpdate() {
        if (canUpdate()) {
            markBusy();
            performMaintenanceUpdate();

            return true;
        }

        return false;
    }

    /**
     * Starts two downloads with separate listeners, so their callbacks may arrive in any order.
     * The maintenance result only sets checked; the regular result sets primaryInfo, updateStatus
     * and message.
     */
    private void checkUpdateFile(Activity activity) {
        startTime = System.currentTimeMillis();
        stationController.startLinkMaintenanceDownload(
                new BaseMaintenanceUpdater.DownloadListener() {
                    @Override
                    public void onSuccess() {
                        // checked picks the two-stage flow in goNext and createPage; cancel or
                        // failure falls back to the regular flow.
                        checked = true;
                        notifyChangesAsync();
                    }

                    @Override
                    public void onCancelled() {
                        checked = false;
                        notifyChangesAsync();
                    }

                    @Override
                    public void onFailure(BaseMaintenanceUpdater.DownloadError error) {
                        checked = false;
                        notifyChangesAsync();
                    }
                }, activity);

        // Only this listener calls notifyStateChanged, so the busy flag from begin clears when the
        // regular package result arrives.
        stationController.startLinkDownload(new BaseMaintenanceUpdater.DownloadListener() {
            @Override
            public void onSuccess() {
                primaryInfo = currentVersion;
                message = null;
                updateStatus = BaseMaintenanceUpdater.Availability.AVAILABLE;
                notifyStateChanged();
            }

            @Override
            public void onCancelled() {
                primaryInfo = null;
                message = context.getString(R.string.maintenance_update_nofile_link);
                updateStatus = BaseMaintenanceUpdater.Availability.NOT_AVAILABLE;
                notifyStateChanged();
            }

            @Override
            public void onFailure(BaseMaintenanceUpdater.DownloadError error) {
                primaryInfo = null;
                // INVALID_FILE gets the corrupt-file message; cancel and every other error report
                // a missing file.
                if (error == BaseMaintenanceUpdater.DownloadError.INVALID_FILE) {
                    message = context.getString(R.string.maintenance_update_corruptfile_link);
                } else {
                    message = context.getString(R.string.maintenance_update_nofile_link);
                }
                updateStatus = BaseMaintenanceUpdater.Availability.NOT_AVAILABLE;
                notifyStateChanged();
            }
        }, activity);
    }

    /**
     * Asks the station for its version; the result sets deviceStatus and secondaryInfo, which
     * goNext reads at the version-check step.
     */
    private void requestVersion() {
        LogManager.getInstance()
                .log(TAG, LogManager.LogCategory.UPDATE, "Requesting the version of the station");
        startTime = System.currentTimeMillis();

        stationController.checkVersion(FlightConstants.ctuVersion.toString(),
                                       FlightConstants.sensorVersion.toString(),
                                       new BaseMaintenanceUpdater.VersionListener() {
                                           @Override
                                           public void onVersionMismatch(String type,
                                                                         String version) {
                                               // A null type is stored as "unknown" so the KeyValue
                                               // always has a key.
                                               if (type == null) {
                                                   type = "unknown";
                                               }
                                               KeyValue kv = new KeyValue(type, version);
                                               secondaryInfo = kv;
                                               deviceStatus = BaseMaintenanceUpdater.Availability.AVAILABLE;
                                               message = null;
                                               // Records the wifi network id in use when the
                                               // station answered; onUpdateResult later reconnects
                                               // to this id after the station restarts.
                                               index = ConnectionChangeReceiver.getNetworkId2();
                                               notifyStateChanged();
                                           }

                                           @Override
                                           public void onVersionError(String error) {
                                               message = error;
                                               deviceStatus = BaseMaintenanceUpdater.Availability.NOT_AVAILABLE;
                                               secondaryInfo = null;
                                               notifyStateChanged();
                                           }

                                           @Override
                                           public void onVersionOk() {
                                               secondaryInfo = currentVersion;
                                               deviceStatus = BaseMaintenanceUpdater.Availability.AVAILABLE_NOT_OK;
                                               message = null;
                                               notifyStateChanged();
                                           }
                                       });
    }

    /**
     * Starts the regular transfer on a new thread, since updateLink is called from it and the
     * caller must not wait.
     */
    private void performUpdate() {
        LogManager.getInstance()
                .log(TAG, LogManager.LogCategory.UPDATE,
                     "Starting to perform the update of the station");

        new Thread() {
            @Override
            public void run() {
                startTime = System.currentTimeMillis();
                // onCompleted is called before the transfer begins to store the mode and arm the
                // 60-second timeout, so a transfer that never reports still ends in onMessage.
                transfer = new TransferListener();
                transfer.onCompleted(false);
                stationController.updateLink(transfer);
            }
        }.start();
    }

    /**
     * Same as performUpdate, but marks the listener as maintenance, which changes progress scaling
     * and what happens at 100%.
     */
    private void performMaintenanceUpdate() {
        LogManager.getInstance()
                .log(TAG, LogManager.LogCategory.UPDATE,
                     "Starting to perform the maintenance update of the station");

        new Thread() {
            @Override
            public void run() {
                startTime = System.currentTimeMillis();

                transfer = new TransferListener();
                transfer.onCompleted(true);
                stationController.updateLinkMaintenance(transfer);
            }
        }.start();
    }

    /**
     * Ends a busy phase. If less than 300 ms passed since startTime it sleeps a full 300 ms first,
     * so the busy state lasts at least that long. Holding lock keeps concurrent callers from
     * interleaving the flag change and notification.
     */
    private void notifyStateChanged() {
        synchronized (lock) {
            if (System.currentTimeMillis() - startTime < 300) {
                try {
                    Thread.sleep(300);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            busy = false;
            notifyChangesAsync();
        }
    }

    // Updating is allowed on the station's maintenance network, or on API 27+ when location is off;
    // otherwise the user is told to connect to the station's wifi.
    private boolean canUpdate() {
        String network = ConnectionChangeReceiver.getNetworkName();
        // The station maintenance network is recognised by name: "LINK01_M" passes, while "LINK01"
        // or "HOME_M" set notContinue.
        boolean notContinue = !network.startsWith("LINK") || !network.endsWith("_M");

        // On API 27 and above with location off the name check is skipped and updating is allowed;
        // the toast shows only when the check blocks.
        if (notContinue && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1 &&
                    !LocationHelper.isLocationEnabled(activity)) {
            notContinue = false;
        } else {
            if (notContinue) {
                GeoUtils.showToast(activity,
                                   context.getResources()
                                           .getString(R.string.maintenance_update_wifi_not_connected_link));
            }
        }
        return !notContinue;
    }

    /**
     * Receives progress and errors of one transfer and drives the finish: timeouts, failure
     * recording, waiting for the station to return and the final version check. Its methods run on
     * transfer, timer and its own threads.
     */
    private class TransferListener implements BaseMaintenanceUpdater.UpdateListener {
        /**
         * Set by onCompleted; chooses the progress scale and whether reaching 100% triggers
         * reconnection or ends the update.
         */
        boolean isMaintenance = false;
        /**
         * A cancelled java.util.Timer cannot schedule again, so every re-arm below creates a new
         * Timer.
         */
        Timer timeoutTimer = new Timer();
        /**
         * Set once the reconnection phase starts; after that, a message arriving during the
         * install phase no longer marks the update failed.
         */
        boolean connectionChecked = false;
        /**
         * Shadows the outer startTime. Reset when the maintenance stage reaches 100%, it bounds
         * the two-minute reconnection window in onUpdateResult.
         */
        long startTime = System.currentTimeMillis();

        @Override
        public void onCompleted(boolean maintenance) {
            isMaintenance = maintenance;
            // Cancels any earlier timeout so only one TimeoutTask is pending per listener.
            timeoutTimer.cancel();
            timeoutTimer = new Timer();
            timeoutTimer.schedule(new TimeoutTask(), 60 * 1000);
        }

        /**
         * Ignored unless busy, so a late timeout or message after completion does nothing. The
         * stored failure time is reset to 0 here, so the next attempt is not delayed. failed is
         * set to the fail flag.
         */
        public void finish(boolean fail) {
            if (!isBusy()) {
                return;
            }

            // Stops the timeout and the transfer before the state is reset.
            timeoutTimer.cancel();
            stationController.cancel();
            updateAvailable = true;
            message = null;
            progress = 0;
            label = context.getResources()
                    .getString(R.string.maintenance_update_perform_transmit_link);
            // failed carries the fail argument.
            failed = fail;

            // Clearing the stored failure time lets the next goNext start an update without the
            // ten-minute wait.
            PreferenceManager.getDefaultSharedPreferences(context)
                    .edit()
                    .putLong(PREF_DELAY_UPDATE_STATION_VERSION, 0)
                    .apply();

            notifyStateChanged();
        }

        @Override
        public void onProgress(ProgressReport progress) {
            if (!isBusy()) {
                return;
            }

            // Any report stops the pending timeout; only transmit progress below re-arms it, so
            // the install steps run without a timeout.
            timeoutTimer.cancel();
            // finished ends true only for non-transmit progress, which tells onMessage the install
            // phase has begun.
            finished = false;

            switch (progress.getStatus()) {
                // A reported error ends the transfer through onMessage, as a timeout does.
                case "error": {
                    LogManager.getInstance()
                            .logCategories(TAG,
                                           EnumSet.of(LogManager.LogCategory.UPDATE,
                                                      LogManager.LogCategory.ERROR),
                                           "Error occured during update: " + progress.getMessage());
                    onMessage(progress.getMessage());
                }
                break;
                case "progress": {
                    if ("transmit".equals(progress.getStep())) {
                        // Each transmit report restarts the 60-second window, so the timeout fires
                        // only after 60 s with no transmit progress.
                        timeoutTimer = new Timer();
                        timeoutTimer.schedule(new TimeoutTask(), 60 * 1000);

                        label = context.getResources()
                                .getString(R.string.maintenance_update_perform_transmit_link);
                        // Transmit values are shown unscaled.
                        StationUpdateViewModel.this.progress = progress.getValue();
                    } else {
                        finished = true;

                        // The install phase fills the second half of the overall progress
                        int value = progress.getValue();
                        if (isMaintenance) {
                            // Example: install value 40 gives 40 * 3 / 10 + 50 = 62 for
                            // maintenance; value 100 gives 80.
                            StationUpdateViewModel.this.progress = ((value * 3) / 10) + 50;
                        } else {
                            // Example: install value 41 gives 41 / 2 + 50 = 70 with integer
                            // division; value 100 gives 100.
                            StationUpdateViewModel.this.progress = (value / 2) + 50;
                        }

                        switch (progress.getStep()) {
                            case "unpack":
                            case "unpack_done":
                                label = context.getResources()
                                        .getString(R.string.maintenance_update_perform_unpack);
                                break;
                            case "verify":
                                label = context.getResources()
                                        .getString(R.string.maintenance_update_perform_verify);
                                break;
                            default:
                                label = context.getResources()
                                        .getString(R.string.maintenance_update_perform_upgrade);
                                break;
                        }

                        // At 100% a regular update ends successfully, while a maintenance update
                        // moves on to waiting for the restarted station.
                        if (100 == value) {
                            if (isMaintenance) {
                                LogManager.getInstance()
                                        .log(TAG, LogManager.LogCategory.UPDATE,
                                             "Maintenance update is complete. We will now attempt to reconnect to the device to check if the version is good and then continue with the actual update of the software");
                                // Starts the two-minute reconnection window counted in
                                // onUpdateResult.
                                startTime = System.currentTimeMillis();
                                // false tells verifyVersion to finish and call goNext rather than
                                // start the regular update itself.
                                onUpdateResult(false);
                            } else {
                                LogManager.getInstance()
                                        .log(TAG, LogManager.LogCategory.UPDATE,
                                             "100% done so the update is complete!");
                                finish(false);
                            }
                        }
                    }
                }
                break;
            }

            // Pushes the new progress and label even when no state change was reported.
            notifyChangesAsync();
        }

        @Override
        public void onMessage(String message) {
            // A message after finish has cleared busy is dropped.
            if (!isBusy()) {
                return;
            }
            timeoutTimer.cancel();
            stationController.cancel();

            // During the install phase, a message before reconnection marks the update failed;
            // once reconnection has begun it is ignored and the reconnect loop decides the
            // outcome.
            if (finished) {
                if (!connectionChecked) {
                    finish(true);
                }
                return;
            }

            // A transfer-phase failure shows the message and clears updateAvailable, so the step
            // cannot go on until a retry succeeds.
            StationUpdateViewModel.this.message = message;
            updateAvailable = false;
            progress = 0;
            label = context.getResources()
                    .getString(R.string.maintenance_update_perform_transmit_link);

            // Only when the station reports the version held in LinkUpdater.VERSION is the failure
            // time stored, which arms the ten-minute wait that goNext checks.
            if (getStationVersion().equals(LinkUpdater.VERSION.toString())) {
                PreferenceManager.getDefaultSharedPreferences(context)
                        .edit()
                        .putLong(PREF_DELAY_UPDATE_STATION_VERSION,
                                 System.currentTimeMillis())
                        .apply();
            }

            notifyStateChanged();
        }

        /**
         * Waits on a new thread for the station's wifi network to return, then checks its version.
         * verifyVersion calls this again on mismatch or error without resetting startTime, so all
         * attempts share one two-minute window.
         */
        @Override
        public void onUpdateResult(final boolean update) {
            timeoutTimer.cancel();
            // From here on, install-phase messages no longer mark the update failed.
            connectionChecked = true;

            new Thread() {
                @Override
                public void run() {
                    WifiManager wifiManager = (WifiManager) context.getApplicationContext()
                            .getSystemService(
                                    Context.WIFI_SERVICE);

                    ConnectivityManager connectivityManager =
                            (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

                    // Loops once per second until the station is verified or the window runs out.
                    boolean unconnectedToStation = true;
                    if (wifiManager != null && connectivityManager != null) {
                        while (unconnectedToStation) {
                            try {
                                Thread.sleep(1000);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }

                            boolean connected = false;
                            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();

                            // Connected means the active network is wifi in CONNECTED state and
                            // its id is valid and equals the id captured by requestVersion.
                            if (networkInfo != null && networkInfo.getTypeName()
                                    .equals("WIFI") && networkInfo.getState()
                                    .equals(NetworkInfo.State.CONNECTED)) {
                                int networkId = wifiManager.getConnectionInfo()
                                        .getNetworkId();
                                if (networkId != WifiConfiguration.INVALID_NETWORK_ID &&
                                            networkId == index) {
                                    connected = true;
                                }
                            }

                            if (connected) {
                                // Within two minutes of startTime the version is checked and the
                                // thread ends; past that, the update is ended as not failed with
                                // progress at 100.
                                if (System.currentTimeMillis() - startTime < 2 * 60 * 1000) {
                                    verifyVersion(update);
                                    return;
                                } else {
                                    unconnectedToStation = false;
                                    LogManager.getInstance()
                                            .log(TAG, LogManager.LogCategory.UPDATE,
                                                 "Timeout reached, giving up on trying to connect to the network");
                                    progress = 100;
                                    finish(false);
                                }
                            } else {
                                // While disconnected, wifi is switched on and a connection to the
                                // captured network is requested on each pass.
                                wifiManager.setWifiEnabled(true);
                                GeoUtils.connectToNetwork(wifiManager, index);
                                // Example: with startTime reset at 100% and the station back after
                                // 45 s, the connected branch runs verifyVersion; if it is still
                                // absent at 120 s, the loop stops here.
                                if (System.currentTimeMillis() - startTime >= 2 * 60 * 1000) {
                                    unconnectedToStation = false;
                                    LogManager.getInstance()
                                            .log(TAG, LogManager.LogCategory.UPDATE,
                                                 "Timeout reached, giving up on trying to connect to the network");
                                    progress = 100;
                                    finish(false);
                                }
                            }
                        }
                    } else {
                        // No wifi or connectivity service available, so do not wait
                        LogManager.getInstance()
                                .log(TAG, LogManager.LogCategory.UPDATE,
                                     "No wifi found so considering it a success ");
                        progress = 100;
                        finish(false);
                    }
                }
            }.start();
        }

        /**
         * Checks the version of the restarted station. update true starts the regular update at
         * once; false finishes and lets goNext choose the next transfer.
         */
        private void verifyVersion(final boolean update) {
            LogManager.getInstance()
                    .log(TAG, LogManager.LogCategory.UPDATE,
                         "Testing version - restart " + update);
            stationController.checkVersion(FlightConstants.ctuVersion.toString(),
                                           FlightConstants.sensorVersion.toString(),
                                           new BaseMaintenanceUpdater.VersionListener() {
                                               @Override
                                               public void onVersionMismatch(String type,
                                                                             String version) {
                                                   // A mismatch is accepted when the reported version
                                                   // equals the sensor version, which is the state
                                                   // after the maintenance stage.
                                                   if (FlightConstants.sensorVersion.toString()
                                                           .equals(version)) {
                                                       // Here busy is still set, so startUpdateDevice
                                                       // begins the next transfer without a finish.
                                                       if (update) {
                                                           startUpdateDevice();
                                                       } else {
                                                           // finish clears busy first, so the startUpdateDevice
                                                           // reached through goNext can start a new transfer.
                                                           finish(false);
                                                           goNext();
                                                       }
                                                   } else {
                                                       // Any other mismatch, or an error, goes back to
                                                       // waiting for the network and checking again.
                                                       onUpdateResult(update);
                                                   }
                                               }

                                               @Override
                                               public void onVersionError(String error) {
                                                   onUpdateResult(update);
                                               }

                                               // The station is already current, so the step ends
                                               // and goNext moves on.
                                               @Override
                                               public void onVersionOk() {
                                                   finish(false);

                                                   goNext();
                                               }
                                           });
        }

        /**
         * Fires when no re-arm happened within 60 s and reports a timeout through onMessage, which
         * treats it like any other transfer error.
         */
        class TimeoutTask extends TimerTask {
            @Override
            public void run() {
                LogManager.getInstance()
                        .logCategories(TAG,
                                       EnumSet.of(LogManager.LogCategory.UPDATE,
                                                  LogManager.LogCategory.ERROR),
                                       "Timeout on transmit occured");
                onMessage(
                        "A timeout has been detected. Please make sure you are connected and try again.");
            }
        }
    }
}
