/*
 * Screen for the final-checks step. It shows pitot, ground sensor, wing and magnetometer results
 * taken from the activity-scoped FinalChecksViewModel, and it sends the two elevon checkbox ticks
 * back to that view model. onCreateView inflates the layout, hides unused text lines and builds
 * the help and error texts; the height wording depends on the altitude unit. onActivityCreated
 * runs after those views exist and attaches the LiveData observers and the listeners, so it
 * depends on onCreateView having run first. Each observer maps a status to a row state and shows
 * or hides the matching error text. The trim and calibrate buttons each open a dialog.
 */
package com.dalvetia.goldilocks.ui.checklists.newpreflight;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.lifecycle.ViewModelProviders;

import com.delair.delairflightdeck.R;
import com.dalvetia.goldilocks.helpers.UnitSettings;
import com.dalvetia.goldilocks.logging.LogManager;
import com.dalvetia.goldilocks.ui.BaseFragment;
import com.dalvetia.goldilocks.ui.checklists.commons.ChecklistCheckboxItemView;
import com.dalvetia.goldilocks.ui.checklists.commons.ChecklistDataItem;
import com.dalvetia.goldilocks.ui.checklists.commons.ChecklistItemView;
import com.dalvetia.goldilocks.ui.checklists.commons.ChecklistStatus;
import com.dalvetia.goldilocks.ui.dialogs.MasterCalFragment;
import com.dalvetia.goldilocks.ui.dialogs.TrimDialog;

public class PitotTestFragment extends BaseFragment {

    /**
     * The error texts are shown only when their status is ERROR or WARNING; for the wings, only
     * when the flag is true.
     */
    private TextView pitotError;
    private TextView groundSensorError;
    private TextView leftWingError;
    private TextView rightWingError;
    private ProgressBar pitotProgressBar;
    /**
     * The two checkboxes are kept in sync both ways: ticks go to the view model, and the stored
     * flags come back through observers.
     */
    private ChecklistCheckboxItemView elevonsMoved;
    private ChecklistCheckboxItemView elevonsDefault;
    private View magnetometerTestError;
    private Button calibrateMagnetometerButton;
    private ChecklistItemView magnetometerStatus;
    private ChecklistItemView groundSensorStatus;
    private ChecklistItemView pitotStatus;

    public static PitotTestFragment newInstance() {
        return new PitotTestFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The tag set here is used as the log tag in onTrimClicked.
        tag = "PitotTestFragment";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.checklist_fragment_pitot_test, container, false);

        // The trim button is wired here only; its dialog is opened in onTrimClicked.
        view.findViewById(R.id.checklist_trim_button).setOnClickListener(this::onTrimClicked);

        pitotProgressBar = view.findViewById(R.id.checklist_pitot_progress_bar);
        pitotStatus = view.findViewById(R.id.checklist_pitot_status);
        // Status rows show only their state icon, so both text lines are hidden.
        pitotStatus.getLine1Text().setVisibility(View.GONE);
        pitotStatus.getLine2Text().setVisibility(View.GONE);

        groundSensorStatus = view.findViewById(R.id.checklist_ground_sensor_status);
        groundSensorStatus.getLine1Text().setVisibility(View.GONE);
        groundSensorStatus.getLine2Text().setVisibility(View.GONE);

        TextView finalChecksTutorial = view.findViewById(R.id.checklist_final_checks_tutorial);

        // finalChecksHeight is reused in the ground sensor error below. Any altitude unit other
        // than feet falls back to the meters wording.
        String finalChecksHeight;
        switch (UnitSettings.getAltitudeUnit(getContext())) {
            case ALTITUDE_UNIT_FEET:
                finalChecksHeight = getString(R.string.checklist_final_checks_height_feet);
                finalChecksTutorial.setText(getString(R.string.checklist_final_checks_tutorial, finalChecksHeight));
                break;
            default:
                finalChecksHeight = getString(R.string.checklist_final_checks_height_meters);
                finalChecksTutorial.setText(getString(R.string.checklist_final_checks_tutorial, finalChecksHeight));
                break;
        }

        pitotError = view.findViewById(R.id.checklist_pitot_error);
        // The error messages join translated pieces with single spaces, and each ends with the
        // contact-support sentence.
        pitotError.setText(getString(R.string.checklist_pitot_error) + " " + getString(R.string.persistent_problem_contact_support));

        groundSensorError = view.findViewById(R.id.checklist_ground_sensor_error);
        groundSensorError.setText(getString(R.string.checklist_ground_sensor_error, finalChecksHeight) + " " + getString(R.string.persistent_problem_contact_support));

