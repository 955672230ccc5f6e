/*
 * Shows the automatic preflight checks as checklist rows grouped into payload, CTU, autopilot and
 * ground-station sections, each row fed by a LiveData of the checklist model held in the
 * activity-scoped PreflightViewModel. onCreateView inflates the layout, caches each row in a
 * field, sets the fixed labels and collapses the three expandable detail layouts.
 * onActivityCreated then attaches observers that push each new ChecklistDataItem into its row, so
 * it must run after the view fields are set. Tapping a section header expands or collapses its
 * details with a transition, and the version rows respond to taps only while their status is
 * ERROR.
 */
package com.dalvetia.goldilocks.ui.checklists.newpreflight;

import android.os.Bundle;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.lifecycle.ViewModelProviders;

import com.delair.delairflightdeck.R;
import com.dalvetia.goldilocks.ui.BaseFragment;
import com.dalvetia.goldilocks.ui.dialogs.MasterCalFragment;
import com.dalvetia.goldilocks.ui.checklists.commons.ChecklistDataItem;
import com.dalvetia.goldilocks.ui.checklists.commons.ChecklistItemView;
import com.dalvetia.goldilocks.ui.checklists.commons.ChecklistStatus;
import com.dalvetia.goldilocks.ui.checklists.newpreflight.commons.ChecklistRow;

import java.util.List;
import java.util.Locale;

public class AutocheckFragment extends BaseFragment {

    /**
     * Built once per fragment, so the same listener object can be set and cleared again on a
     * version row each time its status moves into or out of ERROR.
     */
    private View.OnClickListener ctuVersionClickListener = view -> this.onCtuVersionClicked(view);
    private View.OnClickListener gcsVersionClickListener = view -> this.onGcsVersionClicked(view);
    private View.OnClickListener autopilotVersionClickListener = view -> this.onAutopilotVersionClicked(view);

    /**
     * Shows the header text from the model, passed through setUavId.
     */
    private TextView uavIdText;
    private TextView gcsTitleView;

    private ChecklistItemView payloadView;

    private ChecklistItemView ctuVersionView;
    private ChecklistItemView ctuDiskSpaceView;
    private LinearLayout ctuSensorsLayout;
    private ChecklistItemView autopilotView;
    private ChecklistItemView autopilotVersionView;
    private ChecklistItemView autopilotHardwareView;
    private ChecklistItemView autopilotBatteryView;
    private ChecklistItemView autopilotGpsView;
    private ChecklistItemView autopilotImuView;
    private ChecklistItemView autopilotMagnetometerView;
    private ChecklistItemView autopilotWingsView;

    private ChecklistItemView gcsView;
    private ChecklistItemView gcsVersionView;
    private LinearLayout gcsLayout;
    private ChecklistItemView gcsBatteryView;
    private ChecklistItemView gcsGpsView;

    /**
     * Sensor rows are created on demand and keyed by ChecklistRow.number, so repeated
     * component-list updates reuse one view per sensor number instead of adding duplicates. The
     * map and ctuSensorsLayout are cleared together when the list becomes null.
     */
    private final SparseArray<ChecklistItemView> sensorViews = new SparseArray<>();

    private void onCtuVersionClicked(View view) {
        showCtuNotImplemented();
    }

    private void onGcsVersionClicked(View view) {
        showGcsNotImplemented();
    }

    private void onAutopilotVersionClicked(View view) {
        showAutopilotNotImplemented();
    }

