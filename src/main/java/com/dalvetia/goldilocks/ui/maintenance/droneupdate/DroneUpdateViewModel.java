/*
 * Runs the drone software update wizard: it picks a page for each wizard step and moves through a
 * fixed order of steps. It also wraps the repository's download, version-check and update calls in
 * listeners that set the shared status fields and then notify the UI. startUpdate downloads the
 * maintenance package, whose result sets checked, and the main package, whose result sets
 * primaryInfo and updateStatus. Leaving the device-maintenance step requests the drone version.
 * The version step then either runs the maintenance update first or goes straight to the main
 * update. Updates run on background threads, driven by an UpdateSession that tracks progress and
 * enforces timeouts, and a preference timestamp can block a new attempt for ten minutes.
 */
package com.dalvetia.goldilocks.ui.maintenance.droneupdate;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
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
import com.dalvetia.goldilocks.models.maintenance.DroneMaintenanceRepository;
import com.dalvetia.goldilocks.models.maintenance.BaseMaintenanceUpdater.Availability;
import com.dalvetia.goldilocks.models.maintenance.BaseMaintenanceUpdater.DownloadError;
import com.dalvetia.goldilocks.models.maintenance.BaseMaintenanceUpdater.DownloadListener;
import com.dalvetia.goldilocks.models.maintenance.BaseMaintenanceUpdater.UpdateListener;
import com.dalvetia.goldilocks.models.maintenance.BaseMaintenanceUpdater.VersionListener;
import com.dalvetia.goldilocks.models.versions.KeyValue;
import com.dalvetia.goldilocks.models.versions.ProgressReport;
import com.dalvetia.goldilocks.receivers.ConnectionChangeReceiver;
import com.dalvetia.goldilocks.ui.maintenance.PowerUpMaintenanceFragment;

import java.util.EnumSet;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Fields such as currentStep, checked, busy, progress, label and message come from
 * MaintenanceWizardStep. They are written both from repository callbacks and from the worker
 * threads started here.
 */
public final class DroneUpdateViewModel extends MaintenanceWizardStep {

    /**
     * The expected app and bootloader version pair. It is shown as primaryInfo or secondaryInfo
     * when a download succeeds or when the drone reports matching versions.
     */
    private final KeyValue unknownVersion;
    private BaseActivity activity;
    private DroneMaintenanceRepository drone;
    /**
     * The listener for the update now running. Each call to performUpdate or
     * performMaintenanceUpdate replaces it on its worker thread.
     */
    private UpdateListener session;

    /**
     * The application context is kept for resources and preferences, and the activity for toasts
     * and the location check.
     */
    public DroneUpdateViewModel(BaseActivity activity, DroneMaintenanceRepository drone) {
        context = activity.getApplicationContext();
        this.activity = activity;
        this.drone = drone;
        label = context.getResources().getString(R.string.maintenance_update_perform_transmit_uav);
        unknownVersion = new KeyValue(FlightConstants.appVersion.toString(), FlightConstants.bootloaderVersion.toString());
    }

    @Override
    public Fragment createPage(int step) {
        // The NO_MAINT and MAINT variants of the first three steps share one page each. Every
        // other step number falls through to the perform pages below.
        if (step == MaintenanceStep.NO_MAINT_CHECK_UPDATE_FILE.getStep() || step == MaintenanceStep.MAINT_CHECK_UPDATE_FILE.getStep())
            return UpdateDroneFileFragment.newInstance();
        else if (step == MaintenanceStep.NO_MAINT_DEVICE_MAINTENANCE.getStep() || step == MaintenanceStep.MAINT_DEVICE_MAINTENANCE.getStep())
            return PowerUpMaintenanceFragment.newInstance();
        else if (step == MaintenanceStep.NO_MAINT_CHECK_DEVICE_VERSION.getStep() || step == MaintenanceStep.MAINT_CHECK_DEVICE_VERSION.getStep())
            return UpdateDroneVersionFragment.newInstance();
        if (!checked)
            return UpdateDronePerformFragment.newInstance();
        else {
            // The maintenance perform page is used only when the maintenance package was found
            // (checked) and the step is MAINT_UPDATE_DEVICE_MAINT.
            if (step == MaintenanceStep.MAINT_UPDATE_DEVICE_MAINT.getStep())
                return UpdateDroneMaintenancePerformFragment.newInstance();
            else
                return UpdateDronePerformFragment.newInstance();
        }
    }

