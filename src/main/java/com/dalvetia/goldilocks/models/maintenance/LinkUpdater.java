/*
 * Checks and updates the link device. It downloads two firmware packages: prefix "link-" with
 * ctuVersion and "linkm-" with sensorVersion. It reads the device's versions from its status
 * endpoint and sends a cached package through the inherited transmitUpgrade. updateLink runs
 * checkVersion first, while updateLinkMaintenance transmits straight away. The prefix, version and
 * "tgc" package type used for a download must match those used to find the cached file, or the
 * update reports that no file exists.
 */
package com.dalvetia.goldilocks.models.maintenance;

import android.app.Activity;
import android.content.Context;

import com.delair.delairflightdeck.R;
import com.dalvetia.goldilocks.logging.LogManager;
import com.dalvetia.goldilocks.models.FlightConstants;
import com.dalvetia.goldilocks.models.firmware.FirmwareUpdater;
import com.dalvetia.goldilocks.models.versions.SystemVersions;
import com.dalvetia.goldilocks.models.session.OptionalText;

import java.io.File;
import java.util.EnumSet;

import retrofit2.Response;

public final class LinkUpdater extends BaseMaintenanceUpdater {

    public final static OptionalText VERSION = new OptionalText("V6.0-rc0");
    /**
     * Set only when checkVersion finds a mismatch. It is null until then, and later matching
     * checks leave it unchanged.
     */
    private String deviceVersion;
    /**
     * Supplies both the status endpoint and the base URL used by the upload, so version checks and
     * uploads reach the same device.
     */
    private final DeviceApi deviceApi;

    public LinkUpdater(final Context newContext) {
        // The application context is kept rather than the given one, so no activity is held alive.
        // The inherited transmitUpgrade loads its messages from it.
        context = newContext.getApplicationContext();
        deviceApi = new DeviceApi();
    }

    @Override
    public String getBaseUrl() {
        return deviceApi.getBaseUrl();
    }

    public void startLinkDownload(final DownloadListener listener, final Activity activity) {
        startDownload("link-", FlightConstants.ctuVersion.toString(), "tgc", listener, activity);
    }

    public void startLinkMaintenanceDownload(final DownloadListener listener, final Activity activity) {
        startDownload("linkm-", FlightConstants.sensorVersion.toString(), "tgc", listener, activity);
    }

    /**
     * Asynchronous: the outcome arrives later through the listener. A match needs both the system
     * version to equal version and the BSP release to equal maintenance.
     */
    public void checkVersion(final String version, final String maintenance, final VersionListener listener) {
        try {
            final retrofit2.Call<SystemVersions> call = deviceApi.getStatusService().getStatus();
            call.enqueue(new retrofit2.Callback<SystemVersions>() {

                @Override
                public void onResponse(final retrofit2.Call<SystemVersions> call,
                              final Response<SystemVersions> response) {
                    // A non-2xx HTTP status is reported with the HTTP code, for example 500,
                    // placed inside the support message.
                    if (!response.isSuccessful()) {
                        listener.onVersionError(context.getString(
                                R.string.maintenance_update_version_msg_error_link) + "\n"
                                + context.getString(R.string.please_powercycle_and_retry_link) + "\n\n"
                                + context.getString(
                                R.string.persistent_problem_contact_support_error_code_int,
                                response.code()));
                    } else {
                        final SystemVersions systemVersions = response.body();
                        // A successful status with no parsed body is reported with ResponseError
                        // code 1.
                        if (systemVersions == null) {
                            LogManager.getInstance().log("StationMaintenanceRepository",
                                    LogManager.LogCategory.UPDATE, "Failed to get the version of the device");
                            listener.onVersionError(context.getString(
                                    R.string.maintenance_update_version_msg_error_link) + "\n"
                                    + context.getString(R.string.please_powercycle_and_retry_link) + "\n\n"
                                    + context.getString(
                                    R.string.persistent_problem_contact_support_error_code_int,
                                    ResponseError.MALFORMED_JSON.getCode()));

                        } else {
                            LogManager.getInstance().log("StationMaintenanceRepository",
                                    LogManager.LogCategory.UPDATE,
                                    "Received version " + systemVersions.toString());
                            if (version.equals(systemVersions.getSystemVersion()) && maintenance.equals(systemVersions.getBspRelease())) {
                                LogManager.getInstance().log("StationMaintenanceRepository",
                                        LogManager.LogCategory.UPDATE, "The version of the link is the correct version " + version + " and maintenance is " + maintenance);
                                listener.onVersionOk();
                            } else {
                                deviceVersion = systemVersions.getSystemVersion();
                                LogManager.getInstance().log("StationMaintenanceRepository",
                                        LogManager.LogCategory.UPDATE, "The version of the link is " + systemVersions.getSystemVersion()
                                        + " and the required version is " + version
                                        + " so an update is required and maintenace version is " + systemVersions.getBspRelease() + " and the required version is " + maintenance);
                                // Passes the device's actual system version and BSP release, not
                                // the required ones.
                                listener.onVersionMismatch(systemVersions.getSystemVersion(),
                                        systemVersions.getBspRelease());
                            }
                        }
                    }
                }

                @Override
                public void onFailure(final retrofit2.Call<SystemVersions> call, final Throwable t) {
                    // Connection failures and replies that cannot be converted end here with the
                    // no-response message.
                    listener.onVersionError(context.getString(R.string.maintenance_no_response_link)
                            + " " + context.getString(R.string.maintenance_wifiretry_link));
                }
            });
        } catch (final Exception e) {
            e.printStackTrace();
        }
    }

