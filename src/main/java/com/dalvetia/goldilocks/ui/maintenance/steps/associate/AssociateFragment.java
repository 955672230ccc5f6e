/*
 * Middle page of the association wizard, showing progress, a load error with retry, or the system
 * name of the document about to be associated. It reads the shared AssociateWizardController from
 * the host activity. It redraws from the controller's state on resume and on each change
 * notification, and sends retries back to the controller's loadAssociationInfo.
 */
package com.dalvetia.goldilocks.ui.maintenance.steps.associate;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.delair.delairflightdeck.R;
import com.dalvetia.goldilocks.models.saf.SafDocument;
import com.dalvetia.goldilocks.ui.BaseFragment;
import com.dalvetia.goldilocks.ui.maintenance.ProgressRetryView;
import com.dalvetia.goldilocks.ui.maintenance.steps.MaintenanceChangeListener;
import com.dalvetia.goldilocks.ui.maintenance.steps.MaintenanceProvider;
import com.dalvetia.goldilocks.ui.wizard.WizardStepView;

public final class AssociateFragment extends BaseFragment {
    private WizardStepView view;
    private ProgressRetryView progressView;
    private AssociateWizardController controller;
    private MaintenanceChangeListener listener;

    public static AssociateFragment newInstance() {
        return new AssociateFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        tag = "AssociateDoneFragment";
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle
            savedInstanceState) {

        view = (WizardStepView) inflater.inflate(R.layout.fragment_maintenance_associate_drone, container, false);
        progressView = view.findViewById(R.id.view_progress_retry);

        // The listener and retry handler are created with the view so onResume and onPause add and
        // remove the same listener instance.
        listener = () -> updateView();
        progressView.setOnRetryListener(v -> onRetry(v));

        view.setImageVisibility(false);

        return view;
    }

    private void onRetry(View v) {
        // Restarts the fetch; the controller's notifications then redraw this page through the
        // listener.
        controller.loadAssociationInfo();
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        MaintenanceProvider provider = (MaintenanceProvider) getActivity();
        controller = provider.getAssociateController();
    }

    @Override
    public void onResume() {
        super.onResume();
        updateView();
        controller.addChangeListener(listener);
    }

    @Override
    public void onPause() {
        controller.removeChangeListener(listener);
        super.onPause();
    }

    private void updateView() {
        SafDocument safDocument = controller.getAssociationInfo();
        // The controller sets isLoading true after a failed fetch, so this branch shows the stored
        // error message with the retry control.
        if (controller.isLoading()) {
            view.getTitle().setVisibility(View.GONE);
            progressView.setVisibility(View.VISIBLE);
            progressView.showError(controller.getLoadErrorMessage());
        } else {
            // No document and no failure means the fetch is still pending, which is shown as a
            // busy indicator.
            if (safDocument == null) {
                view.getTitle().setVisibility(View.GONE);
                progressView.setVisibility(View.VISIBLE);
                progressView.showBusy(getString(R.string.maintenance_retrieve_saf_msg_in_progress));
            } else {
                // With a document, the progress view is hidden and the title names the system to
                // be associated.
                view.getTitle().setVisibility(View.VISIBLE);
                progressView.setVisibility(View.GONE);
                view.getTitle().setText(getString(R.string.maintenance_going_to_associate_title, safDocument.getSystemName()));
            }
        }
    }
}
