package com.dalvetia.goldilocks.ui.maintenance.droneupdate;

import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.preference.PreferenceManager;

import com.delair.delairflightdeck.R;
import com.dalvetia.goldilocks.GoldilocksApplication;
import com.dalvetia.goldilocks.activities.BaseActivity;
import com.dalvetia.goldilocks.helpers.GeoUtils;

/**
 * Performs the station update and shows its progress and result.
 */
public final class StationUpdatePerformFragment extends StationUpdateFragment {
    /**
     * @return a new instance of the fragment
     */
    public static StationUpdatePerformFragment newInstance() {
        return new StationUpdatePerformFragment();
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        tag = "UpdateStationPerformFragment";
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        actionButton.setText(R.string.update);

        return stepView;
    }

    /**
     * Updates the view to the state of the update manager.
     */
    @Override
    public void onRetry() {
        // Busy takes priority. When idle, an update that is not available counts as a failed
        // perform; otherwise it counts as success.
        if (updateManager.isBusy()) {
            showProgress();
        } else if (!updateManager.isUpdateAvailable()) {
            showPerformError();
        } else {
            showSuccess();
        }

        // The view is drawn from the current state before the manager is asked to refresh.
        updateManager.refresh();
    }

    @Override
    public void onDestroy() {
        // The timestamp is recorded on both pause and destroy. Each pause therefore restarts the
        // ten-minute window when the versions match.
        saveDelayTimestamp();
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        saveDelayTimestamp();
    }

    /**
     * Displays the perform error with a retry button.
     */
    private void showPerformError() {
        showErrorState();
        errorText.setText(getString(R.string.maintenance_update_perform_error_link) + " " + getString(R.string.maintenance_wifiretry_link) +
                "\n\n" + getString(R.string.maintenance_update_error_generic) + " " + updateManager.getMessage());
        // Each error render attaches a new listener, which replaces the previous one.
        actionButton.setOnClickListener(new PerformDelayClickListener());
    }

    /**
     * Displays the progress of the update.
     */
    private void showProgress() {
        showProgressState();
        progressRetryView.showProgress(updateManager.getLabel(), updateManager.getProgress(), getString(R.string.maintenance_update_do_not_cancel_link));
    }

    /**
     * Displays the successful update message, or the assumption message once failed.
     */
    private void showSuccess() {
        showContentState();
        // An update that did not fail shows the success text; a failed one shows the assumption text.
        if (!updateManager.isFailed()) {
            stepView.getTitle().setText(getString(R.string.update_successful) + "\n" + getString(R.string.maintenance_update_performed_link));
        } else {
            stepView.getTitle().setText(getString(R.string.maintenance_update_assumption_link));
        }
    }

    /**
     * Shows the remaining wait if the last delay timestamp is less than 10 minutes old, otherwise
     * retries the update.
     */
    private class PerformDelayClickListener implements View.OnClickListener {
        /**
         * Displays a message if we still need to wait before updating. Otherwise, kicks off
         * the update process.
         *
         * @param v the clicked view
         */
        @Override
        public void onClick(View v) {
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(GoldilocksApplication.getAppContext());
            // Defaults to 0 when never saved, which makes elapsed large, so the retry runs at
            // once.
            long ts = sharedPreferences.getLong("PREF_DELAY_UPDATE_STATION_VERSION", 0L);
            long elapsed = System.currentTimeMillis() - ts;

            // 10 minutes
            if (elapsed < 600000L) {
                BaseActivity activity = (BaseActivity) getActivity();
                Resources resources = getContext().getResources();
                // Example: an elapsed time of 125000 ms leaves 475000 ms. 475000 / 60000 is 7,
                // plus 1 gives 8 minutes. The +1 keeps the count at least 1.
                long remaining = 600000L - elapsed;
                GeoUtils.showToast(activity, resources.getQuantityString(R.plurals.maintenance_rc0_update_delay,
                        (int) remaining / 60 / 1000 + 1, remaining / 60L / 1000L + 1L));
            } else {
                // The wait has passed, so a new update attempt starts.
                updateManager.retryUpdate();
            }
        }
    }
}
