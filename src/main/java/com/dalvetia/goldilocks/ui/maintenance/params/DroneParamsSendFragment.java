/*
 * Shows a summary of the saved parameters, with one line for the radio regulation and one for the
 * electronic id, read from the PowerUpWizardController that the activity provides. The fragment
 * fetches the controller in onCreateView, refreshes on resume and then on each controller change
 * until pause. Each line formats a localized status string around a description of the value.
 */
package com.dalvetia.goldilocks.ui.maintenance.params;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.delair.delairflightdeck.R;
import com.dalvetia.goldilocks.models.regulatory.RegulatoryDomain;
import com.dalvetia.goldilocks.ui.BaseFragment;
import com.dalvetia.goldilocks.ui.maintenance.steps.MaintenanceChangeListener;
import com.dalvetia.goldilocks.ui.maintenance.steps.MaintenanceProvider;
import com.dalvetia.goldilocks.ui.wizard.WizardStepView;

public final class DroneParamsSendFragment extends BaseFragment {

    // State for the fragment
    private PowerUpWizardController params;

    // UI
    private final MaintenanceChangeListener paramsListener = this::refreshStatus;

    private TextView regulationStatusText;
    private TextView electronicIdStatusText;

    public static DroneParamsSendFragment newInstance() {
        return new DroneParamsSendFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        tag = "DroneParamsSendFragment";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final WizardStepView parentView = (WizardStepView) inflater.inflate(
                R.layout.fragment_maintenance_params_sent, container, false
        );

        parentView.getTitle().setText(R.string.maintenance_save_drone_params_done);
        parentView.setImageVisibility(false);

        regulationStatusText = parentView.findViewById(R.id.radio_regulation_status_tv);
        electronicIdStatusText = parentView.findViewById(R.id.electronic_id_status_tv);

        // The host activity must implement MaintenanceProvider; fetching the controller here makes
        // it ready before onResume uses it.
        params = ((MaintenanceProvider) requireActivity()).getPowerUpController();
        return parentView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Refreshing before registering shows the current values without waiting for a change.
        refreshStatus();
        params.addChangeListener(paramsListener);
    }

    @Override
    public void onPause() {
        // Removal uses the same final listener instance that onResume added.
        params.removeChangeListener(paramsListener);
        super.onPause();
    }

    private void refreshStatus() {
        PowerUpWizardController.PowerUpParams params = this.params.getParams();

        // Without params nothing is updated and both lines keep their last text.
        if (params == null) {
            return;
        }

        // A null or unknown domain still produces the status line, with an empty description.
        regulationStatusText.setText(formatRegulation(params.getDroneInfo()));

        PowerUpWizardController.ParamsConfirmation confirmation = params.getConfirmation();
        if (confirmation != null) {
            electronicIdStatusText.setText(formatElectronicId(confirmation));
            electronicIdStatusText.setVisibility(View.VISIBLE);
        } else {
            // The electronic id line stays hidden until a confirmation appears.
            electronicIdStatusText.setVisibility(View.GONE);
        }
    }

    private String formatElectronicId(PowerUpWizardController.ParamsConfirmation confirmation) {
        return getString(R.string.maintenance_electronic_id_status,
                describeElectronicId(confirmation));
    }

    private String describeElectronicId(PowerUpWizardController.ParamsConfirmation confirmation) {
        if (confirmation.isConfirmed()) {
            // An enabled id reads as the enabled label, a space and the confirmation message; a
            // disabled one shows only the disabled label.
            return getString(R.string.enabled) + " " + confirmation.getMessage();
        } else {
            return getString(R.string.disabled);
        }
    }

    private String formatRegulation(RegulatoryDomain domain) {
        return getString(R.string.maintenance_radio_regulation_status, describeRegulation(domain));
    }

    /**
     * Only FCC and CE have labels; any other value, null included, gives an empty string.
     */
    private String describeRegulation(RegulatoryDomain domain) {
        if (domain == RegulatoryDomain.FCC) {
            return requireContext().getString(R.string.regulatory_domain_fcc);
        }

        if (domain == RegulatoryDomain.CE) {
            return requireContext().getString(R.string.regulatory_domain_ce);
        }

        return "";
    }
}
