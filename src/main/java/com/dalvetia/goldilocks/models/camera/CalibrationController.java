/*
 * Runs one camera's calibration capture as a state machine driven by event-bus acknowledgements.
 * startCalibration asks the session's input state to turn calibration on. After that, each
 * CtuModel delivered on the main thread is checked for the acknowledgement the current state waits
 * for, and then the next request goes out: RGB image type, then capture on. Stopping turns capture
 * off, then turns calibration off and waits until the sensor stops reporting NDVI. register resets
 * to IDLE before subscribing. The listener gets the current state when set and again on each
 * change.
 */
package com.dalvetia.goldilocks.models.camera;

import com.dalvetia.goldilocks.models.session.SessionManager;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Drives the calibration picture capture sequence for one camera
 */

public final class CalibrationController {
    /**
     * Source of the input state used only by startCalibration and stopCalibration; later steps
     * call the posted model directly.
     */
    private final SessionManager modelBus;
    private final int cameraId;
    private Listener listener;
    private State state;

    public CalibrationController(int cameraId, SessionManager modelBus) {
        this.modelBus = modelBus;
        this.cameraId = cameraId;
        reset();
    }

    /**
     * Always restarts at the first wait state, even in the middle of a sequence; the
     * acknowledgement arrives later as a model event.
     */
    public void startCalibration() {
        setState(State.WAIT_ACK_START_CALIB_MODE);
        modelBus.getInputState().setCalibration(cameraId, true);
    }

    public void stopCalibration() {
        // No effect in IDLE or in the stop waits.
        switch (state) {
            case WAIT_ACK_START_CALIB_MODE:
            case WAIT_ACK_START_RGB_PREVIEW_MODE:
            case WAIT_ACK_START_PICTURE:
            case CALIBRATING:
                setState(State.WAIT_ACK_STOP_PICTURE);
                modelBus.getInputState().requestCapture(false);
                break;
        }
    }

    public void setListener(Listener listener) {
        this.listener = listener;
        notifyListener();
    }

    public void register() {
        reset();
        EventBus.getDefault().register(this);
    }

    public void unregister() {
        EventBus.getDefault().unregister(this);
    }

    /**
     * The listener is called only when the state really changes, so repeated transitions to the
     * same state are silent.
     */
    private void setState(State state) {
        if (this.state != state) {
            this.state = state;
            notifyListener();
        }
    }

    private void reset() {
        setState(State.IDLE);
    }

    private void notifyListener() {
        if (listener != null) listener.onChange(state);
    }

    /**
     * A camera with no settings in the model is ignored. IDLE and CALIBRATING have no case, so
     * events in those states change nothing and only stopCalibration leaves CALIBRATING.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(CtuModel model) {
        SensorSettings settings = model.getSensor(cameraId);
        if (settings == null) return;
        switch (state) {
            case WAIT_ACK_START_CALIB_MODE:
                if (settings.isNdvi()) {
                    setState(State.WAIT_ACK_START_RGB_PREVIEW_MODE);
                    model.requestImageType(cameraId, SensorSettings.ImageType.RGB);
                }
                break;
            case WAIT_ACK_START_RGB_PREVIEW_MODE:
                if (settings.getImageType() == SensorSettings.ImageType.RGB) {
                    setState(State.WAIT_ACK_START_PICTURE);
                    model.requestCapture(true);
                }
                break;
            case WAIT_ACK_START_PICTURE:
                if (model.isCapturing())
                    setState(State.CALIBRATING);
                break;
            case WAIT_ACK_STOP_PICTURE:
                // The sequence waits until no capturing controller reports CAPTURING, and only
                // then asks for calibration to be switched off.
                if (!model.isCapturing()) {
                    setState(State.WAIT_ACK_STOP_CALIB_MODE);
                    model.setCalibration(cameraId, false);
                }
                break;
            case WAIT_ACK_STOP_CALIB_MODE:
                if (!settings.isNdvi()) {
                    setState(State.IDLE);
                }
                break;
        }
    }

    public interface Listener {
        void onChange(State state);
    }

    public enum State {
        IDLE,
        WAIT_ACK_START_CALIB_MODE,
        WAIT_ACK_START_RGB_PREVIEW_MODE,
        WAIT_ACK_START_PICTURE,
        CALIBRATING,
        WAIT_ACK_STOP_PICTURE,
        WAIT_ACK_STOP_CALIB_MODE
    }
}
