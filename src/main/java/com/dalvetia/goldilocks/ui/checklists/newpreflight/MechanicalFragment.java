/*
 * Shows the six-item mechanical preflight checklist and passes each checkbox change to the
 * MechanicalStep held by the activity-scoped PreflightViewModel. onCreateView inflates the layout
 * and finds each checkbox row. It sets each row's first text line, hides the second, and wires the
 * row's help button to a HelpDialog. onActivityCreated then attaches the check listeners, so the
 * rows must already exist when the view model is looked up. The fragment keeps no checklist state
 * of its own: each toggle goes straight through a static apply method into the step's setter.
 */
package com.dalvetia.goldilocks.ui.checklists.newpreflight;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import androidx.lifecycle.ViewModelProviders;

import com.delair.delairflightdeck.R;
import com.dalvetia.goldilocks.ui.BaseFragment;
import com.dalvetia.goldilocks.ui.checklists.commons.ChecklistCheckboxItemView;
import com.dalvetia.goldilocks.ui.dialogs.HelpDialog;

/**
 * A simple {@link Fragment} subclass.
 */
public class MechanicalFragment extends BaseFragment {
    
    /**
     * Assigned in onCreateView and null until then; onActivityCreated runs afterward and relies on
     * all six being set.
     */
    private ChecklistCheckboxItemView propHolderItem, pitotTubeItem, wingsItem, cleanItem, batteryItem, powerUpItem;

    public MechanicalFragment() {
        // Required empty public constructor
    }
    
    /**
     * Factory called by MechanicalStep.getFragment; each call builds a new fragment with no
     * arguments.
     */
    public static MechanicalFragment newInstance() {
        MechanicalFragment fragment = new MechanicalFragment();
        return fragment;
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Sets the tag field inherited from BaseFragment to this class's name.
        tag = "MechanicalFragment";
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.checklist_fragment_mechanical, container, false);
        
        propHolderItem = view.findViewById(R.id.checkbox_item_prop_holder);
        propHolderItem.getLine1Text().setText(R.string.checklist_mechanical_prop_holder);
        propHolderItem.getLine2Text().setVisibility(View.GONE);
        propHolderItem.setOnHelpClickListener(v -> {
            showPropHolderHelp(v);
        });
        
        pitotTubeItem = view.findViewById(R.id.checkbox_item_pitot_tube);
        pitotTubeItem.getLine1Text().setText(R.string.checklist_mechanical_pitot_tube);
        pitotTubeItem.getLine2Text().setVisibility(View.GONE);
        pitotTubeItem.setOnHelpClickListener(v -> {
            showPitotTubeHelp(v);
        });
        
        wingsItem = view.findViewById(R.id.checkbox_item_wings);
        wingsItem.getLine1Text().setText(R.string.wings);
        wingsItem.getLine2Text().setVisibility(View.GONE);
        wingsItem.setOnHelpClickListener(v -> {
            showWingsHelp(v);
        });
    
        cleanItem = view.findViewById(R.id.checkbox_item_clean);
        cleanItem.getLine1Text().setText(R.string.checklist_mechanical_clean);
        cleanItem.getLine2Text().setVisibility(View.GONE);
        cleanItem.setOnHelpClickListener(v -> {
            showCleanHelp(v);
        });
    
        batteryItem = view.findViewById(R.id.checkbox_item_battery);
        batteryItem.getLine1Text().setText(R.string.battery);
        batteryItem.getLine2Text().setVisibility(View.GONE);
        batteryItem.setOnHelpClickListener(v -> {
            showBatteryHelp(v);
        });
    
        powerUpItem = view.findViewById(R.id.checkbox_item_power_up_uav);
        powerUpItem.getLine1Text().setText(R.string.checklist_mechanical_power_up_uav);
        powerUpItem.getLine2Text().setVisibility(View.GONE);
        powerUpItem.setOnHelpClickListener(v -> {
            showPowerUpHelp(v);
        });
        
