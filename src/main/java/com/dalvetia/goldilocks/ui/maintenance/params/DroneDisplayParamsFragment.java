/*
 * Shows the UAV parameters held by the shared PowerUpWizardController and writes the user's radio
 * regulation and electronic id choices back to it. The controller is taken from the activity in
 * onActivityCreated; between onResume and onPause the fragment listens to it and calls refresh on
 * every change. refresh shows or hides a blocking save dialog, then picks one screen in order of
 * priority: load error with retry, save error message, waiting spinner, or the parameters. Radio
 * group changes go straight to the controller.
 */
package com.dalvetia.goldilocks.ui.maintenance.params;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.delair.delairflightdeck.R;
import com.dalvetia.goldilocks.models.regulatory.RegulatoryDomain;
import com.dalvetia.goldilocks.ui.BaseFragment;
import com.dalvetia.goldilocks.ui.maintenance.ProgressRetryView;
import com.dalvetia.goldilocks.ui.maintenance.steps.MaintenanceChangeListener;
import com.dalvetia.goldilocks.ui.maintenance.steps.MaintenanceProvider;
import com.dalvetia.goldilocks.ui.wizard.WizardStepView;

/**
 * Displays the drone parameters (radio regulation, electronic id) and lets the user change them.
 */
public final class DroneDisplayParamsFragment extends BaseFragment {

    // State for the fragment
    private PowerUpWizardController params;

    // UI
    private WizardStepView stepView;
    private RadioGroup regulationGroup;
    private ProgressRetryView progressRetryView;
    private TextView regulationTitle;
    private TextView errorSaveText;

    /**
     * Created on the first save and reused; dismissed when saving ends or the fragment pauses.
     */
    private ProgressDialog saveProgressDialog;

    /**
     * Kept in a field so onPause removes the same listener instance that onResume added.
     */
    private MaintenanceChangeListener paramsListener;

    private TextView electronicIdTitle;
    private RadioGroup electronicIdGroup;
    private TextView electronicIdValue;

    public static DroneDisplayParamsFragment newInstance() {
        return new DroneDisplayParamsFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        tag = "DroneDisplayParamsFragment";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        stepView = (WizardStepView) inflater.inflate(
                R.layout.fragment_maintenance_display_params, container, false);

        regulationGroup = (RadioGroup) stepView.findViewById(R.id.radio_group_radio_regulation);
        progressRetryView = (ProgressRetryView) stepView.findViewById(R.id.view_progress_retry);
        regulationTitle = (TextView) stepView.findViewById(R.id.tv_title_radio_regulation);
        errorSaveText = (TextView) stepView.findViewById(R.id.tv_error_save);
        // Each controller change runs refresh, which rebuilds the screen from the controller
        // state.
        paramsListener = this::refresh;

        // RadioGroup.check in applyRegulation and applyElectronicId also fires these listeners, so
        // a refresh that shows the parameters writes the shown values back to the controller.
        regulationGroup.setOnCheckedChangeListener(this::onRegulationChecked);
        progressRetryView.setOnRetryListener(this::onRetryClicked);

        stepView.setImageVisibility(false);

        electronicIdTitle = stepView.findViewById(R.id.tv_title_electronic_id);
        electronicIdGroup = stepView.findViewById(R.id.radio_group_electronic_id);
        electronicIdGroup.setOnCheckedChangeListener(this::onElectronicIdChecked);

        electronicIdValue = stepView.findViewById(R.id.tv_electronic_id_value);

        return stepView;
    }

    // Click handlers

    private void onRegulationChecked(RadioGroup radioGroup, int checkedId) {
        // Any other id, such as -1 when the selection is cleared, leaves the controller unchanged.
        if (checkedId == R.id.radio_fcc) {
            params.setDroneInfo(RegulatoryDomain.FCC);
        } else if (checkedId == R.id.radio_ce) {
            params.setDroneInfo(RegulatoryDomain.CE);
        }
    }

