/*
 * Drives the step that checks the station and maintenance versions. Each onRetry reads the
 * manager's device status: busy shows a spinner with a do-not-cancel warning, NOT_AVAILABLE shows
 * the message with a Retry button, AVAILABLE_NOT_OK shows the recent-version title, and any other
 * status shows the version details. A refresh is requested afterwards in every case. The Retry
 * button switches to progress only when notifyChangeListeners returns true.
 */
package com.dalvetia.goldilocks.ui.maintenance.droneupdate;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.delair.delairflightdeck.R;
import com.dalvetia.goldilocks.models.maintenance.BaseMaintenanceUpdater;

/**
 * Fragment that shows the station and maintenance versions.
 */
public final class StationUpdateVersionFragment extends StationUpdateFragment {
    /**
     * Displays the update version information screen.
     *
     * @return a new instance of the fragment
     */
    public static StationUpdateVersionFragment newInstance() {
        return new StationUpdateVersionFragment();
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        tag = "UpdateStationVersionFragment";
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // The action button is only shown in the error state, where it retries the version check.
        actionButton.setText(R.string.retry);

        return stepView;
    }

    @Override
    public void onRetry() {
        if (updateManager.isBusy()) {
            showProgress();
        } else if (updateManager.getDeviceStatus() == BaseMaintenanceUpdater.Availability.NOT_AVAILABLE) {
            showVersionError();
        } else if (updateManager.getDeviceStatus() == BaseMaintenanceUpdater.Availability.AVAILABLE_NOT_OK) {
            showRecentVersion();
        } else {
            showVersionInfo();
        }

        // The screen reflects the state read before the refresh request.
        updateManager.refresh();
    }

    private void showVersionError() {
        showErrorState();
        errorText.setText(updateManager.getMessage());
        // Replaces any earlier listener on the action button.
        actionButton.setOnClickListener(new RetryClickListener());
    }

    private void showProgress() {
        showProgressState();
        // Unlike the plain busy spinner, this variant also shows the do-not-cancel warning.
        progressRetryView.showBusyWithWarning(getString(R.string.maintenance_update_retrieve_version_link),
                getString(R.string.maintenance_update_do_not_cancel_link));
    }

    private void showVersionInfo() {
        showContentState();

        // The primarySecondary values come from the secondary getters and the maintenanceSecondary
        // values from the primary getters; the format strings receive them in exactly this order.
        final String primarySecondaryLabel = updateManager.getSecondaryTitle();
        final String primarySecondaryMessage = updateManager.getSecondarySubtitle();
        final String maintenanceSecondaryLabel = updateManager.getPrimaryTitle();
        final String maintenanceSecondaryMessage = updateManager.getPrimarySubtitle();
        // Three cases: equal non-null messages give the short form with only the two labels, for
        // example both "1.2"; a null first message uses the form with the other message and both
        // labels; any other pair passes both messages and both labels.
        if (primarySecondaryMessage != null && primarySecondaryMessage.equals(maintenanceSecondaryMessage)) {
            stepView.getTitle().setText(getString(R.string.maintenance_update_version_av_link, primarySecondaryLabel, maintenanceSecondaryLabel));
        } else if (primarySecondaryMessage == null) {
            stepView.getTitle().setText(getString(R.string.maintenance_update_maint_version_av_null_link, maintenanceSecondaryMessage, primarySecondaryLabel, maintenanceSecondaryLabel));
        } else {
            stepView.getTitle().setText(getString(R.string.maintenance_update_maint_version_av_link,
                    primarySecondaryMessage, maintenanceSecondaryMessage, primarySecondaryLabel, maintenanceSecondaryLabel));
        }
    }

    private void showRecentVersion() {
        showContentState();
        // showContentState makes the title visible, so this text is shown.
        stepView.getTitle().setText(getString(R.string.maintenance_update_version_recent_link));
    }

    /**
     * Retries the version check.
     */
    private class RetryClickListener implements View.OnClickListener {
        /**
         * Shows progress when the update manager accepts the retry.
         *
         * @param v the retry view
         */
        @Override
        public void onClick(View v) {
            // When this returns false, the screen stays on the error state.
            if (updateManager.notifyChangeListeners()) {
                showProgress();
            }
        }
    }
}
