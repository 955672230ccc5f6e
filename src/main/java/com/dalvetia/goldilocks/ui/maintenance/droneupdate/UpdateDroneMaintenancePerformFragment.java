/*
 * Runs the drone's maintenance-update step by turning the state of the shared DroneUpdateViewModel
 * into one of three screens: progress, an error with a retry button, or success with Wi-Fi
 * connection instructions. onRetry picks the screen and is called from
 * UpdateDroneFragment.onResume before the change listener is added. On pause and destroy,
 * rememberDelay stores a timestamp under PREF_DELAY_UPDATE_DRONE_VERSION, but only when the device
 * reports the maintenance version. The retry listener reads that timestamp and blocks retries for
 * ten minutes after it.
 */
package com.dalvetia.goldilocks.ui.maintenance.droneupdate;

import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.preference.PreferenceManager;

import com.delair.delairflightdeck.R;
import com.dalvetia.goldilocks.GoldilocksApplication;
import com.dalvetia.goldilocks.activities.BaseActivity;
import com.dalvetia.goldilocks.helpers.GeoUtils;

/**
 * Update drone Perform maintenance fragment
 * Responsible for executing the maintenance update on the drone.
 * Shows executing/retrying maintenance update.
 *
 * @see UpdateDroneVersionFragment
 * @see UpdateDroneFileFragment
 */
public final class UpdateDroneMaintenancePerformFragment extends UpdateDroneFragment {

    //region Creators

    /**
     * Creates a new instance of UpdateDroneMaintenancePerformFragment
     */
    public static UpdateDroneMaintenancePerformFragment newInstance() {
        return new UpdateDroneMaintenancePerformFragment();
    }

    //endregion

    //region Fragment methods

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        tag = "UpdateDroneMaintenancePerformFragment";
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
        // The busy check comes first, so a running update shows progress whatever its
        // availability. Success is shown only when the controller is idle and an update is
        // available.
        if (controller.isBusy()) {
            // Progress state
            showProgressState2();
        } else if (!controller.isUpdateAvailable()) {
            // Retry state
            showErrorState2();
        } else {
            // Successful state
            showSuccessState();
        }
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
        // The parent onPause runs first and removes the change listener, then the timestamp is
        // written. rememberDelay does nothing while the controller is null, so a pause before
        // onActivityCreated does not fail.
        super.onPause();
        rememberDelay();
    }

    //endregion

    //region States

    private void showErrorState2() {
        showErrorState();
        String message = getString(R.string.maintenance_update_perform_error_uav)
                + " " + getString(R.string.maintenance_wifiretry_uav)
                + "\n\n" + getString(R.string.maintenance_update_error_generic)
                + " " + controller.getMessage();
        errorText.setText(message);
        // A new listener is attached each time the error state is shown, replacing any listener
        // the button had before.
        actionButton.setOnClickListener(new MaintenancePerformRetryListener());
    }

    private void showProgressState2() {
        showProgressState();
        progressRetryView.showProgress(controller.getLabel(),
                controller.getProgress(),
                getString(R.string.maintenance_update_do_not_cancel_uav));
    }

    /**
     * Shows the final success state
     */
    private void showSuccessState() {
        showContentState();
        // The Wi-Fi button is made visible only here, after showContentState has set up the shared
        // content layout.
        wifiButton.setVisibility(View.VISIBLE);
        stepView.getTitle().setText(getString(R.string.update_maintenance_successful));
        // The strings are joined with br tags and passed through Html.fromHtml, so line breaks and
        // any markup in the resources are rendered.
        stepView.getDescription()
                .setText(Html.fromHtml(getString(R.string.maintenance_update_maintenance_performed_sub_uav)
                        + "<br /><br />"
                        + getString(R.string.maintenance_connect_tablet_to_device_uav)
                        + " "
                        + getString(R.string.maintenance_connect_tablet_to_desc_uav) + "<br />"
                        + getString(R.string.maintenance_connect_tablet_uav_pass)));
    }

    //endregion

    //region Inner classes

    private class MaintenancePerformRetryListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            // Are we trying too quick?
            long lastCheck = PreferenceManager.getDefaultSharedPreferences(GoldilocksApplication.getAppContext())
                    .getLong("PREF_DELAY_UPDATE_DRONE_VERSION", 0);
            // If no timestamp was stored, lastCheck defaults to 0, so elapsed is far above the
            // limit and the retry goes ahead.
            long elapsed = System.currentTimeMillis() - lastCheck;

            // 10 * 60 * 1000 is 600000 ms, ten minutes. For example, with 210000 ms elapsed the
            // remaining time is 390000 ms. 390000 / 60 / 1000 is 6 under integer division, plus 1
            // gives 7 minutes in the toast.
            if (elapsed < 10 * 60 * 1000) {
                BaseActivity activity = (BaseActivity) getActivity();
                long remaining = 10 * 60 * 1000 - elapsed;
                String message = getContext()
                        .getResources()
                        .getQuantityString(R.plurals.maintenance_rc0_update_delay,
                                (int) remaining / 60 / 1000 + 1,
                                remaining / 60 / 1000 + 1);
                GeoUtils.showToast(activity, message);
            } else {
                // Runs only once ten minutes have passed since the stored timestamp.
                controller.retryMaintenanceUpdate();
            }
        }
    }

    //endregion
}