    /**
     * Retry loads the parameters from the drone again; the controller notifies its listeners as
     * the load goes.
     */
    private void onRetryClicked(View view) {
        params.loadParams();
    }

    private void onElectronicIdChecked(RadioGroup radioGroup, int checkedId) {
        // enabled maps to setConfirmed(true) and disabled to setConfirmed(false); any other id is
        // ignored.
        if (checkedId == R.id.radio_electronic_id_enabled) {
            params.setConfirmed(true);
        } else if (checkedId == R.id.radio_electronic_id_disabled) {
            params.setConfirmed(false);
        }
    }

    /**
     * The controller is fetched here, before onResume, which needs it for refresh and listener
     * registration; a host activity that is not a MaintenanceProvider fails with a
     * ClassCastException.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Obtain controller
        params = ((MaintenanceProvider) requireActivity()).getPowerUpController();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Refreshing before registering shows the current state even if no change notification
        // follows.
        refresh();
        params.addChangeListener(paramsListener);
    }

    @Override
    public void onPause() {
        // No change notifications reach the fragment after this, and the save dialog is dismissed;
        // if saving is still going on, the refresh in the next onResume shows the dialog again.
        params.removeChangeListener(paramsListener);
        if (saveProgressDialog != null) {
            saveProgressDialog.dismiss();
        }
        super.onPause();
    }

    /**
     * Updates the displayed state from the controller.
     */
    private void refresh() {
        // Show or hide the save progress dialog
        setSaveProgress(params.isSaving());

        // The order matters: a load failure wins over a save failure, which wins over missing
        // params, so with both failures set only the retry error is shown.
        if (params.isLoadFailed()) {
            showRetryError();
        } else if (params.isSaveFailed()) {
            showSaveFailure();
        } else if (!params.hasParams()) {
            showRetrieving();
        } else {
            showParams();
        }
    }

    private void showRetryError() {
        // Every parameter view is hidden so only the error and its retry button, set up in
        // onCreateView, remain.
        errorSaveText.setVisibility(View.GONE);
        stepView.getTitle().setVisibility(View.GONE);
        stepView.getDescription().setVisibility(View.GONE);
        regulationTitle.setVisibility(View.GONE);
        regulationGroup.setVisibility(View.GONE);

        electronicIdGroup.setVisibility(View.GONE);
        electronicIdValue.setVisibility(View.GONE);
        electronicIdTitle.setVisibility(View.GONE);

        progressRetryView.setVisibility(View.VISIBLE);
        progressRetryView.showError(params.getLoadErrorMessage());
    }

    /**
     * Hides the same views as showRetryError, but the progress view shows the busy bar with the
     * retrieving message.
     */
    private void showRetrieving() {
        errorSaveText.setVisibility(View.GONE);
        stepView.getTitle().setVisibility(View.GONE);
        stepView.getDescription().setVisibility(View.GONE);
        regulationTitle.setVisibility(View.GONE);
        regulationGroup.setVisibility(View.GONE);

        electronicIdGroup.setVisibility(View.GONE);
        electronicIdValue.setVisibility(View.GONE);
        electronicIdTitle.setVisibility(View.GONE);

        progressRetryView.setVisibility(View.VISIBLE);
        progressRetryView.showBusy(getString(R.string.maintenance_retrieve_saf_msg_in_progress));
    }


    private void showParams() {
        PowerUpWizardController.PowerUpParams params = this.params.getParams();

        // With no params object the method returns early and the views keep their previous state.
        if (params == null) {
            return;
        }

        errorSaveText.setVisibility(View.GONE);
        progressRetryView.setVisibility(View.GONE);

        regulationTitle.setVisibility(View.VISIBLE);
        regulationGroup.setVisibility(View.VISIBLE);

        // Fall back to a generic label if the serial number is not present
        String serialNumber = params.getSerialNumber() == null
                        ? getString(R.string.uav)
                        : params.getSerialNumber();

        stepView.getTitle().setText(getString(R.string.maintenance_uav_configuration_title,
                serialNumber));
        // The description hidden by the error and waiting states is shown again here.
        stepView.getTitle().setVisibility(View.VISIBLE);
        stepView.getDescription().setVisibility(View.VISIBLE);

        // Initialize radio selection for the domain
        applyRegulation(params);

        // Initialize electronic id
        applyElectronicId(params);
    }

