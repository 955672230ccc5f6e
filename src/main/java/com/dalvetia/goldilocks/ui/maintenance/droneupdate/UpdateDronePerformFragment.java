package com.dalvetia.goldilocks.ui.maintenance.droneupdate;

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
 * Update drone Perform fragment
 * Responsible for executing the update on the drone.
 * Shows executing/retrying update.
 *
 * @see UpdateDroneVersionFragment
 * @see UpdateDroneFileFragment
 */
public final class UpdateDronePerformFragment extends UpdateDroneFragment {

    //region Creators

    /**
     * Creates a new instance of UpdateDronePerformFragment
     */
    public static UpdateDronePerformFragment newInstance() {
        return new UpdateDronePerformFragment();
    }

    //endregion

    //region Fragment methods

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        tag = "UpdateDronePerformFragment";
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater,
                container,
                savedInstanceState);
        actionButton.setText(R.string.update);
        return stepView;
    }


    //endregion

    @Override
    public void onRetry() {
        // Busy takes priority. When the controller is idle and no update is available, the step
        // counts as failed. Anything else counts as success.
        if (controller.isBusy()) {
            // Progress state
            showProgress();
        } else if (!controller.isUpdateAvailable()) {
            // Retry state
            showError();
        } else {
            // Successful state
            showComplete();
        }
        // The refresh is requested only after the current state has been drawn.
        controller.refresh();
    }

    //region Lifecycle

    /**
     * Remembers the delay when the fragment is destroyed.
     */
    @Override
    public void onDestroy() {
        rememberDelay();
        super.onDestroy();
    }

    /**
     * Remembers the delay when the fragment is paused.
     */
    @Override
    public void onPause() {
        // super.onPause runs first and detaches the change listener. The retry timestamp is saved
        // after that.
        super.onPause();
        rememberDelay();
    }

    //endregion

    //region States

    /**
     * Changes the view to a standard error state
     */
    private void showError() {
        showErrorState();
        String message = getString(R.string.maintenance_update_perform_error_uav)
                + " " + getString(R.string.maintenance_wifiretry_uav)
                + "\n\n" + getString(R.string.maintenance_update_error_generic)
                + " " + controller.getMessage();
        errorText.setText(message);
        // The update retry listener is attached only in the error state.
        actionButton.setOnClickListener(new PerformRetryListener());
    }

    /**
     * Changes the view to a standard progress state
     */
    private void showProgress() {
        showProgressState();
        progressRetryView.showProgress(controller.getLabel(),
                controller.getProgress(),
                getString(R.string.maintenance_update_do_not_cancel_uav));
    }

    /**
     * Shows the final success state
     */
    private void showComplete() {
        showContentState();

        // This method is reached only when the controller is idle and an update is available.
        // isFailed then chooses between the "performed" wording and the assumption wording.
        if (!controller.isFailed()) {
            stepView.getTitle()
                    .setText(getString(R.string.update_successful) + "\n"
                            + getString(R.string.maintenance_update_performed_uav));
        } else {
            stepView.getTitle().setText(getString(R.string.maintenance_update_assumption_uav));
        }
    }

    //endregion

    //region Inner classes

    private class PerformRetryListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            // Are we trying too quick?
            long lastCheck = PreferenceManager.getDefaultSharedPreferences(GoldilocksApplication.getAppContext())
                    .getLong("PREF_DELAY_UPDATE_DRONE_VERSION", 0);
            // If no timestamp was ever stored, lastCheck is 0, so the retry goes ahead at once.
            long elapsed = System.currentTimeMillis() - lastCheck;

            // Retries are refused for 10 minutes (600,000 ms) after the timestamp written by
            // rememberDelay.
            if (elapsed < 10 * 60 * 1000) {
                BaseActivity activity = (BaseActivity) getActivity();
                // The minutes round up and are never 0. For example, 59,000 ms left gives
                // 59,000/60/1000 = 0, plus 1 = 1. The same count picks the plural form and fills
                // the text.
                long remaining = 10 * 60 * 1000 - elapsed;
                String message = getContext()
                        .getResources()
                        .getQuantityString(R.plurals.maintenance_rc0_update_delay,
                                (int) remaining / 60 / 1000 + 1,
                                remaining / 60 / 1000 + 1);
                GeoUtils.showToast(activity, message);
            } else {
                controller.retryUpdate();
            }
        }
    }

    //endregion
}