    public String getDeviceVersion() {
        return deviceVersion;
    }

    /**
     * Looks up the cached link- package first. When it is absent, the listener gets onMessage and
     * no version check is made.
     */
    public void updateLink(final BaseMaintenanceUpdater.UpdateListener listener) {
        LogManager.getInstance().log("StationMaintenanceRepository", LogManager.LogCategory.UPDATE,
                "Performing the delair link update");

        final File file = new FirmwareUpdater().findCachedFile("link-",
                FlightConstants.ctuVersion.toString(), "tgc");
        if (file == null) {
            LogManager.getInstance().logCategories("StationMaintenanceRepository",
                    EnumSet.of(LogManager.LogCategory.UPDATE, LogManager.LogCategory.ERROR),
                    "Update file could not be found");
            listener.onMessage(context.getString(
                    R.string.maintenance_update_error_nofile));
            return;
        }
        // The file is sent only when the device's BSP release equals sensorVersion, whether the
        // system version matches (onVersionOk) or differs (onVersionMismatch). Any other mismatch,
        // and any version error, ends with onUpdateResult(true) and nothing is sent.
        checkVersion(FlightConstants.ctuVersion.toString(), FlightConstants.sensorVersion.toString(), new VersionListener() {
            @Override
            public void onVersionMismatch(final String version, final String maintenance) {
                if (FlightConstants.sensorVersion.toString().equals(maintenance)) {
                    transmitUpgrade(file, listener);
                } else {
                    listener.onUpdateResult(true);
                }
            }

            @Override
            public void onVersionError(final String error) {
                listener.onUpdateResult(true);
            }

            @Override
            public void onVersionOk() {
                transmitUpgrade(file, listener);
            }
        });
    }

    /**
     * Sends the cached linkm- package without any version check; a missing file is reported
     * through onMessage.
     */
    public void updateLinkMaintenance(final BaseMaintenanceUpdater.UpdateListener listener) {
        LogManager.getInstance().log("StationMaintenanceRepository", LogManager.LogCategory.UPDATE,
                "Performing the delair link maintenance update");

        final File file = new FirmwareUpdater().findCachedFile("linkm-",
                FlightConstants.sensorVersion.toString(), "tgc");
        if (file == null) {
            LogManager.getInstance().logCategories("StationMaintenanceRepository",
                    EnumSet.of(LogManager.LogCategory.UPDATE, LogManager.LogCategory.ERROR),
                    "Update file could not be found");
            listener.onMessage(context.getString(
                    R.string.maintenance_update_error_nofile));
            return;
        }
        transmitUpgrade(file, listener);
    }
}
