/*
 * Keeps one LiveData per sensor row of the final-checks screen and derives the step result in
 * stepState. The AutoPilot handler turns status bits into overallStatus and into the ground
 * sensor, pitot, wing and magnetometer LiveData. The FlightParameters handler fills pitotSpeed,
 * and the fragment's checkbox callbacks set the two elevon flags. Every path that changes an input
 * ends in updateOverallStatus, so stepState follows the latest values. LiveData.setValue must run
 * on the main thread, which the MAIN thread mode of both subscribers ensures. Callers of reset and
 * the elevon callbacks must keep to the same rule.
 */
package com.dalvetia.goldilocks.ui.checklists.newpreflight;

import android.app.Application;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.delair.delairflightdeck.R;
import com.dalvetia.goldilocks.logging.LogManager;
import com.dalvetia.goldilocks.models.msg.GxMessage;
import com.dalvetia.goldilocks.models.control.AutoPilot;
import com.dalvetia.goldilocks.models.control.FlightParameters;
import com.dalvetia.goldilocks.ui.checklists.commons.ChecklistDataItem;
import com.dalvetia.goldilocks.ui.checklists.commons.ChecklistStatus;
import com.dalvetia.goldilocks.ui.checklists.newpreflight.commons.BaseChecklistItem;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Final preflight step. It combines the status bits from AutoPilot events with the two manual
 * elevon checks into one step status. It receives EventBus events from construction until
 * dispose().
 */
public class FinalChecksViewModel extends BaseChecklistItem {

    /**
     * Last combined level from AutoPilot status bits. It is UNKNOWN after reset and null before
     * any reset or event. Any value other than OK or ERROR ends up as NEUTRAL in stepState.
     */
    private GxMessage.StatusLevel overallStatus;

    // Overall result of this step
    private MutableLiveData<com.dalvetia.goldilocks.ui.checklists.newpreflight.commons.ChecklistStatus> stepState = new MutableLiveData<>();

    /**
     * Filled from FlightParameters.getDroneHeight() and not cleared by reset(), so it keeps its
     * last value.
     */
    private MutableLiveData<Float> pitotSpeed = new MutableLiveData<>();
    private MutableLiveData<ChecklistDataItem> pitotStatus = new MutableLiveData<>();
    private MutableLiveData<ChecklistDataItem> groundSensorStatus = new MutableLiveData<>();
    /**
     * True only when the wing component reported ERROR; it drives the visibility of the error
     * text, not a pass mark.
     */
    private MutableLiveData<Boolean> leftWingStatus = new MutableLiveData<>();
    private MutableLiveData<Boolean> rightWingStatus = new MutableLiveData<>();
    /**
     * Changed only by reset() and by the two onElevons callbacks from the fragment's checkboxes.
     */
    private final MutableLiveData<Boolean> elevonsMovedChecked = new MutableLiveData<>();
    private final MutableLiveData<Boolean> elevonsDefaultChecked = new MutableLiveData<>();
    /**
     * Unlike the pitot and ground sensor rows, this holds a bare status rather than a
     * ChecklistDataItem; it is fed from the componentSpare bits.
     */
    private final MutableLiveData<ChecklistStatus> magnetometerStatus = new MutableLiveData<>();

    FinalChecksViewModel(Application application) {
        super(application, R.string.checklist_final_checks_title);
        // The EventBus keeps this instance registered until dispose() unregisters it, so dispose()
        // must be called to stop event delivery.
        EventBus.getDefault().register(this);
    }

    @Override
    public void reset() {
        // Seeds every row with a waiting state and clears both checkboxes. The final
        // updateOverallStatus call then publishes NEUTRAL, because UNKNOWN is neither OK nor
        // ERROR.
        overallStatus = GxMessage.StatusLevel.UNKNOWN;
        pitotStatus.setValue(new ChecklistDataItem(ChecklistStatus.WAITING_DRONE));
        groundSensorStatus.setValue(new ChecklistDataItem(ChecklistStatus.WAITING_DRONE));
        leftWingStatus.setValue(false);
        rightWingStatus.setValue(false);
        elevonsMovedChecked.setValue(false);
        elevonsDefaultChecked.setValue(false);
        magnetometerStatus.setValue(ChecklistStatus.WAITING_DRONE);
        updateOverallStatus();
    }

    @Override
    public Fragment getFragment() {
        // The returned screen reaches this model through
        // PreflightViewModel.getFinalChecksViewModel() and observes the getters below.
        return PitotTestFragment.newInstance();
    }

    @Override
    public LiveData<com.dalvetia.goldilocks.ui.checklists.newpreflight.commons.ChecklistStatus> getResultLiveData() {
        return stepState;
    }

