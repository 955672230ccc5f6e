/*
 * Final page of the reset wizard: it inflates the shared step layout, sets its secondary text to
 * the power-off instruction and shows a success title naming the UAV. The ResetWizard comes from
 * the host activity in onActivityCreated. The title is recomputed on resume and on every change
 * notification while the fragment is resumed, since the listener is added in onResume and removed
 * in onPause.
 */
package com.dalvetia.goldilocks.ui.maintenance.reset;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.delair.delairflightdeck.R;
import com.dalvetia.goldilocks.ui.BaseFragment;
import com.dalvetia.goldilocks.ui.maintenance.steps.MaintenanceChangeListener;
import com.dalvetia.goldilocks.ui.maintenance.steps.MaintenanceProvider;
import com.dalvetia.goldilocks.ui.wizard.WizardStepView;

public final class ResetDoneFragment extends BaseFragment {

    private WizardStepView stepView;
    private MaintenanceChangeListener listener;
    private ResetWizard dataModel;

    public static ResetDoneFragment newInstance() {
        return new ResetDoneFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        tag = "ResetDoneFragment";
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        stepView = (WizardStepView) inflater.inflate(
                R.layout.fragment_maintenance_step_two,
                container,
                false);

        // Kept in a field so that addChangeListener and removeChangeListener receive the same
        // listener instance.
        listener = () -> updateTitle();

        stepView.setImageVisibility(false);

        TextView title = stepView.findViewById(R.id.text_view_step_two_title);
        title.setText(R.string.post_flight_poweroff_drone);

        return stepView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The host activity must implement MaintenanceProvider, or this cast throws
        // ClassCastException.
        MaintenanceProvider parent = (MaintenanceProvider) getActivity();
        dataModel = parent.getDroneController();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Refreshing before registering picks up any change made while this page was paused.
        updateTitle();
        dataModel.addChangeListener(listener);
    }

    @Override
    public void onPause() {
        super.onPause();
        dataModel.removeChangeListener(listener);
    }

    private void updateTitle() {
        // With no document selected the title keeps the text it already had; once a document is
        // set, its system name fills the success message.
        if (dataModel.notifyChangeListeners() != null) {
            String title = getString(R.string.maintenance_reset_msg_success,
                    dataModel.notifyChangeListeners().getSystemName());
            stepView.getTitle().setText(title);
        }
    }

}