    @Override
    public void goNext() {
        // The two earlier step pairs set doGoNext to false, so the delay and update logic below
        // runs only for the version and update steps.
        boolean doGoNext = true;
        switch (currentStep) {
            case NO_MAINT_CHECK_UPDATE_FILE:
            case MAINT_CHECK_UPDATE_FILE:
                // Both file-check steps go to the NO_MAINT maintenance step. The checked flag
                // picks the MAINT branch one step later.
                currentStep = MaintenanceStep.NO_MAINT_DEVICE_MAINTENANCE;
                doGoNext = false;
                break;
            case NO_MAINT_DEVICE_MAINTENANCE:
            case MAINT_DEVICE_MAINTENANCE:
                doGoNext = false;
                // The step advances only when the drone network is ready. The same call starts the
                // version request, so the version page opens while busy.
                if (notifyChangeListeners()) {
                    if (!checked)
                        currentStep = MaintenanceStep.NO_MAINT_CHECK_DEVICE_VERSION;
                    else
                        currentStep = MaintenanceStep.MAINT_CHECK_DEVICE_VERSION;
                }
                break;
        }
        if (doGoNext) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(GoldilocksApplication.getAppContext());

            // This timestamp is written by UpdateSession.onMessage after a failed update. Its
            // default of 0 makes difference huge, so a missing value never delays.
            long lastPerformTime = prefs.getLong("PREF_DELAY_UPDATE_DRONE_VERSION", 0);
            long difference = System.currentTimeMillis() - lastPerformTime;
            if (!checked) {
                switch (currentStep) {
                    case NO_MAINT_CHECK_DEVICE_VERSION:
                        // AVAILABLE_NOT_OK is set by onVersionOk, meaning the drone already runs
                        // the expected versions, so the wizard ends without updating.
                        if (getDeviceStatus() == Availability.AVAILABLE_NOT_OK)
                            notifyLastStepDone();
                        else if (difference < 10 * 60 * 1000) {
                            // A failed update blocks a new attempt for ten minutes
                            long remaining = 10 * 60 * 1000 - difference;
                            // Here the cast applies to remaining before the divisions. Example:
                            // difference 210000 ms gives remaining 390000 ms, 390000/1000/60 = 6,
                            // so the toast shows 7 minutes.
                            GeoUtils.showToast(activity, context.getResources().getQuantityString(R.plurals.maintenance_rc0_update_delay, (int) remaining / 1000 / 60 + 1, remaining / 1000 / 60 + 1));
                        } else {
                            // If the connection is not ready, tryStartUpdate shows a toast and the
                            // step stays put, so the user can retry.
                            if (tryStartUpdate())
                                currentStep = MaintenanceStep.NO_MAINT_UPDATE_DEVICE;
                        }
                        break;
                    case NO_MAINT_UPDATE_DEVICE:
                        notifyLastStepDone();
                        break;
                }
            } else {
                switch (currentStep) {
                    case MAINT_CHECK_DEVICE_VERSION:
                        if (getDeviceStatus() == Availability.AVAILABLE_NOT_OK)
                            notifyLastStepDone();
                        else if (difference < 10 * 60 * 1000) {
                            long remaining = 10 * 60 * 1000 - difference;
                            GeoUtils.showToast(activity, context.getResources().getQuantityString(R.plurals.maintenance_rc0_update_delay, (int) remaining / 1000 / 60 + 1, remaining / 1000 / 60 + 1));
                        } else {
                            // secondaryInfo holds the drone's reported versions, with the
                            // bootloader as its value. A matching bootloader means the maintenance
                            // package is not needed, so only the main update runs.
                            if (FlightConstants.bootloaderVersion.toString().equals(secondaryInfo.getValue())) {
                                LogManager.getInstance().log("UpdateDroneViewModel", LogManager.LogCategory.UPDATE,  "Skipping drone maintenance update");
                                if (tryStartUpdate())
                                    currentStep = MaintenanceStep.MAINT_UPDATE_DEVICE_AFTERMAINT;
                            } else {
                                if (tryStartMaintenanceUpdate())
                                    currentStep = MaintenanceStep.MAINT_UPDATE_DEVICE_MAINT;
                            }
                        }
                        break;
                    // verifyVersion calls goNext after the maintenance update is confirmed, which
                    // lands here and starts the main update.
                    case MAINT_UPDATE_DEVICE_MAINT:
                        if (tryStartUpdate())
                            currentStep = MaintenanceStep.MAINT_UPDATE_DEVICE_AFTERMAINT;
                        break;
                    case MAINT_UPDATE_DEVICE_AFTERMAINT:
                        notifyLastStepDone();
                        break;
                }
            }
        }

