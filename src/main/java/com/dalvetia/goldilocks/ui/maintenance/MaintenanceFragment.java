/*
 * Shows the maintenance menu and turns each button press into an action. onAttach takes the
 * hosting context as the listener, and onCreateView wires the help buttons to help dialogs and the
 * operation buttons to handlers. Each operation handler launches MaintenanceProcedureActivity with
 * one OperationType, except the SAF list button, which is passed up to the listener. The listener
 * is held only between onAttach and onDetach, so the SAF handler relies on clicks arriving while
 * the fragment is attached.
 */
package com.dalvetia.goldilocks.ui.maintenance;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;

import com.delair.delairflightdeck.R;
import com.dalvetia.goldilocks.activities.MaintenanceProcedureActivity;
import com.dalvetia.goldilocks.models.maintenance.OperationType;
import com.dalvetia.goldilocks.ui.BaseFragment;
import com.dalvetia.goldilocks.ui.dialogs.HelpDialog;

public class MaintenanceFragment extends BaseFragment {

    /**
     * Set from the host context in onAttach and cleared in onDetach; only the SAF list handler
     * uses it.
     */
    private OnMaintenanceInteractionListener listener;

    public static MaintenanceFragment newInstance() {
        return new MaintenanceFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        tag = "MaintenanceFragment";
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // The host context must implement the interface; otherwise attaching fails at once with a
        // RuntimeException naming the context, rather than later on the first SAF list click.
        if (context instanceof OnMaintenanceInteractionListener) {
            listener = (OnMaintenanceInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement OnMaintenanceInteractionListener");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View v = inflater.inflate(R.layout.fragment_maintenance, container, false);

        // UAV Association
        final ImageButton btnAssociationHelp = v.findViewById(R.id.btn_associations_help);
        final ImageButton btnConfigurationHelp = v.findViewById(R.id.btn_configuration_help);
        final ImageButton btnFwUpdateHelp = v.findViewById(R.id.btn_fwupdate_help);

        final Button btnAssociateUav = v.findViewById(R.id.btn_associate_uav);
        final Button btnResetUav = v.findViewById(R.id.btn_reset_uav);
        final Button btnSafList = v.findViewById(R.id.btn_saf_list);

        final Button btnModifyParams = v.findViewById(R.id.btn_aircraft_configuration_edit);

        // Each help button opens a HelpDialog with its own section title string and help layout.
        btnAssociationHelp.setOnClickListener(this::onAssociationHelpClick);
        btnConfigurationHelp.setOnClickListener(this::onConfigurationHelpClick);
        btnFwUpdateHelp.setOnClickListener(this::onFwUpdateHelpClick);

        // UAV Firmware Update
        final Button btnUpdateDrone = v.findViewById(R.id.btn_update_drone);
        final Button btnUpdateStation = v.findViewById(R.id.btn_update_station);

        // Every operation button but the SAF list one starts the procedure activity; the handlers
        // below show which OperationType each passes.
        btnAssociateUav.setOnClickListener(this::onAssociateClick);
        btnResetUav.setOnClickListener(this::onResetClick);
        btnSafList.setOnClickListener(this::onSafListClick);
        btnModifyParams.setOnClickListener(this::onModifyParamsClick);

        btnUpdateDrone.setOnClickListener(this::onUpdateDroneClick);
        btnUpdateStation.setOnClickListener(this::onUpdateStationClick);

        return v;
    }

    private void onAssociationHelpClick(View view) {
        HelpDialog.show(getContext(), R.string.maintenance_uav_association_section_title, R.layout.dialog_maintenance_help_associations);
    }

    private void onConfigurationHelpClick(View view) {
        HelpDialog.show(getContext(), R.string.maintenance_aircraft_configuration, R.layout.dialog_maintenance_help_configuration);
    }

    private void onFwUpdateHelpClick(View view) {
        HelpDialog.show(getContext(), R.string.maintenance_fw_update, R.layout.dialog_maintenance_help_fw_update);
    }

    private void onAssociateClick(View view) {
        MaintenanceProcedureActivity.start(getContext(), OperationType.ASSOCIATION);
    }

    private void onResetClick(View view) {
        MaintenanceProcedureActivity.start(getContext(), OperationType.RESET_ASSOCIATION);
    }

    /**
     * Only this action goes through the host listener instead of starting the procedure activity.
     */
    private void onSafListClick(View view) {
        listener.openSafList();
    }

    private void onModifyParamsClick(View view) {
        MaintenanceProcedureActivity.start(getContext(), OperationType.MODIFY_PARAMS_DRONE);
    }

    private void onUpdateDroneClick(View view) {
        MaintenanceProcedureActivity.start(getContext(), OperationType.UPDATE_DRONE);
    }

    private void onUpdateStationClick(View view) {
        MaintenanceProcedureActivity.start(getContext(), OperationType.UPDATE_STATION);
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // Dropping the reference after detach keeps the fragment from holding on to the host.
        listener = null;
    }

    public interface OnMaintenanceInteractionListener {
        void openSafList();
    }
}
