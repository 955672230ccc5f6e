/*
 * Final page of the association wizard: it shows a power-off instruction and, once the shared
 * AssociateWizardController holds a document, a success title naming its system. The controller
 * comes from the host activity, and a change listener keeps the title current only between
 * onResume and onPause.
 */
package com.dalvetia.goldilocks.ui.maintenance.steps.associate;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.delair.delairflightdeck.R;
import com.dalvetia.goldilocks.ui.BaseFragment;
import com.dalvetia.goldilocks.ui.maintenance.steps.MaintenanceChangeListener;
import com.dalvetia.goldilocks.ui.maintenance.steps.MaintenanceProvider;
import com.dalvetia.goldilocks.ui.wizard.WizardStepView;

public final class AssociateDoneFragment extends BaseFragment {
    private WizardStepView view;
    private AssociateWizardController controller;
    private MaintenanceChangeListener listener;

    public static AssociateDoneFragment newInstance() {
        return new AssociateDoneFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        tag = "AssociateDoneFragment";
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle
            savedInstanceState) {

        view = (WizardStepView) inflater.inflate(R.layout.fragment_maintenance_step_two, container, false);
        // Created once per view so the same instance can be added in onResume and removed in
        // onPause.
        listener = () -> updateTitle();

        view.setImageVisibility(false);
        ((TextView)view.findViewById(R.id.text_view_step_two_title)).setText(R.string.post_flight_poweroff_drone);

        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        MaintenanceProvider provider = (MaintenanceProvider) getActivity();
        // The host activity must implement MaintenanceProvider; otherwise this cast throws
        // ClassCastException.
        controller = provider.getAssociateController();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshing first shows changes made while paused before listening resumes.
        updateTitle();
        controller.addChangeListener(listener);
    }

    @Override
    public void onPause() {
        controller.removeChangeListener(listener);
        super.onPause();
    }

    private void updateTitle() {
        // Without a document the title keeps whatever text the layout holds.
        if (controller.getAssociationInfo() != null) {
            view.getTitle().setText(getString(R.string.maintenance_association_msg_success, controller.getAssociationInfo().getSystemName()));
        }
    }
}