    public static AutocheckFragment newInstance() {
        return new AutocheckFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        tag = "AutocheckFragment";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment attaches the returned view itself. The cast
        // to ViewGroup lets the root serve as the scene root for beginDelayedTransition in the
        // toggle methods.
        ViewGroup v = (ViewGroup) inflater.inflate(R.layout.checklist_fragment_autocheck, container, false);

        uavIdText = v.findViewById(R.id.view_uav_id);

        //region Payload view

        final LinearLayout payloadLayout = v.findViewById(R.id.linear_view_payload);
        // Starts collapsed, matching the down arrow set below; togglePayloadLayout always changes
        // the visibility and the arrow together.
        payloadLayout.setVisibility(View.GONE);

        payloadView = v.findViewById(R.id.view_payload_global);
        payloadView.getLine1Text().setText(R.string.checklist_autocheck_payload_title);
        payloadView.getHelpButton().setImageResource(R.drawable.ic_keyboard_arrow_down_24dp);
        payloadView.getHelpButton().setVisibility(View.VISIBLE);
        // The arrow is only an indicator, so it is made non-clickable and does not consume taps,
        // which then reach the row's own click listener.
        payloadView.getHelpButton().setClickable(false);
        // The root v is passed so the toggle animates the whole screen, not only this section.
        payloadView.setOnClickListener(v2 -> this.togglePayloadLayout(v, payloadLayout, v2));

        //endregion

        //region CTU UI
        ctuVersionView = v.findViewById(R.id.view_ctu_version);
        ctuVersionView.getLine1Text().setText(R.string.checklist_autocheck_version);

        ctuDiskSpaceView = v.findViewById(R.id.view_ctu_disk_space);
        ctuDiskSpaceView.getLine1Text().setText(R.string.checklist_autocheck_disk_space);

        // Empty at this point; updateSensorList adds one row per sensor.
        ctuSensorsLayout = v.findViewById(R.id.linear_view_ctu_sensors);
        //endregion

        //region Autopilot UI
        final LinearLayout autopilotLayout = v.findViewById(R.id.linear_view_autopilot);
        // Collapsed at start like the payload details, with the arrow pointing down to match.
        autopilotLayout.setVisibility(View.GONE);

        autopilotView = v.findViewById(R.id.view_autopilot_global);
        autopilotView.getLine1Text().setText(R.string.checklist_autopilot_title);
        autopilotView.getHelpButton().setImageResource(R.drawable.ic_keyboard_arrow_down_24dp);
        autopilotView.getHelpButton().setVisibility(View.VISIBLE);
        autopilotView.getHelpButton().setClickable(false);
        autopilotView.setOnClickListener(v2 -> this.toggleAutopilotLayout(v, autopilotLayout, v2));

        autopilotVersionView = v.findViewById(R.id.view_autopilot_version);
        autopilotVersionView.getLine1Text().setText(R.string.checklist_autocheck_version);

        autopilotHardwareView = v.findViewById(R.id.view_autopilot_hardware);
        autopilotHardwareView.getLine1Text().setText(R.string.checklist_autocheck_hardware_title);

        autopilotBatteryView = v.findViewById(R.id.view_autopilot_battery);
        autopilotBatteryView.getLine1Text().setText(R.string.battery);

        autopilotGpsView = v.findViewById(R.id.view_autopilot_gps);
        autopilotGpsView.getLine1Text().setText(R.string.checklist_autocheck_gps_title);

        autopilotImuView = v.findViewById(R.id.view_autopilot_imu);
        autopilotImuView.getLine1Text().setText(R.string.checklist_autocheck_gyrometer_title);

        autopilotMagnetometerView = v.findViewById(R.id.view_autopilot_magnetometer);
        autopilotMagnetometerView.getLine1Text().setText(R.string.checklist_autopilot_magnetometer);

        autopilotWingsView = v.findViewById(R.id.view_autopilot_wings);
        autopilotWingsView.getLine1Text().setText(R.string.wings);
        //endregion

        //region GCS UI
        gcsTitleView = v.findViewById(R.id.text_view_gcs_title);

        gcsView = v.findViewById(R.id.view_gcs_global);
        // Default title; setGcsSerial replaces it once a non-null serial arrives.
        gcsView.getLine1Text().setText(getContext().getString(R.string.delair_link));
        gcsView.getHelpButton().setImageResource(R.drawable.ic_keyboard_arrow_down_24dp);
        gcsView.getHelpButton().setVisibility(View.VISIBLE);
        gcsView.getHelpButton().setClickable(false);
        // The GCS details are a field rather than a captured local, because setGcsVisibility must
        // also collapse them.
        gcsView.setOnClickListener(view -> this.toggleGcsLayout(v, view));

        gcsLayout = v.findViewById(R.id.linear_view_gcs);
        gcsLayout.setVisibility(View.GONE);

        gcsVersionView = v.findViewById(R.id.view_gcs_version);
        gcsVersionView.getLine1Text().setText(R.string.checklist_autocheck_version);

        gcsBatteryView = v.findViewById(R.id.view_gcs_battery);
        gcsBatteryView.getLine1Text().setText(R.string.battery);

        gcsGpsView = v.findViewById(R.id.view_gcs_gps);
        gcsGpsView.getLine1Text().setText(R.string.checklist_autocheck_gps_title);
        //endregion

        return v;
    }

