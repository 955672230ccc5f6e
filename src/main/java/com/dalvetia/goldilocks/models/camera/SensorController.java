/*
 * Tracks one controller's state as reported over control channels and builds the replies sent back
 * to it. Sensors are registered by id with addSensor. handleStatus then applies status values for
 * this controller id only, storing capture state, active sensor id and record state together with
 * whether each channel is writable. The build methods read those writable flags to decide whether
 * a message may be sent, and return null when it may not.
 */
package com.dalvetia.goldilocks.models.camera;

import android.util.SparseArray;

import com.dalvetia.goldilocks.logging.LogManager;
import com.dalvetia.goldilocks.models.msg.AckResult;
import com.dalvetia.goldilocks.models.msg.CaptureState;
import com.dalvetia.goldilocks.models.msg.ControlChannelsMsg;
import com.dalvetia.goldilocks.models.msg.SwitchState;

/**
 * Represents a controller, which may be associated with several sensors, and which may be an
 * issuer for status messages
 */
public class SensorController {
    private final int controllerId;
    /**
     * Keyed by sensor id; addSensor replaces any entry whose id is already present.
     */
    private final SparseArray<SensorSettings> sensors;
    private boolean received;
    private AckResult payloadStatus;
    private final ValueHolder<Integer> activeSensorId;
    private final ValueHolder<CaptureState> captureState;
    private final ValueHolder<SwitchState> recordState;

    public SensorController(int controllerId, AckResult payloadStatus) {
        this.controllerId = controllerId;
        this.setPayloadStatus(payloadStatus);
        this.sensors = new SparseArray<>();
        this.received = false;
        // Starts at -1 and not writable, so buildActiveSensorMessage returns null until a status
        // with a writable active-sensor channel arrives.
        this.activeSensorId = new ValueHolder<>(-1, false);
        this.captureState = new ValueHolder<>(CaptureState.IDLE, false);
        this.recordState = new ValueHolder<>(SwitchState.OFF,false);
    }

    public void addSensor(SensorSettings ss) {
        sensors.put(ss.getSensorId(), ss);
    }

    public int getControllerId() {
        return controllerId;
    }

    public SparseArray<SensorSettings> getSensors() {
        return sensors;
    }

    public AckResult getPayloadStatus() {
        return payloadStatus;
    }

    public void setPayloadStatus(AckResult payloadStatus) {
        this.payloadStatus = payloadStatus;
    }

    public boolean isReceived() {
        return received;
    }

    /**
     * Status ids other than 1, 2 and 3 change no value but still mark the controller as received;
     * a null value or another controller's id returns before that.
     */
    public void handleStatus(int cid, int sid, ControlChannelsMsg.ChannelValue data){
        if (data == null){
            return;
        }

        if (cid != controllerId){
            return;
        }

        switch(sid){
            case 1: // capture state
                this.captureState.setValue(CaptureState.fromInt(Math.round(data.value)));
                this.captureState.setFlag(data.writable);
                break;
            case 2: // active sensor id
                setActiveSensor(Math.round(data.value), data.writable);
                break;
            case 3: // record state
                this.recordState.setValue(SwitchState.fromInt(Math.round(data.value)));
                this.recordState.setFlag(data.writable);
                break;
        }

        if (!this.received){
            this.received = true;
        }
    }

    public ControlChannelsMsg.ChannelValue buildActiveSensorMessage() {
        if (this.sensors.size() == 0){
            return null;
        }

        if (!this.activeSensorId.isFlag()){
            return null;
        }

        // Falls back when the stored id is not registered: with sensors 4 and 7 and a stored id of
        // 9, the message carries 4, because SparseArray keeps its keys in ascending order.
        int activeSensorId = this.activeSensorId.getValue();
        if (this.sensors.get(activeSensorId) == null){
            // send the first registered sensor instead
            activeSensorId = sensors.valueAt(0).getSensorId();
        }

        return new ControlChannelsMsg.ChannelValue(activeSensorId, false);
    }

    /**
     * Only checks that the capture-state channel is writable; the requested state is not stored
     * here, which setCaptureState does separately.
     */
    public ControlChannelsMsg.ChannelValue buildCaptureStateMessage(CaptureState state) {
        if (state == null){
            return null;
        }

        if (!this.captureState.isFlag()){
            return null;
        }

        return new ControlChannelsMsg.ChannelValue(state.value, false);
    }

    public CaptureState getCaptureState() {
        return this.captureState.getValue();
    }

    public boolean hasCapturingSensor() {
        for(int i=0;i<this.sensors.size();++i){
            SensorSettings s = this.sensors.valueAt(i);
            if (s != null && s.hasCaptureFlags()){
                return true;
            }
        }

        return false;
    }

    /**
     * The id is stored even when no registered sensor has it, so buildActiveSensorMessage can
     * later substitute the first sensor; the log line only reports the mismatch.
     */
    protected void setActiveSensor(int sensorId, boolean writable){
        this.activeSensorId.setFlag(writable);
        this.activeSensorId.setValue(sensorId);

        if (this.sensors.get(this.activeSensorId.getValue()) == null){
            LogManager.getInstance().log("SensorController", LogManager.LogCategory.UAV,
                    "Sensor " + this.activeSensorId.getValue() + " is not referenced by this controller!");
        }
    }

    /**
     * Returns true only when the stored state actually changes; null or the current state leaves
     * it untouched and returns false.
     */
    public boolean setCaptureState(CaptureState state) {
        if (state  == null){
            return false;
        } else if (this.captureState.getValue() == state){
            return false;
        }

        this.captureState.setValue(state);
        return true;
    }
}