        return view;
    }
    
    /**
     * Two HelpDialog.show forms are used. Prop holder and wings pass a title plus a dedicated
     * dialog layout, while the other four pass a title, a help text and an image. None of the six
     * help methods uses the clicked view.
     */
    private void showPropHolderHelp(View v) {
        HelpDialog.show(getContext(), R.string.checklist_mechanical_prop_holder, R.layout.dialog_mechanical_help_prop_holder);
    }
    
    private void showPitotTubeHelp(View v) {
        HelpDialog.show(getContext(), R.string.checklist_mechanical_pitot_tube, R.string.help_pitot_tube, R.drawable.img_ux11_mechanical_pitot);
    }
    
    private void showWingsHelp(View v) {
        HelpDialog.show(getContext(), R.string.wings, R.layout.dialog_mechanical_help_wings);
    }
    
    private void showCleanHelp(View v) {
        HelpDialog.show(getContext(), R.string.checklist_mechanical_clean, R.string.help_clean, R.drawable.img_ux11_mechanical_camera_lens);
    }
    
    private void showBatteryHelp(View v) {
        HelpDialog.show(getContext(), R.string.battery, R.string.help_battery, R.drawable.img_ux11_mechanical_battery);
    }
    
    private void showPowerUpHelp(View v) {
        HelpDialog.show(getContext(), R.string.checklist_mechanical_power_up_uav, R.string.help_power_up_uav, R.drawable.img_ux11_mechanical_power_up_uav);
    }
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        
        // Scoped to the activity, so every checklist fragment shares one PreflightViewModel. No
        // factory is passed, and the default factory can only build an AndroidViewModel through a
        // constructor taking just an Application. The instance must therefore already be in the
        // activity's store when this runs.
        PreflightViewModel preflightViewModel = ViewModelProviders.of(getActivity()).get(PreflightViewModel.class);
    
        // Each listener captures the shared view model and hands it to a static helper, which
        // fetches the step through getMechanicalStep on every change instead of caching it.
        propHolderItem.setOnCheckChangeListener((view, checked) -> {
            applyPropHolderCheck(preflightViewModel, view, checked);
        });

        pitotTubeItem.setOnCheckChangeListener((view, checked) -> {
            applyPitotTubeCheck(preflightViewModel, view, checked);
        });
    
        wingsItem.setOnCheckChangeListener((view, checked) -> {
            applyWingsCheck(preflightViewModel, view, checked);
        });
    
        cleanItem.setOnCheckChangeListener((view, checked) -> {
            applyCleanCheck(preflightViewModel, view, checked);
        });
    
        batteryItem.setOnCheckChangeListener((view, checked) -> {
            applyBatteryCheck(preflightViewModel, view, checked);
        });
    
        powerUpItem.setOnCheckChangeListener((view, checked) -> {
            applyPowerUpCheck(preflightViewModel, view, checked);
        });
    }
    
    /**
     * The button argument is ignored; only the new checked value reaches the step, whose setter
     * logs it and recomputes the step status.
     */
    private static void applyPropHolderCheck(PreflightViewModel preflightViewModel, CompoundButton $v, boolean checked) {
        preflightViewModel.getMechanicalStep().setPropHolderChecked(checked);
    }
    
    private static void applyPitotTubeCheck(PreflightViewModel preflightViewModel, CompoundButton $v, boolean checked) {
        preflightViewModel.getMechanicalStep().setPitotTubeChecked(checked);
    }
    
    private static void applyWingsCheck(PreflightViewModel preflightViewModel, CompoundButton $v, boolean checked) {
        preflightViewModel.getMechanicalStep().setWingsChecked(checked);
    }
    
    private static void applyCleanCheck(PreflightViewModel preflightViewModel, CompoundButton $v, boolean checked) {
        preflightViewModel.getMechanicalStep().setCleanChecked(checked);
    }
    
    private static void applyBatteryCheck(PreflightViewModel preflightViewModel, CompoundButton $v, boolean checked) {
        preflightViewModel.getMechanicalStep().setBatteryChecked(checked);
    }
    
    private static void applyPowerUpCheck(PreflightViewModel preflightViewModel, CompoundButton $v, boolean checked) {
        preflightViewModel.getMechanicalStep().setPowerUpChecked(checked);
    }
}