    /**
     * The three toggle methods share one pattern: start a delayed transition on the root, then
     * flip the visibility and the arrow together, so an expanded section always shows the up
     * arrow. The clicked view parameter is not read.
     */
    private void togglePayloadLayout(ViewGroup v, LinearLayout payloadLayout, View view) {
        // Must come before the visibility change, because the transition records the scene before
        // and after that change.
        androidx.transition.TransitionManager.beginDelayedTransition(v);

        if (payloadLayout.getVisibility() == View.VISIBLE) {
            payloadLayout.setVisibility(View.GONE);
            payloadView.getHelpButton().setImageResource(R.drawable.ic_keyboard_arrow_down_24dp);
        } else {
            payloadLayout.setVisibility(View.VISIBLE);
            payloadView.getHelpButton().setImageResource(R.drawable.ic_keyboard_arrow_up_24dp);
        }
    }

    /**
     * Same pattern as togglePayloadLayout, applied to the autopilot details.
     */
    private void toggleAutopilotLayout(ViewGroup v, LinearLayout autopilotLayout, View view) {
        androidx.transition.TransitionManager.beginDelayedTransition(v);

        if (autopilotLayout.getVisibility() == View.VISIBLE) {
            autopilotLayout.setVisibility(View.GONE);
            autopilotView.getHelpButton().setImageResource(R.drawable.ic_keyboard_arrow_down_24dp);
        } else {
            autopilotLayout.setVisibility(View.VISIBLE);
            autopilotView.getHelpButton().setImageResource(R.drawable.ic_keyboard_arrow_up_24dp);
        }
    }