    private void applyRegulation(PowerUpWizardController.PowerUpParams params) {
        // Initialize radio selection for the domain.
        RegulatoryDomain info = params.getDroneInfo();
        // A null domain, or one without a radio button, leaves the previous selection in place.
        if (info != null) {
            // Get the associated radio button and set it.
            switch (info) {
                case FCC:
                    regulationGroup.check(R.id.radio_fcc);
                    break;
                case CE:
                    regulationGroup.check(R.id.radio_ce);
                    break;
                default:
                    break;
            }
        }
    }

    private void applyElectronicId(PowerUpWizardController.PowerUpParams params) {
        // The electronic id is described by a flag telling whether it is enabled
        // and a value that is shown when it is.

        PowerUpWizardController.ParamsConfirmation confirmation = params.getConfirmation();

        // With no confirmation object the whole electronic id section is hidden.
        if (confirmation == null) {
            electronicIdTitle.setVisibility(View.GONE);
            electronicIdGroup.setVisibility(View.GONE);
            electronicIdValue.setVisibility(View.GONE);
            return;
        }

        // When enabled, the value line shows the confirmation message; when disabled, only the
        // title and the radio group are shown.
        if (confirmation.isConfirmed()) {
            electronicIdGroup.check(R.id.radio_electronic_id_enabled);
            electronicIdTitle.setVisibility(View.VISIBLE);
            electronicIdGroup.setVisibility(View.VISIBLE);
            electronicIdValue.setVisibility(View.VISIBLE);
            electronicIdValue.setText(confirmation.getMessage());
        } else {
            electronicIdGroup.check(R.id.radio_electronic_id_disabled);
            electronicIdTitle.setVisibility(View.VISIBLE);
            electronicIdGroup.setVisibility(View.VISIBLE);
            electronicIdValue.setVisibility(View.GONE);
        }
    }

    /**
     * Displays an error indicating a failure to save the parameters to the drone.
     */
    private void showSaveFailure() {
        // Only the error text is changed, and views from the earlier state stay as they were. The
        // message joins the failure text, the power-cycle advice and the support line that carries
        // the save error message.
        errorSaveText.setVisibility(View.VISIBLE);
        errorSaveText.setText(
                getString(R.string.maintenance_save_drone_params_msg_failed)
                        + " "
                        + getString(R.string.please_powercycle_and_retry_uav)
                        + "\n\n"
                        + getString(
                        R.string.persistent_problem_contact_support_error_code_string,
                        params.getSaveErrorMessage()
                )
        );
    }


    /**
     * Shows or hides the save progress dialog.
     *
     * @param inProgress <code>true</code> to start showing progress,
     *                   <code>false</code> to stop/end progress visibility.
     */
    private void setSaveProgress(boolean inProgress) {
        // A single dialog is created lazily and reused. It is not cancelable, so it stays until a
        // refresh sees that saving has ended or the fragment pauses.
        if (inProgress) {
            // show() is called on every refresh while saving, including when the dialog is already
            // on screen.
            if (saveProgressDialog == null) {
                saveProgressDialog = new ProgressDialog(this.getContext());
                saveProgressDialog.setTitle(R.string.maintenance_save_drone_params_msg_in_progress);
                saveProgressDialog.setCancelable(false);
                saveProgressDialog.setIndeterminate(true);
            }

            saveProgressDialog.show();
        } else if (saveProgressDialog != null) {
            saveProgressDialog.dismiss();
        }
    }
}
