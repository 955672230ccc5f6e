/*
 * Checklist step for camera calibration: it wraps a CalibrationController, copies the controller's
 * state into LiveData for the fragment, and derives the step result from a done flag the user
 * sets. The result is OK only when the flag is true and NEUTRAL otherwise, recomputed whenever
 * reset or onCalibrationDoneChanged sets the flag. dispose stops the controller and detaches its
 * listener.
 */
package com.dalvetia.goldilocks.ui.checklists.newpreflight;

import android.app.Application;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.delair.delairflightdeck.R;
import com.dalvetia.goldilocks.logging.LogManager;
import com.dalvetia.goldilocks.models.camera.CalibrationController;
import com.dalvetia.goldilocks.ui.checklists.newpreflight.commons.BaseChecklistItem;
import com.dalvetia.goldilocks.ui.checklists.newpreflight.commons.ChecklistStatus;

public class CameraCalibrationStep extends BaseChecklistItem {

    private final CalibrationController calibrationController;

    /**
     * Holds no value until updateResult first runs.
     */
    private final MutableLiveData<ChecklistStatus> resultLiveData = new MutableLiveData<>();
    private final MutableLiveData<CalibrationController.State> calibrationStateLiveData = new MutableLiveData<>();
    private final MutableLiveData<Boolean> calibrationDoneLiveData = new MutableLiveData<>();

    CameraCalibrationStep(Application application, CalibrationController calibrationController) {
        super(application, R.string.checklist_camera_calibration_title);

        this.calibrationController = calibrationController;

        // MutableLiveData.setValue must run on the main thread, so the controller has to call this
        // listener there.
        this.calibrationController.setListener(calibrationStateLiveData::setValue);
    }

    public void updateResult() {
        // The step is OK once the user has checked the done checkbox
        ChecklistStatus status;

        // A flag that was never set counts as not done, giving NEUTRAL.
        if (calibrationDoneLiveData.getValue() != null && calibrationDoneLiveData.getValue()) {
            status = ChecklistStatus.OK;
        } else {
            status = ChecklistStatus.NEUTRAL;
        }

        resultLiveData.setValue(status);
    }

    @Override
    public void reset() {
        // Clearing the flag to false brings the result back to NEUTRAL through updateResult.
        calibrationDoneLiveData.setValue(false);

        updateResult();
    }

    @Override
    public Fragment getFragment() {
        return CameraCalibrationFragment.newInstance();
    }

    @Override
    public LiveData<ChecklistStatus> getResultLiveData() {
        return resultLiveData;
    }

    @Override
    public void dispose() {
        super.dispose();

        calibrationController.stopCalibration();

        // Detaching after stopping drops the controller's reference to this step's LiveData.
        calibrationController.setListener(null);
    }

    LiveData<CalibrationController.State> getCalibrationStateLiveData() {
        return calibrationStateLiveData;
    }

    LiveData<Boolean> getCalibrationDoneLiveData() {
        return calibrationDoneLiveData;
    }

    void startCalibration() {
        LogManager.getInstance().log("CalibrationStep", LogManager.LogCategory.UI, "Camera calibration start clicked");

        calibrationController.startCalibration();
    }

    void stopCalibration() {
        LogManager.getInstance().log("CalibrationStep", LogManager.LogCategory.UI, "Camera calibration stop clicked");

        calibrationController.stopCalibration();
    }

    void onCalibrationDoneChanged(boolean calibrationDone) {
        LogManager.getInstance().log("CalibrationStep", LogManager.LogCategory.UI, "Camera calibration done check changed to " + calibrationDone);

        calibrationDoneLiveData.setValue(calibrationDone);

        updateResult();
    }

    /**
     * Makes the same controller call as stopCalibration but logs nothing; the fragment calls it
     * from onPause.
     */
    void pauseCalibration() {
        calibrationController.stopCalibration();
    }
}
