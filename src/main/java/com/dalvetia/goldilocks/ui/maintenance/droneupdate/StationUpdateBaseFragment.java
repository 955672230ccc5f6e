/*
 * Builds the shared wizard step layout for the station update screens and switches it among three
 * exclusive visual states: error, content and progress. Subclasses call this onCreateView first so
 * the widgets are bound, then pick a state with the show*State methods before setting text. The
 * retryCallback field wraps onRetry as a listener that subclasses register with an update manager
 * and later remove.
 */
package com.dalvetia.goldilocks.ui.maintenance.droneupdate;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.delair.delairflightdeck.R;
import com.dalvetia.goldilocks.helpers.GeoUtils;
import com.dalvetia.goldilocks.ui.BaseFragment;
import com.dalvetia.goldilocks.ui.maintenance.ProgressRetryView;
import com.dalvetia.goldilocks.ui.maintenance.steps.MaintenanceChangeListener;
import com.dalvetia.goldilocks.ui.wizard.WizardStepView;

public class StationUpdateBaseFragment extends BaseFragment {
    protected WizardStepView stepView;
    protected TextView errorText;
    protected Button actionButton;
    protected ProgressRetryView progressRetryView;
    protected Button wifiButton;
    /**
     * Created once in onCreateView and reused, so the exact instance that was added as a listener
     * is the one that can be removed later.
     */
    protected MaintenanceChangeListener retryCallback;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        tag = "UpdateStationFragment";
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        stepView = (WizardStepView) inflater.inflate(R.layout.fragment_maintenance_update_station, container, false);
        errorText = stepView.findViewById(R.id.tv_error);
        actionButton = stepView.findViewById(R.id.btn_update_check);
        progressRetryView = stepView.findViewById(R.id.view_progress_retry);
        retryCallback = this::onRetry;

        wifiButton = stepView.findViewById(R.id.btn_wifi);
        // The Wi-Fi settings button starts hidden; of the three states, only the error state shows
        // it.
        wifiButton.setVisibility(View.GONE);
        wifiButton.setText(R.string.btn_wifi_settings);
        wifiButton.setOnClickListener(this::openWifiSettings);
        return stepView;
    }

    private void openWifiSettings(View view) {
        GeoUtils.openWifiSettings(this.requireActivity());
    }

    /**
     * Error state: title and description hidden; error text, action button and Wi-Fi button shown.
     * Callers set the error text and the button's click listener afterwards.
     */
    protected void showErrorState() {
        stepView.getTitle().setVisibility(View.GONE);
        stepView.getDescription().setVisibility(View.GONE);
        errorText.setVisibility(View.VISIBLE);
        actionButton.setVisibility(View.VISIBLE);
        progressRetryView.setVisibility(View.GONE);
        wifiButton.setVisibility(View.VISIBLE);
    }

    /**
     * Content state hides every extra control, including the Wi-Fi button, so a caller that wants
     * one must show it again after this call.
     */
    protected void showContentState() {
        stepView.getTitle().setVisibility(View.VISIBLE);
        stepView.getDescription().setVisibility(View.VISIBLE);
        errorText.setVisibility(View.GONE);
        actionButton.setVisibility(View.GONE);
        progressRetryView.setVisibility(View.GONE);
        wifiButton.setVisibility(View.GONE);
    }

    protected void showProgressState() {
        stepView.getTitle().setVisibility(View.GONE);
        stepView.getDescription().setVisibility(View.GONE);
        errorText.setVisibility(View.GONE);
        actionButton.setVisibility(View.GONE);
        progressRetryView.setVisibility(View.VISIBLE);
        wifiButton.setVisibility(View.GONE);
    }

    /**
     * Does nothing here; the subclasses override it to redraw the screen from their update
     * manager's state.
     */
    protected void onRetry() {
    }
}
