/*
 * Shows a fixed instruction step for the station maintenance process. It inflates the two-step
 * layout, fills the first step with power-up text and the second with connection instructions, and
 * offers a button that opens the device Wi-Fi settings. It holds no update manager or state; all
 * content is set once in onCreateView.
 */
package com.dalvetia.goldilocks.ui.maintenance.droneupdate;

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

/**
 * Displays information about the maintenance process.
 */
public final class StationUpdateMaintenanceFragment extends BaseFragment {
    /**
     * Takes no arguments; everything shown comes from string resources.
     */
    public static StationUpdateMaintenanceFragment newInstance() {
        return new StationUpdateMaintenanceFragment();
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        tag = "UpdateStationMaintenanceFragment";
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        final WizardStepView stepView = (WizardStepView) inflater.inflate(R.layout.fragment_maintenance_step_two, container, false);
        stepView.getTitle().setText(getString(R.string.maintenance_power_up_link));
        // Plain text view, so the two maintenance strings are separated by a real blank line.
        stepView.getDescription().setText(getString(R.string.maintenance_update_station_maintenance) +
                "\n\n" + getString(R.string.maintenance_update_station_maintenance_post));

        final TextView textViewStepTwoTitle = stepView.findViewById(R.id.text_view_step_two_title);
        final TextView textViewStepTwoDesc = stepView.findViewById(R.id.text_view_step_two_desc);

        textViewStepTwoTitle.setText(getString(R.string.maintenance_connect_tablet_to_device_link));
        // This text goes through Html.fromHtml, where a plain newline would collapse to a space,
        // so the two strings are joined with an HTML line break.
        textViewStepTwoDesc.setText(Html.fromHtml(getString(R.string.maintenance_connect_tablet_to_desc_link) +
                "<br />" + getString(R.string.maintenance_connect_tablet_link_pass)));

        stepView.getImage().setImageResource(R.drawable.img_delair_link);

        final Button connectButton = stepView.findViewById(R.id.btn_step_two);
        // Made visible here explicitly so the step always offers the Wi-Fi settings shortcut.
        connectButton.setVisibility(View.VISIBLE);
        connectButton.setText(R.string.btn_wifi_settings);
        connectButton.setOnClickListener(this::openWifiSettings);
        return stepView;
    }

    private void openWifiSettings(View view) {
        GeoUtils.openWifiSettings(this.requireActivity());
    }
}
