/*
 * Talks to the drone's HTTP maintenance API and drives firmware updates through methods inherited
 * from BaseMaintenanceUpdater. Each request method enqueues one asynchronous call through a
 * DroneService and turns its outcome into exactly one success or error callback, run on the main
 * thread by the executor set in BaseWebservice. SAF documents returned by association or retrieval
 * are saved to the config store before the caller hears of them, while regulatory params are only
 * handed on. Updates take two steps: a download method starts a download under a name prefix and
 * version, then a perform method looks up the cached file with the same prefix and version and
 * transmits it.
 */
package com.dalvetia.goldilocks.models.maintenance;

import android.app.Activity;
import android.content.Context;

import com.delair.delairflightdeck.R;
import com.dalvetia.goldilocks.logging.LogManager;
import com.dalvetia.goldilocks.logging.LogManager.LogCategory;
import com.dalvetia.goldilocks.models.FlightConstants;
import com.dalvetia.goldilocks.models.firmware.FirmwareUpdater;
import com.dalvetia.goldilocks.models.regulatory.DeviceRegulatory;
import com.dalvetia.goldilocks.models.regulatory.RegulatoryRequest;
import com.dalvetia.goldilocks.models.saf.SafDocument;
import com.dalvetia.goldilocks.models.saf.SafHeader;
import com.dalvetia.goldilocks.models.saf.SafRepository;
import com.dalvetia.goldilocks.models.versions.SystemVersions;
import com.dalvetia.goldilocks.models.session.OptionalText;

