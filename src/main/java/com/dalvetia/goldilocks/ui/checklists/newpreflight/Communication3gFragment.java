/*
 * Screen for the 3G communication step of the preflight checklist. A button opens settings through
 * GeoUtils.openSettings. The embedded UavBindingView is tied to the CommunicationViewModel, which
 * is owned by the activity-scoped PreflightViewModel. That view model's selected profile and
 * binding status are observed and pushed into the view. onCreateView must run before
 * onActivityCreated, because the observers write to the uavBindingView field that onCreateView
 * assigns.
 */
package com.dalvetia.goldilocks.ui.checklists.newpreflight;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.lifecycle.ViewModelProviders;

import com.delair.delairflightdeck.R;
import com.dalvetia.goldilocks.helpers.GeoUtils;
import com.dalvetia.goldilocks.models.binding.BindingState;
import com.dalvetia.goldilocks.models.saf.SafDocument;
import com.dalvetia.goldilocks.ui.BaseFragment;
import com.dalvetia.goldilocks.ui.binding.UavBindingView;

public class Communication3gFragment extends BaseFragment {

    private UavBindingView uavBindingView;

    public static Communication3gFragment newInstance() {
        return new Communication3gFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        tag = "SetUp3gCommunicationFragment";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.checklist_fragment_communication_3g, container, false);

        view.findViewById(R.id.btn_3g_settings).setOnClickListener(this::open3gSettings);

        uavBindingView = view.findViewById(R.id.view_uav_binding);
        return view;
    }

    private void open3gSettings(@SuppressWarnings("unused") View v) {
        GeoUtils.openSettings(requireActivity());
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Scoping to the activity returns the same PreflightViewModel instance that the other
        // checklist screens use, so the binding state is shared with them.
        PreflightViewModel model = ViewModelProviders.of(getActivity()).get(PreflightViewModel.class);
        CommunicationViewModel uavCommunication = model.getCommunicationViewModel();
        uavBindingView.setViewModelStep(uavCommunication);
        // Observers are bound to the view lifecycle, so they stop when the view is destroyed and
        // are attached again on the next onActivityCreated.
        uavCommunication.getSelectedProfile().observe(getViewLifecycleOwner(), this::updateBinding);
        uavCommunication.getBindingStatus().observe(getViewLifecycleOwner(), this::updateBindingState);
    }

    private void updateBinding(SafDocument doc) {
        uavBindingView.showSafState(doc);
    }

    private void updateBindingState(BindingState state) {
        // A null status is skipped, so the view keeps the last state it was given.
        if (state != null) {
            uavBindingView.setState(state);
        }
    }
}
