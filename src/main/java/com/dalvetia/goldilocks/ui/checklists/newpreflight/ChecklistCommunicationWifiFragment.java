/*
 * Shows the Wi-Fi link step of the preflight checklist: a GCS item showing the link name and later
 * its serial, a button that opens the system Wi-Fi settings, a button that starts the station
 * update procedure, and a UavBindingView. All state comes from the activity-scoped
 * PreflightViewModel's CommunicationViewModel, through LiveData observed against the view
 * lifecycle. Each resume retries the connection while the GCS item exists and is not OK.
 */
package com.dalvetia.goldilocks.ui.checklists.newpreflight;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProviders;

import com.delair.delairflightdeck.R;
import com.dalvetia.goldilocks.activities.MaintenanceProcedureActivity;
import com.dalvetia.goldilocks.helpers.GeoUtils;
import com.dalvetia.goldilocks.models.binding.BindingState;
import com.dalvetia.goldilocks.models.maintenance.OperationType;
import com.dalvetia.goldilocks.models.saf.SafDocument;
import com.dalvetia.goldilocks.ui.binding.UavBindingView;
import com.dalvetia.goldilocks.ui.checklists.commons.ChecklistDataItem;
import com.dalvetia.goldilocks.ui.checklists.commons.ChecklistItemView;
import com.dalvetia.goldilocks.ui.checklists.commons.ChecklistStatus;

public class ChecklistCommunicationWifiFragment extends Fragment
{
    private ChecklistItemView gcsItemView;
    private UavBindingView uavBindingView;
    private Button outdatedButton;

    public static ChecklistCommunicationWifiFragment newInstance()
    {
        return new ChecklistCommunicationWifiFragment();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        View root = inflater.inflate(R.layout.checklist_fragment_communication_wifi, container, false);
        Button wifiSettingsBtn = root.findViewById(R.id.btn_wifi_settings);
        wifiSettingsBtn.setOnClickListener(this::onWifiSettingsClicked);
        gcsItemView = root.findViewById(R.id.view_gcs);
        // Default text, shown until a non-null SSID arrives and showGcsSerial replaces it with the
        // serial form.
        gcsItemView.getLine1Text().setText(getContext().getString(R.string.delair_link));
        outdatedButton = root.findViewById(R.id.btn_station_outdated);
        outdatedButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Starts the maintenance procedure with the UPDATE_STATION operation.
                MaintenanceProcedureActivity.start(getContext(), OperationType.UPDATE_STATION);
            }
        });
        uavBindingView = root.findViewById(R.id.view_uav_binding);
        return root;
    }

    private void onWifiSettingsClicked(View view)
    {
        GeoUtils.openWifiSettings(requireActivity());
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        PreflightViewModel preflightViewModel = ViewModelProviders.of(getActivity()).get(PreflightViewModel.class);
        CommunicationViewModel model = preflightViewModel.getCommunicationViewModel();
        model.getChecklistItems().observe(getViewLifecycleOwner(), this::applyGcsState);
        model.getSsid().observe(getViewLifecycleOwner(), this::showGcsSerial);
        model.getPreflightWarning().observe(getViewLifecycleOwner(), this::setOutdatedVisible);
        uavBindingView.setViewModelStep(model);
        // Passes the current value straight to the binding view, and it can be null if nothing has
        // been posted yet. The observer registered above then keeps both views in step through
        // applyGcsState.
        uavBindingView.setGcsState(model.getChecklistItems().getValue());
        model.getSelectedProfile().observe(getViewLifecycleOwner(), this::showTelemetryStatus);
        model.getBindingStatus().observe(getViewLifecycleOwner(), this::applyUavState);
    }

    private void applyGcsState(ChecklistDataItem custom)
    {
        // A single GCS checklist item drives both the row and the binding view.
        gcsItemView.setState(custom);
        uavBindingView.setGcsState(custom);
    }

    private void showGcsSerial(String s)
    {
        // A null SSID keeps whatever text the line already shows.
        if (s != null)
        {
            gcsItemView.getLine1Text().setText(getContext().getString(R.string.delair_link_serial, s));
        }
    }

    private void setOutdatedVisible(Boolean value)
    {
        // Null or false hides the button, and GONE also removes its space from the layout.
        if (value != null && value)
        {
            outdatedButton.setVisibility(View.VISIBLE);
        } else
        {
            outdatedButton.setVisibility(View.GONE);
        }
    }

    private void showTelemetryStatus(SafDocument state)
    {
        uavBindingView.showSafState(state);
    }

    private void applyUavState(BindingState state)
    {
        if (state != null)
            uavBindingView.setState(state);
    }

    @Override
    public void onResume()
    {
        super.onResume();
        PreflightViewModel preflightViewModel = ViewModelProviders.of(getActivity()).get(PreflightViewModel.class);
        CommunicationViewModel model = preflightViewModel.getCommunicationViewModel();
        // Runs on every resume, so coming back to this fragment retries the connection while the
        // check is still pending. Nothing happens when there is no item yet or when its status is
        // OK.
        if (model.getChecklistItems().getValue() != null && model.getChecklistItems().getValue().status != ChecklistStatus.OK)
        {
            // GCS check has not passed yet: show the waiting state and try again
            model.showWaitingDrone();
            preflightViewModel.getSession().getStorage().reconnect();
        }
    }
}