    /**
     * Uses the gcsLayout field instead of a parameter, so it works on the same layout that
     * setGcsVisibility collapses.
     */
    private void toggleGcsLayout(ViewGroup v, View view) {
        androidx.transition.TransitionManager.beginDelayedTransition(v);

        if (gcsLayout.getVisibility() == View.VISIBLE) {
            gcsLayout.setVisibility(View.GONE);
            gcsView.getHelpButton().setImageResource(R.drawable.ic_keyboard_arrow_down_24dp);
        } else {
            gcsLayout.setVisibility(View.VISIBLE);
            gcsView.getHelpButton().setImageResource(R.drawable.ic_keyboard_arrow_up_24dp);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The view model comes from the activity, so every checklist fragment of that activity
        // shares one PreflightViewModel and one checklist model.
        PreflightChecklistViewModel model = ViewModelProviders.of(getActivity()).get(PreflightViewModel.class).getChecklistViewModel();

        // Observers are bound to the view lifecycle, so they stop when the view is destroyed, and
        // the next onActivityCreated adds fresh ones without stacking them.
        model.getHeaderText().observe(getViewLifecycleOwner(), this::setUavId);

        // A LiveData that already holds a value delivers it once the view starts, so rows show the
        // current status right away, not only after the next change.
        observeGcsState(model);
        observeCtuState(model);
        observeAutopilotState(model);
    }

    private void setUavId(String id) {
        uavIdText.setText(id);
    }


    //region Payload and CTU
    private void observeGcsState(PreflightChecklistViewModel model) {
        // These four sources feed the payload header and the CTU section: system status goes to
        // the payload row, data link status to the CTU version row, storage status to disk space,
        // and the component list to the sensor rows.
        model.getSystemStatus().observe(getViewLifecycleOwner(), this::setPayloadState);
        model.getDataLinkStatus().observe(getViewLifecycleOwner(), this::setCtuVersionState);
        model.getStorageStatus().observe(getViewLifecycleOwner(), this::setCtuDiskSpaceState);
        model.getComponentList().observe(getViewLifecycleOwner(), this::updateSensorList);
    }

    private void setPayloadState(ChecklistDataItem item) {
        payloadView.setState(item);
    }

    /**
     * A null item is ignored, so the previous state stays shown. An ERROR status attaches the
     * click listener and any other status removes it, so only an errored row opens the dialog.
     */
    private void setCtuVersionState(ChecklistDataItem item) {
        if (item != null) {
            ctuVersionView.setState(item);

            if (item.status == ChecklistStatus.ERROR) {
                ctuVersionView.setOnClickListener(ctuVersionClickListener);
            } else {
                ctuVersionView.setOnClickListener(null);
            }
        }
    }

    private void setCtuDiskSpaceState(ChecklistDataItem item) {
        ctuDiskSpaceView.setState(item);
    }

    /**
     * The list is raw and each element is cast to ChecklistRow, so an element of any other type
     * throws ClassCastException.
     */
    private void updateSensorList(List list) {
        // A null list means no component data: each existing row is set to WAITING_DRONE, then
        // every row is removed from both the map and the layout, so the next non-null list
        // rebuilds the rows from scratch.
        if (list == null) {
            for (int i = 0; i < sensorViews.size(); i++) {
                sensorViews.valueAt(i).setState(new ChecklistDataItem(ChecklistStatus.WAITING_DRONE));
            }

            sensorViews.clear();
            ctuSensorsLayout.removeAllViews();
        } else {
            // Rows are only added or updated here, never removed. For example, list numbers 1 and
            // 2 followed by a list with only 2 leave row 1 showing its earlier detail.
            for (Object ro : list) {
                ChecklistRow row = (ChecklistRow) ro;
                // SparseArray.get returns null for a number not seen yet, which leads to creating
                // the row.
                ChecklistItemView itemView = sensorViews.get(row.number);

                if (itemView == null) {
                    itemView = new ChecklistItemView(getContext());
                    sensorViews.put(row.number, itemView);
                    // New rows go to the end of the layout, so rows appear in the order their
                    // numbers were first seen.
                    ctuSensorsLayout.addView(itemView);
                }

                // The row label is followed by the sensor string lower-cased in the device locale.
                // For example, label "Left" with a string reading "Sensor" gives "Left sensor".
                String text = row.label + " " + getString(R.string.sensor).toLowerCase(Locale.getDefault());

                itemView.getLine1Text().setText(text);
                itemView.setState(row.detail);
            }
        }
    }
    //endregion

    //region Autopilot UI
    private void observeCtuState(PreflightChecklistViewModel model) {
        // These sources feed the autopilot section: sensor summary goes to the header, GPS fix
        // status to the version row, power to hardware, then battery, GPS precision, IMU,
        // calibration status to the magnetometer row, and wing status.
        model.getSensorSummary().observe(getViewLifecycleOwner(), this::setAutopilotState);
        model.getGpsFixStatus().observe(getViewLifecycleOwner(), this::setAutopilotVersionState);
        model.getPowerStatus().observe(getViewLifecycleOwner(), this::setAutopilotHardwareState);
        model.getBatteryStatus().observe(getViewLifecycleOwner(), this::setAutopilotBatteryState);
        model.getGpsPrecisionStatus().observe(getViewLifecycleOwner(), this::setAutopilotGpsState);
        model.getImuStatus().observe(getViewLifecycleOwner(), this::setAutopilotImuState);
        // Unlike the version rows, the magnetometer row is clickable whatever its status; the view
        // already exists because onCreateView has run.
        autopilotMagnetometerView.setOnClickListener(view -> this.onMagnetometerClicked(view));
        model.getCalibrationStatus().observe(getViewLifecycleOwner(), this::setMagnetometerState);
        model.getWingStatus().observe(getViewLifecycleOwner(), this::setWingsState);
    }

    private void setAutopilotState(ChecklistDataItem item) {
        autopilotView.setState(item);
    }

    /**
     * Same null and ERROR handling as setCtuVersionState.
     */
    private void setAutopilotVersionState(ChecklistDataItem item) {
        if (item != null) {
            autopilotVersionView.setState(item);

            if (item.status == ChecklistStatus.ERROR) {
                autopilotVersionView.setOnClickListener(autopilotVersionClickListener);
            } else {
                autopilotVersionView.setOnClickListener(null);
            }
        }
    }

    private void setAutopilotHardwareState(ChecklistDataItem item) {
        autopilotHardwareView.setState(item);
    }

    private void setAutopilotBatteryState(ChecklistDataItem item) {
        autopilotBatteryView.setState(item);
    }

    private void setAutopilotGpsState(ChecklistDataItem item) {
        autopilotGpsView.setState(item);
    }

    private void setAutopilotImuState(ChecklistDataItem item) {
        autopilotImuView.setState(item);
    }

    /**
     * Opens the calibration dialog on every tap.
     */
    private void onMagnetometerClicked(View view) {
        showMcfDialog();
    }

    private void setMagnetometerState(ChecklistDataItem item) {
        autopilotMagnetometerView.setState(item);
    }

    private void setWingsState(ChecklistDataItem item) {
        autopilotWingsView.setState(item);
    }
    //endregion

    private void showCtuNotImplemented() {
        // Alert with only a message and no buttons, dismissed by back or by tapping outside.
        new androidx.appcompat.app.AlertDialog.Builder(getContext())
                .setMessage("Not implemented")
                .show();
    }

    private void showGcsNotImplemented() {
        new androidx.appcompat.app.AlertDialog.Builder(getContext())
                .setMessage("Not implemented")
                .show();
    }

    private void showAutopilotNotImplemented() {
        new androidx.appcompat.app.AlertDialog.Builder(getContext())
                .setMessage("Not implemented")
                .show();
    }

    private void showMcfDialog() {
        // Each call shows a new dialog instance under the tag mcf_d.
        MasterCalFragment.newInstance().show(getFragmentManager(), "mcf_d");
    }

    private void observeAutopilotState(PreflightChecklistViewModel model) {
        // These sources feed the ground-station section: PPK enabled shows or hides it, the last
        // message sets the serial in the header, the RTK base, battery and satellite statuses fill
        // the version, battery and GPS rows, and PPK status sets the header row.
        model.getPpkEnabled().observe(getViewLifecycleOwner(), this::onGcsVisibleChanged);
        model.getLastMessage().observe(getViewLifecycleOwner(), this::setGcsSerial);
        model.getRtkBaseStatus().observe(getViewLifecycleOwner(), this::setGcsVersionState);
        model.getRtkBatteryStatus().observe(getViewLifecycleOwner(), this::setGcsBatteryState);
        model.getRtkSatelliteStatus().observe(getViewLifecycleOwner(), this::setGcsGpsState);
        model.getPpkStatus().observe(getViewLifecycleOwner(), this::setGcsState);
    }

    /**
     * A null value is ignored, so the section keeps its current visibility until a real value
     * arrives.
     */
    private void onGcsVisibleChanged(Boolean visible) {
        if (visible != null) {
            setGcsVisibility(visible);
        }
    }

    private void setGcsSerial(String serial) {
        if (serial != null) {
            // The header title becomes a formatted string that includes the serial.
            gcsView.getLine1Text().setText(getContext().getString(R.string.delair_link_serial, serial));
        }
    }

    /**
     * Same null and ERROR handling as the other version rows.
     */
    private void setGcsVersionState(ChecklistDataItem item) {
        if (item != null) {
            gcsVersionView.setState(item);

            if (item.status == ChecklistStatus.ERROR) {
                gcsVersionView.setOnClickListener(gcsVersionClickListener);
            } else {
                gcsVersionView.setOnClickListener(null);
            }
        }
    }

    private void setGcsBatteryState(ChecklistDataItem item) {
        gcsBatteryView.setState(item);
    }

    private void setGcsGpsState(ChecklistDataItem item) {
        gcsGpsView.setState(item);
    }

    private void setGcsState(ChecklistDataItem item) {
        gcsView.setState(item);
    }

    /**
     * Hiding also collapses the details and resets the arrow, so the section comes back collapsed.
     * Showing reveals only the header and title and leaves gcsLayout as it was.
     */
    private void setGcsVisibility(boolean visible) {
        if (visible) {
            gcsView.setVisibility(View.VISIBLE);
            gcsTitleView.setVisibility(View.VISIBLE);
        } else {
            gcsView.setVisibility(View.GONE);
            gcsTitleView.setVisibility(View.GONE);
            gcsLayout.setVisibility(View.GONE);
            gcsView.getHelpButton().setImageResource(R.drawable.ic_keyboard_arrow_down_24dp);
        }
    }
}
