/*
 * Middle page of the reset wizard, rendering the ResetWizard's state. It shows a busy or retry
 * panel while the UAV configuration is fetched or after the fetch fails, a confirmation prompt
 * with a warning once a document is present, an error line when the reset fails, and a blocking
 * progress dialog while the reset runs. All rendering goes through updateView, which reads the
 * controller's flags on resume and on each change notification, and the retry button calls
 * connectToUav again. The controller is taken from the host activity in onActivityCreated, which
 * the lifecycle runs before onResume uses it.
 */
package com.dalvetia.goldilocks.ui.maintenance.reset;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.delair.delairflightdeck.R;
import com.dalvetia.goldilocks.logging.LogManager;
import com.dalvetia.goldilocks.models.saf.SafDocument;
import com.dalvetia.goldilocks.ui.BaseFragment;
import com.dalvetia.goldilocks.ui.maintenance.ProgressRetryView;
import com.dalvetia.goldilocks.ui.maintenance.steps.MaintenanceChangeListener;
import com.dalvetia.goldilocks.ui.maintenance.steps.MaintenanceProvider;
import com.dalvetia.goldilocks.ui.wizard.WizardStepView;

public final class ResetDroneFragment extends BaseFragment {

    private WizardStepView stepView;
    private TextView errorText;
    private TextView warningText;

    private ProgressRetryView retryView;
    private MaintenanceChangeListener listener;
    private ResetWizard controller;
    private ProgressDialog progressDialog;

    public static ResetDroneFragment newInstance() {
        return new ResetDroneFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        tag = "ResetDroneAssocFragment";
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        stepView = (WizardStepView) inflater.inflate(
                R.layout.fragment_maintenance_reset_drone_saf,
                container,
                false);

        warningText = stepView.findViewById(R.id.text_warning);
        retryView = stepView.findViewById(R.id.view_progress_retry);
        errorText = stepView.findViewById(R.id.tv_error_reset);

        // Kept in a field so that onPause removes the same listener instance that onResume added.
        listener = () -> updateView();

        retryView.setOnRetryListener((v) -> onRetryClicked(v));

        stepView.setImageVisibility(false);

        return stepView;
    }

    @SuppressWarnings("UnusedParameters")
    private void onRetryClicked(View v) {
        // Restarts the fetch: connectToUav clears both failure flags and the selected document, so
        // the page falls back to the busy panel until the callback arrives.
        controller.connectToUav();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        MaintenanceProvider parent =
                (MaintenanceProvider) getActivity();
        controller = parent.getDroneController();
    }

    @Override
    public void onResume() {
        super.onResume();
        updateView();
        controller.addChangeListener(listener);
    }

    @Override
    public void onPause() {
        // The listener is removed and the dialog dismissed and dropped before pausing, so the next
        // resume builds a new dialog if a reset is still running.
        controller.removeChangeListener(listener);
        setProgressVisible(false);
        progressDialog = null;
        super.onPause();
    }

    private void updateView() {
        // Progress is set apart from the branch below, so the dialog can sit over any of the three
        // panels.
        setProgressVisible(controller.isResetInProgress());

        // A connection failure takes precedence: if both failure flags were set, only the retry
        // panel shows.
        if (controller.isConnectFailed()) {
            showRetry();
        } else if (controller.isResetFailed()) {
            showError();
        } else {
            showResetPrompt();
        }
    }

    private void setProgressVisible(boolean visible) {
        if (visible) {
            // The dialog is created lazily and reused across updates, and the user cannot cancel
            // it, so it closes only through setProgressVisible(false).
            if (progressDialog == null) {
                progressDialog = new ProgressDialog(getContext());
                progressDialog.setTitle(R.string.maintenance_reset_msg_in_progress);
                progressDialog.setCancelable(false);
                progressDialog.setIndeterminate(true);
            }

            progressDialog.show();
        } else if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    private void showRetry() {
        errorText.setVisibility(View.GONE);
        warningText.setVisibility(View.GONE);
        retryView.setVisibility(View.VISIBLE);
        retryView.showError(controller.getConnectErrorMessage());
    }

    /**
     * Only the error line changes here; the title, warning and retry panel stay as the previous
     * update left them.
     */
    private void showError() {
        errorText.setVisibility(View.VISIBLE);
        errorText.setText(controller.getResetErrorMessage());
    }

    private void showResetPrompt() {
        SafDocument uav = controller.notifyChangeListeners();

        // No document yet: the title and warning are hidden, and the retry panel shows a busy
        // message in their place.
        if (uav == null) {
            LogManager.getInstance().log(tag, LogManager.LogCategory.NONE,
                    "'Please connect your tablet to your UAV by wi-fi'");
            stepView.getTitle().setVisibility(View.GONE);
            retryView.setVisibility(View.VISIBLE);
            retryView.showBusy(getString(R.string.maintenance_retrieve_saf_msg_in_progress));
            warningText.setVisibility(View.GONE);
        } else {
            LogManager.getInstance().log(tag, LogManager.LogCategory.NONE,
                    "'You are about to reset associations of the following UAV: "
                            + uav.getSystemName()
                            + "'");
            stepView.getTitle().setVisibility(View.VISIBLE);
            stepView.getTitle().setText(getString(R.string.maintenance_going_to_reset_title,
                    uav.getSystemName()));
            retryView.setVisibility(View.GONE);
            warningText.setVisibility(View.VISIBLE);
        }
        // Cleared in both branches so that an earlier reset error disappears once the prompt is
        // drawn again.
        errorText.setVisibility(View.GONE);

    }

}
