/*
 * Adds the update manager to the base station fragment. The manager is taken from the hosting
 * activity, which must implement MaintenanceProvider. The retry callback is registered in onResume
 * and removed in onPause, so change notifications only redraw a resumed fragment.
 * saveDelayTimestamp records when a station at the link updater's version was last seen; the
 * perform fragments read that preference to enforce a waiting period.
 */
package com.dalvetia.goldilocks.ui.maintenance.droneupdate;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.preference.PreferenceManager;

import com.delair.delairflightdeck.R;
import com.dalvetia.goldilocks.models.maintenance.LinkUpdater;
import com.dalvetia.goldilocks.ui.maintenance.steps.MaintenanceProvider;

public class StationUpdateFragment extends StationUpdateBaseFragment {
    protected StationUpdateViewModel updateManager;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        tag = "UpdateStationFragment";
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        stepView.getImage().setImageResource(R.drawable.img_delair_link);

        return stepView;
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // A cast failure here means the host activity does not implement MaintenanceProvider.
        // updateManager stays null until this runs.
        updateManager = ((MaintenanceProvider) getActivity()).getFlightController();
    }

    /**
     * Removes the change listener from the update manager.
     */
    @Override
    public void onPause() {
        // Removed before super.onPause so no notification redraws the view once the fragment is
        // pausing.
        updateManager.removeChangeListener(retryCallback);
        super.onPause();
    }

    /**
     * Adds the change listener back to the update manager and updates the fragment state (via
     * onRetry()).
     */
    @Override
    public void onResume() {
        super.onResume();
        // onRetry runs first so the screen matches the current state at once; the listener added
        // next handles later changes.
        onRetry();
        updateManager.addChangeListener(retryCallback);
    }

    /**
     * Saves a new delay timestamp if the station version matches the link updater version.
     */
    protected void saveDelayTimestamp() {
        // The null checks cover a call before onActivityCreated or an unknown station version.
        // Only an exact string match with the link updater version stores the time.
        if (updateManager != null && updateManager.getStationVersion() != null &&
                updateManager.getStationVersion().equals(LinkUpdater.VERSION.toString())) {
            final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
            // Stores the current epoch time in milliseconds; the delay listeners compare it
            // against a ten-minute window.
            sharedPreferences.edit().putLong("PREF_DELAY_UPDATE_STATION_VERSION", System.currentTimeMillis()).apply();
        }

    }
}
