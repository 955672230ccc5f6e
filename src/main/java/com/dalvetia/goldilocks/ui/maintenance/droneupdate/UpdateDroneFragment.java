package com.dalvetia.goldilocks.ui.maintenance.droneupdate;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.preference.PreferenceManager;

import com.delair.delairflightdeck.R;
import com.dalvetia.goldilocks.models.maintenance.DroneMaintenanceRepository;
import com.dalvetia.goldilocks.ui.maintenance.steps.MaintenanceProvider;

/**
 * Drone base class fragment
 * Handles the UI/controller interaction shared by the drone update steps.
 *
 * @see UpdateDronePerformFragment
 */
public class UpdateDroneFragment extends StationUpdateBaseFragment {

    //region Vars

    protected DroneUpdateViewModel controller;

    //endregion

    //region Fragment methods

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        tag = "UpdateDroneFragment";
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater,
                container,
                savedInstanceState);
        stepView.getImage().setImageResource(R.drawable.ux11upd);
        return stepView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The hosting activity must implement MaintenanceProvider, or this cast throws. Every
        // drone step gets its view model from that activity, so all the steps share one
        // controller.
        MaintenanceProvider provider = (MaintenanceProvider) getActivity();
        controller = provider.getDroneUpdateViewModel();
    }

    /**
     * Removes the listener when the fragment is no longer visible.
     */
    @Override
    public void onPause() {
        // The listener is removed before super.onPause, so no change callback reaches a paused
        // fragment.
        controller.removeChangeListener(retryCallback);
        super.onPause();
    }

    /**
     * Resets the view when the fragment becomes visible.
     */
    @Override
    public void onResume() {
        super.onResume();
        // The current controller state is drawn before listening starts, so changes made while the
        // fragment was paused still show.
        onRetry();
        controller.addChangeListener(retryCallback);
    }

    //endregion

    //region Protected methods

    /**
     * Stores the current time when the device runs the maintenance version.
     * This is used to delay the user's next retry.
     */
    protected void rememberDelay() {
        // The timestamp is written only when the device reports exactly the maintenance version
        // string. A null or different version leaves the stored value as it was.
        if (controller != null && controller.getDeviceVersion() != null
                && controller.getDeviceVersion().equals(DroneMaintenanceRepository.VERSION.toString())) {
            PreferenceManager.getDefaultSharedPreferences(getActivity())
                    .edit()
                    .putLong("PREF_DELAY_UPDATE_DRONE_VERSION", System.currentTimeMillis())
                    .apply();
        }
    }

    //endregion

}