import java.io.File;
import java.util.EnumSet;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public final class DroneMaintenanceRepository extends BaseMaintenanceUpdater {

    public static final OptionalText VERSION = new OptionalText("V6.0-rc0");
    /**
     * Receives every SAF document that associate or retrieveConfig gets back with a body.
     */
    private final SafRepository configStore;
    /**
     * Holds its own Retrofit client and DroneApi proxy, created together with this repository.
     */
    private final DroneService service;

    /**
     * Last system version the drone reported when checkVersion found a mismatch; null until then,
     * and left unchanged by a match or an error.
     */
    private String currentVersion;

    public DroneMaintenanceRepository(Context context) {
        // Keeps the application context, which lives as long as the app, for building error
        // strings in callbacks that may run after a calling screen is gone.
        this.context = context.getApplicationContext();
        configStore = SafRepository.create();
        service = new DroneService();
    }

    @Override
    public String getBaseUrl() {
        return service.getBaseUrl();
    }

    /**
     * Save the given SAF document in the config store.
     */
    public void save(SafDocument doc) {
        configStore.save(doc);
    }

    /**
     * Posts a new SAF header to the drone and, on success, saves the returned SAF document before
     * passing it to onSuccess. A 2xx reply with no body, as Retrofit gives for 204, reports the
     * MALFORMED_JSON code. Any other status puts the HTTP code in the message, so a 500 reply
     * shows code 500.
     */
    public void associate(final ConfigCallback callback) {

        SafHeader header = new SafHeader.Builder("Example Ground Station")
                .withDescription("")
                .build();

        service.getApi().postSaf(header)
                .enqueue(new Callback<SafDocument>() {
                    @Override
                    public void onResponse(Call<SafDocument> call,
                                           Response<SafDocument> response) {

                        if (response.isSuccessful()) {
                            SafDocument result = response.body();
                            if (result != null) {
                                configStore.save(result);
                                callback.onSuccess(result);
                            } else {
                                callback.onError(new MaintenanceError(context.getString(R.string.maintenance_reset_msg_failed) + " " + context.getString(R.string.please_powercycle_and_retry_uav) + "\n\n" + context.getString(R.string.persistent_problem_contact_support_error_code_int, ResponseError.MALFORMED_JSON.code)));
                            }
                        } else {
                            callback.onError(new MaintenanceError(context.getString(R.string.maintenance_reset_msg_failed) + " " + context.getString(R.string.please_powercycle_and_retry_uav) + "\n\n" + context.getString(R.string.persistent_problem_contact_support_error_code_int, response.code())));
                        }
                    }

                    // Reached when no HTTP reply arrives or Gson cannot parse the body. The result
                    // is a NoResponseError, which, unlike MaintenanceError, is not logged.
                    @Override
                    public void onFailure(Call<SafDocument> call,
                                          Throwable t) {

                        callback.onError(new NoResponseError(context.getString(R.string.maintenance_no_response_uav) + " " + context.getString(R.string.maintenance_wifiretry_uav)));
                    }
                });

    }

    /**
     * Same outcome handling as associate, but it reads the drone's current SAF document with a GET
     * and uses the retrieve-configuration error text.
     */
    public void retrieveConfig(final ConfigCallback callback) {
        service.getApi().getSaf().enqueue(new Callback<SafDocument>() {
            @Override
            public void onResponse(Call<SafDocument> call,
                                   Response<SafDocument> response) {

                if (response.isSuccessful()) {
                    SafDocument result = response.body();
                    if (result != null) {
                        configStore.save(result);
                        callback.onSuccess(result);
                    } else {
                        callback.onError(new MaintenanceError(context.getString(R.string.maintenance_retrieve_conf_msg_error) + "\n" + context.getString(R.string.please_powercycle_and_retry_uav) + "\n\n" + context.getString(R.string.persistent_problem_contact_support_error_code_int, ResponseError.MALFORMED_JSON.code)));
                    }
                } else {
                    callback.onError(new MaintenanceError(context.getString(R.string.maintenance_retrieve_conf_msg_error) + "\n" + context.getString(R.string.please_powercycle_and_retry_uav) + "\n\n" + context.getString(R.string.persistent_problem_contact_support_error_code_int, response.code())));
                }
            }

            @Override
            public void onFailure(Call<SafDocument> call,
                                  Throwable t) {

                callback.onError(new NoResponseError(context.getString(R.string.maintenance_no_response_uav) + " " + context.getString(R.string.maintenance_wifiretry_uav)));
            }
        });
    }

    /**
     * Reads the drone's regulatory params; unlike the SAF methods, it stores nothing and only
     * hands the result to the callback.
     */
    public void retrieveParams(final ParamsCallback callback) {

        service.getApi().getParams().enqueue(new Callback<DeviceRegulatory>() {
            @Override
            public void onResponse(Call<DeviceRegulatory> call,
                                   Response<DeviceRegulatory> response) {

                if (response.isSuccessful()) {
                    DeviceRegulatory result = response.body();
                    if (result != null) {
                        callback.onSuccess(result);
                    } else {
                        callback.onError(new MaintenanceError(context.getString(R.string.maintenance_retrieve_conf_msg_error) + "\n" + context.getString(R.string.please_powercycle_and_retry_uav) + "\n\n" + context.getString(R.string.persistent_problem_contact_support_error_code_int, ResponseError.MALFORMED_JSON.code)));
                    }
                } else {
                    callback.onError(new MaintenanceError(context.getString(R.string.maintenance_retrieve_conf_msg_error) + "\n" + context.getString(R.string.please_powercycle_and_retry_uav) + "\n\n" + context.getString(R.string.persistent_problem_contact_support_error_code_int, response.code())));
                }
            }

            @Override
            public void onFailure(Call<DeviceRegulatory> call,
                                  Throwable t) {

                callback.onError(new NoResponseError(context.getString(R.string.maintenance_no_response_uav) + " " + context.getString(R.string.maintenance_wifiretry_uav)));
            }
        });
    }

    /**
     * Posts the requested regulatory params and hands back the drone's reply; a non-2xx status
     * uses the save-params error text with the HTTP code.
     */
    public void saveParams(final ParamsCallback callback,
                           RegulatoryRequest request) {

        service.getApi().postParams(request).enqueue(new Callback<DeviceRegulatory>() {
            @Override
            public void onResponse(Call<DeviceRegulatory> call,
                                   Response<DeviceRegulatory> response) {

                if (response.isSuccessful()) {
                    DeviceRegulatory result = response.body();
                    if (result != null) {
                        callback.onSuccess(result);
                    } else {
                        callback.onError(new MaintenanceError(context.getString(R.string.maintenance_retrieve_conf_msg_error) + "\n" + context.getString(R.string.please_powercycle_and_retry_uav) + "\n\n" + context.getString(R.string.persistent_problem_contact_support_error_code_int, ResponseError.MALFORMED_JSON.code)));
                    }
                } else {
                    callback.onError(new MaintenanceError(context.getString(R.string.maintenance_save_drone_params_msg_failed) + " " + context.getString(R.string.please_powercycle_and_retry_uav) + "\n\n" + context.getString(R.string.persistent_problem_contact_support_error_code_int, response.code())));
                }
            }

            @Override
            public void onFailure(Call<DeviceRegulatory> call,
                                  Throwable t) {

                callback.onError(new NoResponseError(context.getString(R.string.maintenance_no_response_uav) + " " + context.getString(R.string.maintenance_wifiretry_uav)));
            }
        });
    }

    /**
     * Starts the download with the same prefix, app version and extension that performUpdate later
     * passes to findCachedFile, so a file cached under these values is what performUpdate looks
     * up.
     */
    public void updateDrone(DroneMaintenanceRepository.DownloadListener listener, Activity activity) {
        startDownload("ux11-", FlightConstants.appVersion.toString(), "tgc", listener, activity);
    }

    /**
     * Counterpart for the maintenance image: it uses prefix ux11m- with the bootloader version,
     * matching the lookup in performMaintenanceUpdate.
     */
    public void updateDroneMaintenance(DownloadListener listener, Activity activity) {
        startDownload("ux11m-", FlightConstants.bootloaderVersion.toString(), "tgc", listener, activity);
    }

    /**
     * Asks the drone for its status and calls exactly one listener method. It calls onVersionOk
     * when both the system version and the BSP release equal the given values, and
     * onVersionMismatch with the reported pair otherwise. It calls onVersionError for a missing
     * body, a non-2xx status or no reply.
     */
    public void checkVersion(String currentVersion, String bspRelease, VersionListener listener) {

        try {
            service.getApi().getStatus().enqueue(new Callback<SystemVersions>() {
                @Override
                public void onResponse(Call<SystemVersions> call,
                                       Response<SystemVersions> response) {

                    if (response.isSuccessful()) {
                        SystemVersions result = response.body();
                        if (result != null) {
                            LogManager.getInstance().log("DroneMaintenanceRepository", LogCategory.UPDATE, "Received version " + result.toString());
                            // Both values must match. With required version 1.2 and BSP 3, a
                            // report of 1.2 and BSP 4 is still a mismatch, and a report with no
                            // system version fails the equals and counts as a mismatch too.
                            if (currentVersion.equals(result.getSystemVersion()) && bspRelease.equals(result.getBspRelease())) {
                                LogManager.getInstance().log("DroneMaintenanceRepository", LogCategory.UPDATE, "The version of the UAV is the correct version " + currentVersion);
                                listener.onVersionOk();
                            } else {
                                // The parameter shadows the field, so the qualified name is needed
                                // to store the reported version for getCurrentVersion.
                                DroneMaintenanceRepository.this.currentVersion = result.getSystemVersion();
                                LogManager.getInstance().log("DroneMaintenanceRepository", LogCategory.UPDATE, "The version of the UAV is " + result.getSystemVersion() + " and the required version is " + currentVersion + " so an update is required");
                                listener.onVersionMismatch(result.getSystemVersion(), result.getBspRelease());
                            }
                        } else {
                            LogManager.getInstance().log("DroneMaintenanceRepository", LogCategory.UPDATE, "Failed to get the version of the device");
                            listener.onVersionError(context.getString(R.string.maintenance_update_version_msg_error_uav) + "\n" + context.getString(R.string.please_powercycle_and_retry_uav) + "\n\n" + context.getString(R.string.persistent_problem_contact_support_error_code_int, ResponseError.MALFORMED_JSON.code));
                        }
                    } else {
                        listener.onVersionError(context.getString(R.string.maintenance_update_version_msg_error_uav) + "\n" + context.getString(R.string.please_powercycle_and_retry_uav) + "\n\n" + context.getString(R.string.persistent_problem_contact_support_error_code_int, response.code()));
                    }
                }

                @Override
                public void onFailure(Call<SystemVersions> call,
                                      Throwable t) {

                    LogManager.getInstance().log("DroneMaintenanceRepository", LogCategory.UPDATE, "Failed to get the version of the UAV");
                    listener.onVersionError(context.getString(R.string.maintenance_no_response_uav) + " " + context.getString(R.string.maintenance_wifiretry_uav));
                }
            });


        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the version stored by the last mismatch, or null if checkVersion has not yet seen
     * one.
     */
    public String getCurrentVersion() {
        return currentVersion;
    }

    /**
     * Looks up the cached drone image first, so a missing file ends with onMessage and no network
     * call. Otherwise it checks versions against the app and bootloader versions and transmits the
     * file when both match or when only the system version differs. A differing BSP release or a
     * failed check ends with onUpdateResult(true).
     */
    public void performUpdate(final UpdateListener listener) {
        LogManager.getInstance().log("DroneMaintenanceRepository", LogCategory.UPDATE, "Performing the drone update");
        FirmwareUpdater firmwareUpdate = new FirmwareUpdater();
        final File file = firmwareUpdate.findCachedFile("ux11-", FlightConstants.appVersion.toString(), "tgc");

        if (file == null) {
            LogManager.getInstance().logCategories("DroneMaintenanceRepository", EnumSet.of(LogCategory.UPDATE, LogCategory.ERROR), "Update file could not be found");
            listener.onMessage(context.getString(R.string.maintenance_update_error_nofile));
            return;
        }

        checkVersion(FlightConstants.appVersion.toString(), FlightConstants.bootloaderVersion.toString(), new VersionListener() {
            @Override
            public void onVersionMismatch(String current, String bsp) {

                // Transmission goes ahead only if the reported BSP release equals the bootloader
                // version; with required BSP 3 and a reported BSP 4, the update is refused.
                if (FlightConstants.bootloaderVersion.toString().equals(bsp)) {
                    transmitUpgrade(file, listener);
                } else {
                    //Raise an error
                    listener.onUpdateResult(true);
                }
            }

            @Override
            public void onVersionError(String message) {
                //Raise an error
                listener.onUpdateResult(true);
            }

            // A matching version still gets the image transmitted.
            @Override
            public void onVersionOk() {
                transmitUpgrade(file, listener);
            }
        });
    }

    /**
     * Finds the cached maintenance image and transmits it directly, without asking the drone for
     * its version first; a missing file ends with onMessage.
     */
    public void performMaintenanceUpdate(final UpdateListener listener) {
        LogManager.getInstance().log("DroneMaintenanceRepository", LogCategory.UPDATE, "Performing the drone maintenance update");
        FirmwareUpdater firmwareUpdate = new FirmwareUpdater();
        final File file = firmwareUpdate.findCachedFile("ux11m-", FlightConstants.bootloaderVersion.toString(), "tgc");

        if (file == null) {
            LogManager.getInstance().logCategories("DroneMaintenanceRepository", EnumSet.of(LogCategory.UPDATE, LogCategory.ERROR), "Update file could not be found");
            listener.onMessage(context.getString(R.string.maintenance_update_error_nofile));
            return;
        }

        transmitUpgrade(file, listener);
    }

    /**
     * Signals that the drone gave no usable reply; it is created without logging.
     */
    static class NoResponseError extends Exception {
        NoResponseError(String msg) {
            super(msg);
        }
    }

    /**
     * Signals a reply the drone sent that could not be used.
     */
    static class MaintenanceError extends Exception {
        MaintenanceError(String msg) {
            super(msg);
            // Each MaintenanceError is logged at ERROR as soon as it is built, before the callback
            // decides what to do with it.
            LogManager.getInstance().log("DroneMaintenanceRepository", LogCategory.ERROR, msg);
        }
    }

    /**
     * Receives exactly one call per request: onSuccess with the saved SAF document, or onError
     * with a MaintenanceError or NoResponseError.
     */
    public interface ConfigCallback {
        void onSuccess(SafDocument config);

        void onError(Exception e);
    }

    /**
     * Same contract as ConfigCallback, but for regulatory params, which are not stored.
     */
    public interface ParamsCallback {
        void onSuccess(DeviceRegulatory params);

        void onError(Exception e);
    }
}