    /**
     * A null flag counts as unticked. Example: overallStatus OK with only the "moved" box ticked
     * gives ERROR; ticking "default" as well gives OK. The elevon checks only downgrade OK, so
     * ERROR stays ERROR whatever the boxes say.
     */
    public void updateOverallStatus() {
        boolean checked = elevonsMovedChecked.getValue() != null && elevonsMovedChecked.getValue();
        boolean checkedDefault = elevonsDefaultChecked.getValue() != null && elevonsDefaultChecked.getValue();

        GxMessage.StatusLevel status = overallStatus;

        // A healthy drone still fails the step until both elevon checks are ticked
        if ((!checked || !checkedDefault) && status == GxMessage.StatusLevel.OK) {
            status = GxMessage.StatusLevel.ERROR;
        }

        // Maps the drone level to the step status; any level besides ERROR and OK, such as UNKNOWN
        // or a null overallStatus, shows as NEUTRAL.
        if (status == GxMessage.StatusLevel.ERROR) {
            stepState.setValue(com.dalvetia.goldilocks.ui.checklists.newpreflight.commons.ChecklistStatus.ERROR);
        } else if (status == GxMessage.StatusLevel.OK) {
            stepState.setValue(com.dalvetia.goldilocks.ui.checklists.newpreflight.commons.ChecklistStatus.OK);
        } else {
            stepState.setValue(com.dalvetia.goldilocks.ui.checklists.newpreflight.commons.ChecklistStatus.NEUTRAL);
        }
    }


    @Override
    public void dispose() {
        // Unregistering here is the counterpart of the registration in the constructor.
        super.dispose();
        EventBus.getDefault().unregister(this);
    }

    LiveData<Float> getPitotSpeed() {
        return pitotSpeed;
    }

    LiveData<ChecklistDataItem> getPitotStatus() {
        return pitotStatus;
    }

    LiveData<ChecklistDataItem> getGroundSensorStatus() {
        return groundSensorStatus;
    }

    LiveData<Boolean> getLeftWingStatus() {
        return leftWingStatus;
    }

    LiveData<Boolean> getRightWingStatus() {
        return rightWingStatus;
    }

    LiveData<Boolean> getElevonsDefaultChecked() {
        return elevonsDefaultChecked;
    }

    LiveData<Boolean> getElevonsMovedChecked() {
        return elevonsMovedChecked;
    }

    LiveData<ChecklistStatus> getMagnetometerStatus() {
        return magnetometerStatus;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(FlightParameters flightParameters) {
        if (flightParameters == null) {
            return;
        }

        // Also re-runs updateOverallStatus, which sets stepState to the same value again, because
        // pitotSpeed is not part of that result.
        pitotSpeed.setValue(flightParameters.getDroneHeight());

        updateOverallStatus();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(AutoPilot autoPilot) {
        if (autoPilot == null) {
            return;
        }
        GxMessage.StatusBits bits = autoPilot.getStatusBits();
        // An event without status bits is ignored as a whole, so every row keeps its previous
        // value.
        if (bits == null) {
            return;
        }
        // Folds the five component levels into one level; the same fields then drive the
        // individual rows below.
        overallStatus = GxMessage.StatusLevel.forStatus(bits.gndSensor, bits.pitot, bits.componentWingLeft, bits.componentWingRight, bits.componentSpare);

        // OK and ERROR map straight across; any other level, for example UNKNOWN, shows as
        // WAITING_DRONE.
        switch (bits.gndSensor) {
            case OK:
                groundSensorStatus.setValue(new ChecklistDataItem(ChecklistStatus.OK));
                break;
            case ERROR:
                groundSensorStatus.setValue(new ChecklistDataItem(ChecklistStatus.ERROR));
                break;
            default:
                groundSensorStatus.setValue(new ChecklistDataItem(ChecklistStatus.WAITING_DRONE));
                break;
        }

        switch (bits.pitot) {
            case OK:
                pitotStatus.setValue(new ChecklistDataItem(ChecklistStatus.OK));
                break;
            case ERROR:
                pitotStatus.setValue(new ChecklistDataItem(ChecklistStatus.ERROR));
                break;
            default:
                pitotStatus.setValue(new ChecklistDataItem(ChecklistStatus.WAITING_DRONE));
                break;
        }

        // Only ERROR raises a wing error; any other level hides the message.
        rightWingStatus.setValue(isErrorStatus(bits.componentWingRight));
        leftWingStatus.setValue(isErrorStatus(bits.componentWingLeft));

        // componentSpare feeds the magnetometer row. An unknown level maps to WAITING_USER_ACTION
        // here, not to WAITING_DRONE as in the rows above.
        switch(bits.componentSpare) {
            case OK:
                magnetometerStatus.setValue(ChecklistStatus.OK);
                break;
            case ERROR:
                magnetometerStatus.setValue(ChecklistStatus.ERROR);
                break;
            default:
                magnetometerStatus.setValue(ChecklistStatus.WAITING_USER_ACTION);
                break;
        }

        // Recomputes stepState from the overallStatus that was just set and the current elevon
        // flags.
        updateOverallStatus();
    }

    private boolean isErrorStatus(GxMessage.StatusLevel status) {
        return status == GxMessage.StatusLevel.ERROR;
    }

    /**
     * Called from the fragment's checkbox listener. It logs the change, stores it, then recomputes
     * the step. Example: with the drone OK and both boxes ticked, unticking this box turns
     * stepState from OK to ERROR.
     */
    void onElevonsMovedChanged(boolean checked) {
        LogManager.getInstance().log("PitotTestStep", LogManager.LogCategory.UI, "Elevons movement check changed to " + checked);
        elevonsMovedChecked.setValue(checked);
        updateOverallStatus();
    }

    void onElevonsDefaultChanged(boolean checked) {
        LogManager.getInstance().log("PitotTestStep", LogManager.LogCategory.UI, "Elevons default position check changed to " + checked);
        elevonsDefaultChecked.setValue(checked);
        updateOverallStatus();
    }
}
