/*
 * Builds the wizard step that asks the user to power up the UAV and join the tablet to it, filling
 * a WizardStepView layout with this step's title, description, second-step texts and image. The
 * step button is made visible and opens the device Wi-Fi settings through GeoUtils.
 */
package com.dalvetia.goldilocks.ui.maintenance;

import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.delair.delairflightdeck.R;
import com.dalvetia.goldilocks.helpers.GeoUtils;
import com.dalvetia.goldilocks.ui.BaseFragment;
import com.dalvetia.goldilocks.ui.wizard.WizardStepView;

public final class PowerUpMaintenanceFragment extends BaseFragment {

    public static PowerUpMaintenanceFragment newInstance() {
        return new PowerUpMaintenanceFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        tag = "PowerUpMaintenanceFragment";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The layout root is a WizardStepView, so its title, description and image are reached
        // through its accessors, while the second-step views are found by id.
        final WizardStepView parentView = (WizardStepView) inflater.inflate(
                R.layout.fragment_maintenance_step_two, container, false);

        parentView.getTitle().setText(getString(R.string.maintenance_power_up_uav));
        parentView.getDescription().setText(R.string.maintenance_power_up_uav_desc);

        TextView title = parentView.findViewById(R.id.text_view_step_two_title);
        TextView description = parentView.findViewById(R.id.text_view_step_two_desc);

        title.setText(getString(R.string.maintenance_connect_tablet_to_device_uav));

        // The two strings are joined with an HTML line break and parsed by Html.fromHtml, so the
        // password text appears on its own line and any markup in the strings is rendered.
        description.setText(Html.fromHtml(
                getString(R.string.maintenance_connect_tablet_to_desc_uav)
                        + "<br />" + getString(R.string.maintenance_connect_tablet_uav_pass)
        ));

        parentView.getImage().setImageResource(R.drawable.ic_maintenance_mode);

        Button button = parentView.findViewById(R.id.btn_step_two);

        button.setVisibility(View.VISIBLE);
        button.setText(R.string.btn_wifi_settings);
        button.setOnClickListener(this::onWifiSettingsClick);

        return parentView;
    }

    private void onWifiSettingsClick(View view) {
        // requireActivity throws if the fragment is no longer attached when the click arrives.
        GeoUtils.openWifiSettings(requireActivity());
    }
}