        // Runs on every call, even when the step did not change, so the page is rebuilt or
        // refreshed either way.
        notifyStepChanged();
    }

    /**
     * Sets busy before both downloads start. The main-package listener clears it through
     * notifyStateChanged.
     */
    public void startUpdate(Activity context) {
        markBusy();
        checkUpdateFiles(context);
    }

    /**
     * Despite its name, this checks the drone network and starts the version request. It returns
     * whether the request was sent.
     */
    public boolean notifyChangeListeners() {
        boolean OK = isConnectionReady();
        if (OK) {
            markBusy();
            requestDeviceVersion();
        }
        return OK;
    }

    /**
     * Re-checks versions after a failed maintenance update. If the bootloader now matches, only
     * the flags are reset. Otherwise the maintenance update restarts, or busy is cleared when no
     * connection is available.
     */
    public void retryMaintenanceUpdate() {
        if (!isConnectionReady())
            return;
        LogManager.getInstance().log("UpdateDroneViewModel", LogManager.LogCategory.UPDATE,  "Retry UAV maintenance update");
        markBusy();
        // Resetting startTime makes notifyStateChanged keep the busy state for at least 300 ms.
        startTime = System.currentTimeMillis();
        drone.checkVersion(FlightConstants.appVersion.toString(), FlightConstants.bootloaderVersion.toString(), new VersionListener() {
            @Override
            public void onVersionMismatch(String appVersion, String bootloaderVersion) {
                if (FlightConstants.bootloaderVersion.toString().equals(bootloaderVersion)) {
                    updateAvailable = true;
                    message = null;
                    notifyStateChanged();
                } else {
                    if (!tryStartMaintenanceUpdate())
                        notifyStateChanged();
                }
            }

            @Override
            public void onVersionError(String message) {
                updateAvailable = false;
                DroneUpdateViewModel.this.message = message;
                deviceStatus = Availability.NOT_AVAILABLE;
                secondaryInfo = null;
                notifyStateChanged();
            }

            @Override
            public void onVersionOk() {
                updateAvailable = true;
                secondaryInfo = unknownVersion;
                deviceStatus = Availability.AVAILABLE_NOT_OK;
                message = null;
                notifyStateChanged();
            }
        });
    }

    /**
     * Mirrors retryMaintenanceUpdate, but compares the app version and restarts the main update.
     */
    public void retryUpdate() {
        if (!isConnectionReady())
            return;
        LogManager.getInstance().log("UpdateDroneViewModel", LogManager.LogCategory.UPDATE,  "Retry UAV update");
        markBusy();
        startTime = System.currentTimeMillis();
        drone.checkVersion(FlightConstants.appVersion.toString(), FlightConstants.bootloaderVersion.toString(), new VersionListener() {
            @Override
            public void onVersionMismatch(String appVersion, String bootloaderVersion) {
                if (FlightConstants.appVersion.toString().equals(appVersion)) {
                    updateAvailable = true;
                    message = null;
                    notifyStateChanged();
                } else {
                    if (!tryStartUpdate())
                        notifyStateChanged();
                }
            }

            @Override
            public void onVersionError(String message) {
                updateAvailable = false;
                DroneUpdateViewModel.this.message = message;
                deviceStatus = Availability.NOT_AVAILABLE;
                secondaryInfo = null;
                notifyStateChanged();
            }

            @Override
            public void onVersionOk() {
                updateAvailable = true;
                secondaryInfo = unknownVersion;
                deviceStatus = Availability.AVAILABLE_NOT_OK;
                message = null;
                notifyStateChanged();
            }
        });
    }

    public void refresh() {
        notifyStepChanged();
    }

    public String getDeviceVersion() {
        return drone.getCurrentVersion();
    }

    /**
     * Returns false after showing a toast when the drone network is not active. Callers then keep
     * the current step.
     */
    private boolean tryStartUpdate() {
        boolean OK = isConnectionReady();
        if (OK) {
            markBusy();
            performUpdate();
        }
        return OK;
    }

    /**
     * Same as tryStartUpdate, but starts the maintenance package transfer.
     */
    private boolean tryStartMaintenanceUpdate() {
        boolean OK = isConnectionReady();
        if (OK) {
            markBusy();
            performMaintenanceUpdate();
        }
        return OK;
    }

    /**
     * Both downloads are started back to back and each listener reports on its own. Only the
     * main-package listener clears busy. The maintenance one just refreshes through
     * notifyChangesAsync.
     */
    private void checkUpdateFiles(Activity context) {
        startTime = System.currentTimeMillis();

        drone.updateDroneMaintenance(new DownloadListener() {
            @Override
            public void onSuccess() {
                // checked selects the MAINT branch in goNext and createPage. It becomes false on
                // cancel or on any failure.
                checked = true;
                notifyChangesAsync();
            }

            @Override
            public void onCancelled() {
                checked = false;
                notifyChangesAsync();
            }

            @Override
            public void onFailure(DownloadError error) {
                checked = false;
                notifyChangesAsync();
            }
        }, context);
        drone.updateDrone(new DownloadListener() {
            @Override
            public void onSuccess() {
                primaryInfo = unknownVersion;
                message = null;
                updateStatus = Availability.AVAILABLE;
                notifyStateChanged();
            }

            @Override
            public void onCancelled() {
                primaryInfo = null;
                message = DroneUpdateViewModel.this.context.getString(R.string.maintenance_update_nofile_uav);
                updateStatus = Availability.NOT_AVAILABLE;
                notifyStateChanged();
            }

            @Override
            public void onFailure(DownloadError error) {
                primaryInfo = null;
                // Only INVALID_FILE gets the corrupt-file message. Every other error is reported
                // the same way as a missing file.
                if (error == DownloadError.INVALID_FILE)
                    message = DroneUpdateViewModel.this.context.getString(R.string.maintenance_update_corruptfile_uav);
                else
                    message = DroneUpdateViewModel.this.context.getString(R.string.maintenance_update_nofile_uav);
                updateStatus = Availability.NOT_AVAILABLE;
                notifyStateChanged();
            }
        }, context);
    }

    /**
     * Has three outcomes. A mismatch marks the drone as updatable, an error marks it unavailable,
     * and a match marks it up to date.
     */
    private void requestDeviceVersion() {
        LogManager.getInstance().log("UpdateDroneViewModel", LogManager.LogCategory.UPDATE,  "Requesting the version of the UAV");
        startTime = System.currentTimeMillis();
        drone.checkVersion(FlightConstants.appVersion.toString(), FlightConstants.bootloaderVersion.toString(), new VersionListener() {
            @Override
            public void onVersionMismatch(String appVersion, String bootloaderVersion) {
                // A null app version is shown as "unknown". The bootloader version is stored as
                // received.
                if (appVersion == null)
                    appVersion = "unknown";
                secondaryInfo = new KeyValue(appVersion, bootloaderVersion);
                deviceStatus = Availability.AVAILABLE;
                message = null;
                // Stores the network ID of the drone Wi-Fi in use now.
                // UpdateSession.onUpdateResult reconnects to this ID after the drone reboots.
                index = ConnectionChangeReceiver.getNetworkId2();
                notifyStateChanged();
            }

            @Override
            public void onVersionError(String message) {
                DroneUpdateViewModel.this.message = message;
                deviceStatus = Availability.NOT_AVAILABLE;
                secondaryInfo = null;
                notifyStateChanged();
            }

            @Override
            public void onVersionOk() {
                secondaryInfo = unknownVersion;
                deviceStatus = Availability.AVAILABLE_NOT_OK;
                message = null;
                notifyStateChanged();
            }
        });
    }

    /**
     * The session is created and armed on the worker thread before being handed to the repository.
     * onCompleted(false) starts the 60-second timeout and selects the plain progress scaling.
     */
    private void performUpdate() {
        LogManager.getInstance().log("UpdateDroneViewModel", LogManager.LogCategory.UPDATE,  "Starting to perform the update of the drone");
        new Thread() {
            @Override
            public void run() {
                startTime = System.currentTimeMillis();
                session = new UpdateSession();
                session.onCompleted(false);
                drone.performUpdate(session);
            }
        }.start();
    }

    /**
     * Same as performUpdate, but onCompleted(true) selects maintenance mode. In that mode, 100%
     * triggers a reconnect and version check instead of finishing.
     */
    private void performMaintenanceUpdate() {
        LogManager.getInstance().log("UpdateDroneViewModel", LogManager.LogCategory.UPDATE,  "Starting to perform the maintenance update of the drone");
        new Thread() {
            @Override
            public void run() {
                startTime = System.currentTimeMillis();
                session = new UpdateSession();
                session.onCompleted(true);
                drone.performMaintenanceUpdate(session);
            }
        }.start();
    }

    /**
     * Holds lock while it runs, so concurrent callbacks clear busy one at a time. It sleeps the
     * full 300 ms, not the remainder. Example: 100 ms elapsed means busy lasts about 400 ms, and
     * the calling thread is blocked meanwhile.
     */
    private void notifyStateChanged() {
        synchronized (lock) {
            long difference = System.currentTimeMillis() - startTime;
            if (difference < 300) {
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

    /**
     * Accepts a network whose name starts with UX11 and ends with _M. On API 27 and later with
     * location services off, any network is accepted without checking the name. Otherwise a toast
     * is shown and false is returned.
     */
    private boolean isConnectionReady() {
        String name = ConnectionChangeReceiver.getNetworkName();
        // Drone access points are named UX11..._M
        if (name.startsWith("UX11") && name.endsWith("_M"))
            return true;
        if (Build.VERSION.SDK_INT >= 27 && !LocationHelper.isLocationEnabled((Context) activity))
            return true;
        GeoUtils.showToast(activity, context.getResources().getString(R.string.maintenance_update_wifi_not_connected_uav));
        return false;
    }

    /**
     * Tracks one update run. Repository callbacks, the timeout timer and the reconnect threads all
     * call into it, and every exit path goes through finishUpdate or onMessage.
     */
    private class UpdateSession implements UpdateListener {

        /**
         * Selects the progress scaling, and whether reaching 100% starts a reconnect or ends the
         * update.
         */
        boolean maintenanceMode;
        /**
         * Set once reconnecting begins. It stops onMessage from ending the run as an error while
         * the drone reboots.
         */
        boolean reconnecting = false;
        /**
         * The start of the 120-second reconnect window. It is reset when the maintenance update
         * reaches 100%.
         */
        long lastActivityTime = System.currentTimeMillis();
        Timer timeoutTimer = new Timer();

        @Override
        public void onCompleted(boolean maintenance) {
            this.maintenanceMode = maintenance;
            timeoutTimer.cancel();
            timeoutTimer = new Timer();
            timeoutTimer.schedule(new TimeoutTask(), 60000);
        }

        /**
         * Fires when no transmit progress arrives for 60 seconds, and reports the run as failed
         * through onMessage.
         */
        class TimeoutTask extends TimerTask {
            @Override
            public void run() {
                LogManager.getInstance().logCategories("UpdateDroneViewModel", EnumSet.of(LogManager.LogCategory.UPDATE, LogManager.LogCategory.ERROR), "Timeout on transmit occured");
                onMessage("A timeout has been detected. Please make sure you are connected and try again.");
            }
        }

        /**
         * The busy check makes repeated calls from the timer, the reconnect thread or progress
         * reports do nothing after the first one. It resets the UI fields whether the run
         * succeeded or failed.
         */
        public void finishUpdate(boolean error) {
            if (!isBusy())
                return;
            timeoutTimer.cancel();
            drone.cancel();
            updateAvailable = true;
            message = null;
            progress = 0;
            label = context.getResources().getString(R.string.maintenance_update_perform_transmit_uav);
            failed = error;
            // Clearing the timestamp to 0 removes any ten-minute delay, whether the run ended with
            // an error or not.
            PreferenceManager.getDefaultSharedPreferences(context).edit().putLong("PREF_DELAY_UPDATE_DRONE_VERSION", 0).apply();
            notifyStateChanged();
        }

        @Override
        public void onUpdateResult(boolean restart) {
            timeoutTimer.cancel();
            reconnecting = true;
            new Thread() {
                @Override
                public void run() {
                    WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                    ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                    if (wifi != null && cm != null) {
                        // Wait up to two minutes for the drone network to come back after the reboot
                        while (true) {
                            try {
                                Thread.sleep(1000);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            int network = -1;
                            boolean connected = false;
                            NetworkInfo info = cm.getActiveNetworkInfo();
                            if (info != null && info.getTypeName().equals("WIFI") && info.getState().equals(NetworkInfo.State.CONNECTED)) {
                                network = wifi.getConnectionInfo().getNetworkId();
                                // An ID of -1 means no network is associated, so it never counts
                                // as connected.
                                if (network != -1 && network == index)
                                    connected = true;
                            }
                            if (connected) {
                                // A connection that arrives after the window is not verified. The
                                // check below then ends the loop.
                                if (System.currentTimeMillis() - lastActivityTime < 120000) {
                                    verifyVersion(restart);
                                    return;
                                }
                            } else {
                                wifi.setWifiEnabled(true);
                                GeoUtils.connectToNetwork(wifi, index);
                            }
                            if (System.currentTimeMillis() - lastActivityTime >= 120000) {
                                LogManager.getInstance().log("UpdateDroneViewModel", LogManager.LogCategory.UPDATE,  "Timeout reached, giving up on trying to connect to the network");
                                break;
                            }
                        }
                    } else {
                        LogManager.getInstance().log("UpdateDroneViewModel", LogManager.LogCategory.UPDATE,  "No wifi found so considering it a success ");
                    }
                    // Reached after the 120-second timeout or when a system service is missing.
                    // Both cases finish as a success at 100%.
                    progress = 100;
                    finishUpdate(false);
                }
            }.start();
        }

        /**
         * A matching bootloader means the maintenance update took effect. A mismatch or error
         * starts another reconnect round, which still ends 120 s after the same lastActivityTime.
         */
        private void verifyVersion(final boolean restart) {
            LogManager.getInstance().log("UpdateDroneViewModel", LogManager.LogCategory.UPDATE,  "Testing version - restart " + restart);
            drone.checkVersion(FlightConstants.appVersion.toString(), FlightConstants.bootloaderVersion.toString(), new VersionListener() {
                @Override
                public void onVersionMismatch(String appVersion, String bootloaderVersion) {
                    if (FlightConstants.bootloaderVersion.toString().equals(bootloaderVersion)) {
                        // With restart set, the main update starts directly without advancing the
                        // step. Otherwise goNext moves the wizard forward and starts the main
                        // update there.
                        if (restart)
                            tryStartUpdate();
                        else {
                            finishUpdate(false);
                            goNext();
                        }
                    } else
                        onUpdateResult(restart);
                }

                @Override
                public void onVersionError(String message) {
                    onUpdateResult(restart);
                }

                @Override
                public void onVersionOk() {
                    finishUpdate(false);
                    goNext();
                }
            });
        }

        /**
         * Ignored when not busy, or when the repository is no longer running. After transmit,
         * finished is true, so the run ends as an error unless a reconnect is under way. During
         * transmit, the message is shown and the delay may be armed.
         */
        @Override
        public void onMessage(String message) {
            if (!isBusy())
                return;
            timeoutTimer.cancel();
            if (drone.isRunning()) {
                drone.cancel();
                if (finished) {
                    if (!reconnecting)
                        finishUpdate(true);
                } else {
                    DroneUpdateViewModel.this.message = message;
                    updateAvailable = false;
                    progress = 0;
                    label = context.getResources().getString(R.string.maintenance_update_perform_transmit_uav);
                    // The ten-minute delay timestamp is stored only when the drone reports
                    // DroneMaintenanceRepository.VERSION.
                    if (getDeviceVersion().equals(DroneMaintenanceRepository.VERSION.toString()))
                        PreferenceManager.getDefaultSharedPreferences(context).edit().putLong("PREF_DELAY_UPDATE_DRONE_VERSION", System.currentTimeMillis()).apply();
                    notifyStateChanged();
                }
            }
        }

        @Override
        public void onProgress(ProgressReport report) {
            if (!isBusy())
                return;
            // Every report cancels the timeout. Only transmit progress re-arms it, so unpack,
            // verify and upgrade stages have no timeout.
            timeoutTimer.cancel();
            // finished becomes true only for post-transmit steps. onMessage uses it to tell a
            // transfer failure from a failure on the drone.
            finished = false;
            String type = report.getStatus();
            switch (type) {
                case "progress":
                    if ("transmit".equals(report.getStep())) {
                        timeoutTimer = new Timer();
                        timeoutTimer.schedule(new TimeoutTask(), 60000);
                        label = context.getResources().getString(R.string.maintenance_update_perform_transmit_uav);
                        // Transmit progress is shown as reported, and the later stages map onto
                        // the range from 50 upward.
                        progress = report.getValue();
                    } else {
                        finished = true;
                        int value = report.getValue();
                        if (maintenanceMode) {
                            // Maintenance mode maps 0 to 100 onto 50 to 80, and plain mode onto 50
                            // to 100. Example: value 40 gives 40*3/10+50 = 62, or 40/2+50 = 70.
                            progress = value * 3 / 10 + 50;
                        } else {
                            progress = value / 2 + 50;
                        }
                        switch (report.getStep()) {
                            case "unpack":
                            case "unpack_done":
                                label = context.getResources().getString(R.string.maintenance_update_perform_unpack);
                                break;
                            case "verify":
                                label = context.getResources().getString(R.string.maintenance_update_perform_verify);
                                break;
                            case "upgrade-uc-sec":
                            case "upgrade-uc-ap":
                            case "upgrade":
                            case "upgrade-system":
                            // The upgrade label also covers any step name not listed.
                            default:
                                label = context.getResources().getString(R.string.maintenance_update_perform_upgrade);
                                break;
                        }
                        // At 100%, maintenance mode resets the reconnect window and waits for the
                        // rebooted drone. Plain mode ends the run as a success.
                        if (100 == value) {
                            if (maintenanceMode) {
                                LogManager.getInstance().log("UpdateDroneViewModel", LogManager.LogCategory.UPDATE, "Maintenance update is complete. We will now attempt to reconnect to the device to check if the version is good and then continue with the actual update of the software");
                                lastActivityTime = System.currentTimeMillis();
                                onUpdateResult(false);
                            } else {
                                LogManager.getInstance().log("UpdateDroneViewModel", LogManager.LogCategory.UPDATE, "100% done so the update is complete!");
                                finishUpdate(false);
                            }
                        }
                    }
                    break;
                // Error reports go through onMessage. Any other status only refreshes the view
                // below.
                case "error":
                    LogManager.getInstance().logCategories("UpdateDroneViewModel", EnumSet.of(LogManager.LogCategory.UPDATE, LogManager.LogCategory.ERROR), "Error occured during update: " + report.getMessage());
                    onMessage(report.getMessage());
                    break;
            }
            // Refreshes the UI after every accepted report without touching busy. Only
            // finishUpdate and onMessage clear busy.
            notifyChangesAsync();
        }
    }

}
