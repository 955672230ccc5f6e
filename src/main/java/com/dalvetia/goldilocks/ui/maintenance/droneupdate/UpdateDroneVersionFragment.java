package com.dalvetia.goldilocks.ui.maintenance.droneupdate;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.delair.delairflightdeck.R;
import com.dalvetia.goldilocks.models.FlightConstants;
import com.dalvetia.goldilocks.models.maintenance.BaseMaintenanceUpdater;

/**
 * Update drone version fragment
 * Responsible for displaying the available update versions.
 *
 * @see UpdateDroneFileFragment
 * @see UpdateDronePerformFragment
 */
public final class UpdateDroneVersionFragment extends UpdateDroneFragment {

    //region Creators

    /**
     * Creates a new instance of UpdateDroneVersionFragment
     */
    public static UpdateDroneVersionFragment newInstance() {
        return new UpdateDroneVersionFragment();
    }

    //endregion

    //region Fragment methods

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        tag = "UpdateDroneVersionFragment";
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater,
                container,
                savedInstanceState);
        actionButton.setText(R.string.retry);
        return stepView;
    }


    //endregion

    @Override
    public void onRetry() {
        // Checks run in order: busy, then NOT_AVAILABLE, then AVAILABLE_NOT_OK. Any other status
        // shows the version details.
        if (controller.isBusy()) {
            // Download state
            showDownloadingVersion();
        } else if (controller.getDeviceStatus() == BaseMaintenanceUpdater.Availability.NOT_AVAILABLE) {
            // Retry state
            showNotAvailable();
        } else if (controller.getDeviceStatus() == BaseMaintenanceUpdater.Availability.AVAILABLE_NOT_OK) {
            // Not upgrade state
            showRecent();
        } else {
            // Content state
            showVersionInfo();
        }
        // The refresh is requested only after the current state has been drawn.
        controller.refresh();
    }

    //region States

    /**
     * Shows the UI as a not available state, thus requiring a retry.
     */
    private void showNotAvailable() {
        showErrorState();
        errorText.setText(controller.getMessage());
        // The version retry listener is attached only in the not-available state.
        actionButton.setOnClickListener(new VersionRetryClickListener());
    }

    /**
     * Shows the downloading state.
     */
    private void showDownloadingVersion() {
        showProgressState();
        progressRetryView.showBusyWithWarning(getString(R.string.maintenance_update_retrieve_version_uav),
                getString(R.string.maintenance_update_do_not_cancel_uav));
    }

    /**
     * Shows the version info.
     */
    private void showVersionInfo() {
        showContentState();
        // Titles and subtitles come from the controller and may be null. Only newVersion is tested
        // below.
        String currentVersion = controller.getSecondaryTitle();
        String newVersion = controller.getSecondarySubtitle();
        String appVersion = FlightConstants.appVersion.toString();
        String oldVersion = controller.getPrimarySubtitle();

        // newVersion is checked for null first, so equals is never called on null. There are three
        // title forms. When the new and old versions match, only the current and app versions are
        // shown. When the new version is null, the old, current and app versions are shown.
        // Otherwise all four are shown.
        if (newVersion != null && newVersion.equals(oldVersion))
            stepView.getTitle().setText(getString(R.string.maintenance_update_version_av_uav,
                    currentVersion,
                    appVersion));
        else if (newVersion == null)
            stepView.getTitle()
                    .setText(getString(R.string.maintenance_update_maint_version_av_null_uav,
                    oldVersion,
                    currentVersion,
                    appVersion));
        else
            stepView.getTitle().setText(getString(R.string.maintenance_update_maint_version_av_uav,
                    newVersion,
                    oldVersion,
                    currentVersion,
                    appVersion));
    }

    /**
     * Shows the UI as a recent state, i.e. when is recently updated and doesn't require updating.
     */
    private void showRecent() {
        showContentState();
        // This state hides the button and offers no retry.
        stepView.getTitle().setText(getString(R.string.maintenance_update_version_recent_uav));
    }

    //endregion

    //region Private classes

    /**
     * Private listener class to handle when a user wants to retry getting a version for an update.
     */
    private class VersionRetryClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            // A click changes the view only when the controller accepts the retry (drone Wi-Fi
            // present). Otherwise nothing happens and the error state stays on screen.
            if (controller.notifyChangeListeners()) {
                showDownloadingVersion();
            }
        }
    }

    //endregion
}
