/*
 * Hosts the camera calibration screen: start, stop and done-checkbox events from a
 * CameraCalibrationView go to the CameraCalibrationStep held by the activity's PreflightViewModel,
 * and the step's calibration state and done flag come back through LiveData. onCreateView only
 * finds the view. Wiring waits for onActivityCreated, when the activity and its view model are
 * available. onPause asks the step to stop the calibration controller.
 */
package com.dalvetia.goldilocks.ui.checklists.newpreflight;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import androidx.lifecycle.ViewModelProviders;

import com.delair.delairflightdeck.R;
import com.dalvetia.goldilocks.models.camera.CalibrationController;
import com.dalvetia.goldilocks.models.picture.PictureFileStore;
import com.dalvetia.goldilocks.ui.BaseFragment;
import com.dalvetia.goldilocks.ui.checklists.commons.CameraCalibrationView;

public class CameraCalibrationFragment extends BaseFragment {

    private CameraCalibrationView calibrationView;
    private CameraCalibrationStep calibrationStep;

    public static CameraCalibrationFragment newInstance() {
        return new CameraCalibrationFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.checklist_fragment_camera_calibration, container, false);

        calibrationView = v.findViewById(R.id.camera_calibration_view);

        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        PreflightViewModel preflightViewModel = ViewModelProviders.of(requireActivity()).get(PreflightViewModel.class);
        // The step comes from getCameraCalibrationStep. The screen cannot work without it, so a null fails
        // immediately instead of on the first click.
        CameraCalibrationStep calibrationStep = preflightViewModel.getCameraCalibrationStep();

        if (calibrationStep == null) {
            throw new IllegalStateException("CameraCalibrationStep is null in the viewmodel. This fragment can't work without a calibration step.");
        }

        this.calibrationStep = calibrationStep;

        // The handlers are static and receive the step as an argument, so these lambdas capture
        // the local step and nothing else of the fragment.
        calibrationView.setOnStartClickListener(v -> CameraCalibrationFragment.onStartClicked(calibrationStep, v));
        calibrationView.setOnStopClickListener(v -> CameraCalibrationFragment.onStopClicked(calibrationStep, v));
        calibrationView.setOnCheckBoxCheckListener((v, checked) -> CameraCalibrationFragment.onCalibrationCheckChanged(calibrationStep, v, checked));

        // Each state the controller reports through the step is shown by the view.
        calibrationStep.getCalibrationStateLiveData().observe(getViewLifecycleOwner(), this::setCalibrationState);

        // Read once here and not observed, so the list reflects the picture store as it was when
        // the view was set up.
        calibrationView.setPictureList(PictureFileStore.listPictures(true));

        // The checkbox state comes from the step, not from the saved view state
        calibrationView.getCheckboxCalibDone().setSaveEnabled(false);

        calibrationStep.getCalibrationDoneLiveData().observe(getViewLifecycleOwner(), this::setCalibrationDone);
    }

    private static void onStartClicked(CameraCalibrationStep calibrationStep, View v) {
        calibrationStep.startCalibration();
    }

    private static void onStopClicked(CameraCalibrationStep calibrationStep, View v) {
        calibrationStep.stopCalibration();
    }

    private static void onCalibrationCheckChanged(CameraCalibrationStep calibrationStep, CompoundButton checkBox, boolean checked) {
        calibrationStep.onCalibrationDoneChanged(checked);
    }

    private void setCalibrationState(CalibrationController.State state) {
        calibrationView.setState(state);
    }

    private void setCalibrationDone(Boolean isDone) {
        // A null flag leaves the checkbox unchanged.
        if (isDone != null) {
            calibrationView.getCheckboxCalibDone().setChecked(isDone);
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Leaving the screen stops the controller, so calibration does not keep running in the
        // background; Start begins it again.
        calibrationStep.pauseCalibration();
    }
}
