/*
 * Shows the phone's battery and alarm-volume readings produced by MobileDeviceStep. onCreateView
 * labels the two rows. onActivityCreated subscribes them to the step's LiveData through the
 * activity-scoped PreflightViewModel, so each new reading replaces the row state. While the
 * fragment is resumed, the activity's volume keys are pointed at the alarm stream.
 */
package com.dalvetia.goldilocks.ui.checklists.newpreflight;

import android.media.AudioManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.lifecycle.ViewModelProviders;

import com.delair.delairflightdeck.R;
import com.dalvetia.goldilocks.ui.BaseFragment;
import com.dalvetia.goldilocks.ui.checklists.commons.ChecklistDataItem;
import com.dalvetia.goldilocks.ui.checklists.commons.ChecklistItemView;

/**
 * A simple [Fragment] subclass.
 */
public class MobileDeviceFragment extends BaseFragment {

    private ChecklistItemView batteryItem;
    private ChecklistItemView soundItem;

    public MobileDeviceFragment() {
        // Required empty public constructor
    }
    
    public static MobileDeviceFragment newInstance() {
        MobileDeviceFragment fragment = new MobileDeviceFragment();
        return fragment;
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        tag = "MobileDeviceFragment";
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.checklist_fragment_mobile_device, container, false);
        
        batteryItem = view.findViewById(R.id.item_battery_state);
        batteryItem.getLine1Text().setText(R.string.battery);
    
        soundItem = view.findViewById(R.id.item_sound_state);
        soundItem.getLine1Text().setText(R.string.checklist_mobile_sound);
        
        return view;
    }
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        PreflightViewModel preflightViewModel = ViewModelProviders.of(getActivity()).get(PreflightViewModel.class);
    
        // Observing with the view lifecycle owner drops the subscription when the view is
        // destroyed. LiveData hands over the latest value on subscribe, so a reading taken before
        // the fragment appeared is shown at once.
        preflightViewModel.getMobileDeviceStep().getBatteryState().observe(getViewLifecycleOwner(), state -> {
            setBatteryState(state);
        });
        
        preflightViewModel.getMobileDeviceStep().getSoundState().observe(getViewLifecycleOwner(), state -> {
            setSoundState(state);
        });
    }
    
    private void setBatteryState(ChecklistDataItem value) {
        batteryItem.setState(value);
    }
    
    private void setSoundState(ChecklistDataItem value) {
        soundItem.setState(value);
    }
    
    @Override
    public void onResume() {
        super.onResume();
        // The alarm stream is the one MobileDeviceStep rates, so volume-key presses change the
        // reading it watches. The null check covers a fragment that is not attached to an
        // activity.
        if (getActivity() != null) {
            getActivity().setVolumeControlStream(AudioManager.STREAM_ALARM);
        }
    }
}