        leftWingError = view.findViewById(R.id.checklist_left_wing_error);
        leftWingError.setText(getString(R.string.checklist_left_wing_error) + " " + getString(R.string.checklist_wing_check) + " " + getString(R.string.persistent_problem_contact_support));

        rightWingError = view.findViewById(R.id.checklist_right_wing_error);
        rightWingError.setText(getString(R.string.checklist_right_wing_error) + " " + getString(R.string.checklist_wing_check) + " " + getString(R.string.persistent_problem_contact_support));

        elevonsMoved = view.findViewById(R.id.elevons_moved);
        elevonsMoved.getLine1Text().setText(R.string.checklist_elevons_moved);
        elevonsMoved.getLine2Text().setVisibility(View.GONE);
        // Both checkbox rows hide their second line and use the dense layout.
        elevonsMoved.applyDenseLayout();
        elevonsDefault = view.findViewById(R.id.elevons_default);
        elevonsDefault.getLine1Text().setText(R.string.checklist_elevons_default);
        elevonsDefault.getLine2Text().setVisibility(View.GONE);
        elevonsDefault.applyDenseLayout();

        magnetometerTestError = view.findViewById(R.id.checklist_magnetometer_test_error);

        calibrateMagnetometerButton = view.findViewById(R.id.btn_calibrate_magnetometer);

        magnetometerStatus = view.findViewById(R.id.checklist_magnetometer_status);
        magnetometerStatus.getLine1Text().setVisibility(View.GONE);
        magnetometerStatus.getLine2Text().setVisibility(View.GONE);
        return view;
    }

    private void onTrimClicked(@SuppressWarnings("unused") View view) {
        LogManager.getInstance().log(tag, LogManager.LogCategory.UI, "Trim has been pressed");
        // The dialog is shown under the fragment-manager tag "tf_d".
        TrimDialog.newInstance().show(requireFragmentManager(), "tf_d");
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Scoping to requireActivity() gives the same PreflightViewModel that owns the step, so
        // this screen reads and writes the live FinalChecksViewModel.
        PreflightViewModel model = ViewModelProviders.of(requireActivity()).get(PreflightViewModel.class);

        // The bar runs up to the aircraft profile's stall speed (the airspeed the pitot must show);
        // the cast to int drops any fractional part.
        pitotProgressBar.setMax((int) model.getSession().getAircraftProfile().getStallSpeed());
        // Observers are bound to the view lifecycle. LiveData sends the current value when an
        // observer becomes active, so a recreated view shows the latest state right away.
        model.getFinalChecksViewModel().getPitotSpeed().observe(getViewLifecycleOwner(), this::updatePitotProgress);
        model.getFinalChecksViewModel().getPitotStatus().observe(getViewLifecycleOwner(), this::updatePitotState);
        model.getFinalChecksViewModel().getGroundSensorStatus().observe(getViewLifecycleOwner(), this::updateGroundSensorState);
        model.getFinalChecksViewModel().getLeftWingStatus().observe(getViewLifecycleOwner(), this::updateLeftWingError);
        model.getFinalChecksViewModel().getRightWingStatus().observe(getViewLifecycleOwner(), this::updateRightWingError);
        model.getFinalChecksViewModel().getElevonsMovedChecked().observe(getViewLifecycleOwner(), this::updateElevonsMoved);
        model.getFinalChecksViewModel().getElevonsDefaultChecked().observe(getViewLifecycleOwner(), this::updateElevonsDefault);

        // With state saving off, a recreated view shows the checkbox values that the observers
        // push from the view model rather than a saved checked state.
        elevonsMoved.setSaveEnabled(false);
        elevonsDefault.setSaveEnabled(false);

        // Each tick goes to the view model, which stores it and recomputes the step result; the
        // observer above then mirrors the stored value back to the box.
        elevonsMoved.setOnCheckChangeListener((CompoundButton cb, boolean b) -> onElevonsMovedChanged(model, cb, b));
        elevonsDefault.setOnCheckChangeListener((CompoundButton cb, boolean b) -> onElevonsDefaultChanged(model, cb, b));

        model.getFinalChecksViewModel().getMagnetometerStatus().observe(getViewLifecycleOwner(), this::updateMagnetometerState);
        // The calibrate button opens the magnetometer calibration dialog.
        calibrateMagnetometerButton.setOnClickListener(this::onCalibrateClicked);


    }

    private void updatePitotProgress(Float speed) {
        if (speed == null) {
            return;
        }
        // The Float is unboxed and then truncated, so 12.7 becomes 12. ProgressBar clamps values
        // above the stall-speed maximum to the maximum.
        pitotProgressBar.setProgress((int) (float) speed);
    }

    private void updatePitotState(ChecklistDataItem status) {
        if (status == null) {
            return;
        }

        // Both waiting states show as WAITING_USER_ACTION, and WARNING shows as ERROR with the
        // error text visible. A status not listed here leaves both views unchanged.
        switch (status.status) {
            case WAITING_DRONE:
            case WAITING_USER_ACTION:
                pitotError.setVisibility(View.GONE);
                pitotStatus.setState(new ChecklistDataItem(ChecklistStatus.WAITING_USER_ACTION));
                break;
            case ERROR:
            case WARNING:
                pitotError.setVisibility(View.VISIBLE);
                pitotStatus.setState(new ChecklistDataItem(ChecklistStatus.ERROR));
                break;
            case OK:
                pitotError.setVisibility(View.GONE);
                pitotStatus.setState(new ChecklistDataItem(ChecklistStatus.OK));
                break;
        }
    }

    private void updateGroundSensorState(ChecklistDataItem status) {
        if (status == null) {
            return;
        }

        // Uses the same mapping as the pitot row: waiting states show as WAITING_USER_ACTION and
        // WARNING shows as ERROR.
        switch (status.status) {
            case WAITING_DRONE:
            case WAITING_USER_ACTION:
                groundSensorError.setVisibility(View.GONE);
                groundSensorStatus.setState(new ChecklistDataItem(ChecklistStatus.WAITING_USER_ACTION));
                break;
            case ERROR:
            case WARNING:
                groundSensorError.setVisibility(View.VISIBLE);
                groundSensorStatus.setState(new ChecklistDataItem(ChecklistStatus.ERROR));
                break;
            case OK:
                groundSensorError.setVisibility(View.GONE);
                groundSensorStatus.setState(new ChecklistDataItem(ChecklistStatus.OK));
                break;
        }
    }

    private void updateLeftWingError(Boolean error) {
        // A null flag leaves the visibility as it was; true means the left wing reported ERROR.
        if (error == null) {
            return;
        } else if (error) {
            leftWingError.setVisibility(View.VISIBLE);
        } else {
            leftWingError.setVisibility(View.GONE);
        }
    }

    private void updateRightWingError(Boolean error) {
        // A null flag leaves the visibility as it was; true means the right wing reported ERROR.
        if (error == null) {
            return;
        } else if (error) {
            rightWingError.setVisibility(View.VISIBLE);
        } else {
            rightWingError.setVisibility(View.GONE);
        }
    }

    private void updateElevonsMoved(Boolean checked) {
        // Mirrors the stored flag into the checkbox, so a reset() in the view model unticks it.
        if (checked != null) {
            elevonsMoved.setChecked(checked);
        }
    }

    private void updateElevonsDefault(Boolean checked) {
        if (checked != null) {
            elevonsDefault.setChecked(checked);
        }
    }

    /**
     * Static, so the lambda captures only the model and not the fragment; the button argument is
     * not used.
     */
    private static void onElevonsMovedChanged(PreflightViewModel model, CompoundButton cb, boolean checked) {
        model.getFinalChecksViewModel().onElevonsMovedChanged(checked);
    }

    private static void onElevonsDefaultChanged(PreflightViewModel model, CompoundButton cb, boolean checked) {
        model.getFinalChecksViewModel().onElevonsDefaultChanged(checked);
    }

    /**
     * Receives a bare ChecklistStatus rather than a ChecklistDataItem. It uses the same mapping as
     * the pitot and ground sensor rows.
     */
    private void updateMagnetometerState(ChecklistStatus status) {

        if (status == null) {
            return;
        }
        switch (status) {
            case WAITING_DRONE:
            case WAITING_USER_ACTION:
                magnetometerTestError.setVisibility(View.GONE);
                magnetometerStatus.setState(new ChecklistDataItem(ChecklistStatus.WAITING_USER_ACTION));
                break;
            case ERROR:
            case WARNING:
                magnetometerTestError.setVisibility(View.VISIBLE);
                magnetometerStatus.setState(new ChecklistDataItem(ChecklistStatus.ERROR));
                break;
            case OK:
                magnetometerTestError.setVisibility(View.GONE);
                magnetometerStatus.setState(new ChecklistDataItem(ChecklistStatus.OK));
                break;
        }
    }

    private void onCalibrateClicked(@SuppressWarnings("unused") View v) {
        showMagnetometerDialog();
    }

    private void showMagnetometerDialog() {
        // The calibration dialog is shown under the fragment-manager tag "mcf_d".
        MasterCalFragment.newInstance().show(requireFragmentManager(), "mcf_d");
    }
}
