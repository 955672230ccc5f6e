/*
 * Keeps the ground-side state of the camera unit. It folds incoming CU, CT, control-channel, AV
 * and HG messages into sensors and controllers keyed by id, version and status text, the latest
 * image, projected footprints and modems, then reposts itself or derived objects on the event bus.
 * Outgoing requests go into a MessageScheduler, and replies cancel or remove the matching
 * scheduled messages by type, number and key. The first CU, CT or control-channel message while
 * inactive resets everything and schedules CT 3 and CT 10. The CT 10 reply creates controllers and
 * sensors, then asks for missing controller ids (PC 200) and per-sensor status and config (PC 102
 * and PC 100).
 */
package com.dalvetia.goldilocks.models.camera;

import android.util.SparseArray;

import com.dalvetia.goldilocks.comm.CommLinkManager;
import com.dalvetia.goldilocks.helpers.EventBusHelper;
import com.dalvetia.goldilocks.logging.LogManager;
import com.dalvetia.goldilocks.logging.LogManager.LogCategory;
import com.dalvetia.goldilocks.models.flight.CameraFootprint;
import com.dalvetia.goldilocks.models.scheduling.MessageScheduler;
import com.dalvetia.goldilocks.models.msg.AckResult;
import com.dalvetia.goldilocks.models.msg.AvMessage;
import com.dalvetia.goldilocks.models.msg.CaptureState;
import com.dalvetia.goldilocks.models.msg.ControlChannelsMsg;
import com.dalvetia.goldilocks.models.msg.ControllerType;
import com.dalvetia.goldilocks.models.msg.CtMessage;
import com.dalvetia.goldilocks.models.msg.CuMessage;
import com.dalvetia.goldilocks.models.msg.HealthStatus;
import com.dalvetia.goldilocks.models.msg.HgMessage;
import com.dalvetia.goldilocks.models.msg.ModemInfo;
import com.dalvetia.goldilocks.models.msg.StringMsg;
import com.dalvetia.goldilocks.models.queue.QueuedMessage;
import com.dalvetia.goldilocks.models.session.OptionalText;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

/**
 * Wrapper class for CU data model
 */

public class CtuModel {
    /**
     * Event posted by handleSensorError so subscribers get the newly parsed SensorStatus without
     * holding the model.
     */
    public static class StateChange {
        public final SensorStatus ppkState;

        StateChange(SensorStatus sensorConfig) {
            this.ppkState = sensorConfig;
        }
    }

    /**
     * Set by parseVersionLine from the first character of the third word of the version line;
     * replies to CT 3 and CT 10 cancel their scheduled requests only once this has left NOT_READY.
     */
    private static enum ReadyState {
        NOT_READY, CHANGE_DETECTED, OK
    }

    public static enum Event {
        REC_VIDEO_STATE_CHANGED
    }

    private final List<ModemInfo> modems = new ArrayList<>();
    /**
     * positionX and positionY are filled from the status report's horizontalSpeed and
     * verticalSpeed and reset to 0.
     */
    private float positionX;
    private float positionY;
    /**
     * Reset to -1 so the first picture report, even one with timestamp 0, counts as newer.
     */
    private long lastTimestamp;
    private ArrayList<CameraFootprint> pictures;
    private boolean showProjection = false;
    private ImageState lastImageState;
    private final OptionalText version = new OptionalText();
    private String statusCode;
    private ReadyState status;
    /**
     * Sensors keyed by sensor id, created from the pair table or from the first PC 101 or PC 103
     * reply for an unknown id.
     */
    private SparseArray<SensorSettings> cameras;
    private SensorStatus config;
    private boolean videoRecording;
    /**
     * Last value passed to setCalibration; a PC 101 reply whose channel 15 matches it removes the
     * request scheduled under key 1000.
     */
    private boolean calibrationActive;
    private boolean stopped;
    private boolean captureError;
    /**
     * Last type passed to requestImageType; a PC 101 reply whose channel 16 maps to it removes the
     * request scheduled under key 1001.
     */
    private SensorSettings.ImageType requestedMode;

    private boolean active;
    /**
     * Replaced by activate when cancelled; resetState only clears it, so scheduled messages are
     * dropped but the same scheduler keeps running.
     */
    private MessageScheduler queue;
    private SparseArray<SensorController> controllers;
    private HealthStatus mode;

    public CtuModel() {
        this.stopped = false;
        this.active = false;
        // The scheduler must exist before resetState, which clears it.
        this.queue = new MessageScheduler();
        resetState();
    }

    private void addController(SensorController controller) {
        controllers.put(controller.getControllerId(), controller);
    }

    /**
     * Leaves modems, showProjection, active, stopped, captureError, videoRecording and
     * requestedMode as they were.
     */
    private void resetState() {
        queue.clearAll();
        version.setValue((String) null);
        statusCode = null;
        status = ReadyState.NOT_READY;
        positionX = 0;
        positionY = 0;
        mode = HealthStatus.UNKNOWN;
        controllers = new SparseArray<>();
        cameras = new SparseArray<>();
        lastTimestamp = -1;
        pictures = new ArrayList<>();
        config = SensorStatus.empty();
        lastImageState = null;
        calibrationActive = false;
        LogManager.getInstance().log("CTU", LogCategory.UAV, "State reset");
    }

    /**
     * The order matters: resetting clears the queue and the sensor maps, then active is set so the
     * same message does not trigger activation again, and only then are CT 3 and CT 10 scheduled
     * into the emptied queue.
     */
    private void onActivated() {
        LogManager.getInstance().log("CTU", LogCategory.UAV, "ON event detected");
        resetState();
        active = true;
        requestCalibrationStart();
        requestStop();
    }

    public boolean isActive() {
        return active;
    }

    public void handleCuMessage(CuMessage msg, boolean hasGpsModule, double altitude,
                                boolean hasClientId) {
        // A null message or payload is dropped before activation, so it never wakes the model.
        if (msg == null || msg.payload == null) return;
        if (!active) onActivated();
        if (msg.payload instanceof CuMessage.StatusReport) {
            handleStatusReport((CuMessage.StatusReport) msg.payload);
        } else if (msg.payload instanceof CuMessage.SensorStatus) {
            handleSensorStatus((CuMessage.SensorStatus) msg.payload);
        } else if (msg.payload instanceof CuMessage.PictureInfo) {
            handlePictureInfo((CuMessage.PictureInfo) msg.payload, hasGpsModule, altitude,
                    hasClientId);
        } else if (msg.payload instanceof CuMessage.SensorError) {
            handleSensorError((CuMessage.SensorError) msg.payload);
        } else if (msg.payload instanceof CuMessage.ControlInfo) {
            handleControlInfo((CuMessage.ControlInfo) msg.payload);
        } else {
            LogManager.getInstance().logCategories("CTU",
                    EnumSet.of(LogCategory.UAV, LogCategory.ERROR), "Unsupported CU message");
        }
    }

    /**
     * Returns the first modem with that link type, or null; the list is rebuilt on every status
     * report.
     */
    public ModemInfo findModem(ModemInfo.LinkType linkType) {
        for (ModemInfo modem : this.modems) {
            if (modem.linkType == linkType) return modem;
        }
        return null;
    }

    private void handleStatusReport(CuMessage.StatusReport payload) {
        this.positionX = payload.horizontalSpeed;
        this.positionY = payload.verticalSpeed;
        this.mode = payload.rating;
        // Null channel entries are dropped, and the report always reposts the model.
        this.modems.clear();
        for (ModemInfo modem : payload.channels) {
            if (modem != null) this.modems.add(modem);
        }
        EventBusHelper.post(this);
    }

    /**
     * Only a strictly newer timestamp is taken: with lastTimestamp 500, a report at 500 is ignored
     * and one at 501 replaces the last image. A footprint is built only for a known, projectable
     * sensor when a GPS module is present and neither attitude fault bit is set. It is posted even
     * when not ready, but stored in pictures only when ready.
     */
    private void handlePictureInfo(CuMessage.PictureInfo payload, boolean hasGpsModule,
                                   double alt, boolean hasClientId) {
        boolean updated = false;
        CuMessage.GpsPosition pic = payload.pictureInfo;
        SensorSettings sensorSettings = cameras.get(payload.sensorId.getId());
        if (pic.timestamp > lastTimestamp) {
            lastTimestamp = pic.timestamp;
            updated = true;
            lastImageState = ImageState.from(payload);
            EventBusHelper.post(lastImageState);
            if (sensorSettings != null && hasGpsModule && payload.sensorId.projectable() &&
                    !lastImageState.hasPitchFault() && !lastImageState.hasRollFault()) {
                CameraFootprint footprint = CameraFootprint.create(pic.latitude, pic.longitude,
                        pic.altitude, pic.velocityNorth, pic.velocityEast, pic.velocityDown, alt,
                        sensorSettings, lastImageState.getQuality(), hasClientId);
                if (footprint.isReady()) pictures.add(footprint);
                EventBusHelper.post(footprint);
            }
        }
        if (updated) EventBusHelper.post(this);
    }

    private void handleSensorStatus(CuMessage.SensorStatus payload) {
        boolean updated = false;
        SensorSettings sensorSettings = cameras.get(payload.sensorId.getId());
        // An unknown sensor id is ignored; updateStatus decides whether anything changed and so
        // whether the model is reposted.
        if (sensorSettings != null) updated = sensorSettings.updateStatus(payload.enabled, payload.rating);
        if (updated) EventBusHelper.post(this);
    }

    private void handleControlInfo(CuMessage.ControlInfo payload) {
        boolean updated = false;
        SensorController controller = controllers.get(payload.controllerId);
        // Channel 1 of the control info, with default 0, is mapped through CaptureState.fromInt;
        // an unknown controller id changes nothing.
        if (controller != null) updated = controller.setCaptureState(
                CaptureState.fromInt(payload.getFloatOr((short) 1, 0)));
        if (updated) EventBusHelper.post(this);
    }

    public void handleCtMessage(CtMessage msg) {
        if (msg == null) return;
        if (!active) onActivated();
        // Every CT message reposts the model after the switch, including numbers not handled here.
        switch (msg.getNumber()) {
            case 3:
                // version message
                parseVersionLine(((StringMsg) msg.payload).text);
                if (status != ReadyState.NOT_READY) queue.cancelMessage("CT", 3);
                break;
            case 5:
                // Marks a capture error, which makes canCapture false, and cancels the pending CT
                // 5 command.
                captureError = true;
                queue.cancelMessage(msg.getType(), msg.getNumber());
                break;
            case 10:
                CtMessage.PairTable payload = (CtMessage.PairTable) msg.payload;
                // An empty mode table is ignored, so the scheduled CT 10 is not cancelled.
                if (payload.sensorModes.size() == 0) break;
                if (status != ReadyState.NOT_READY) queue.cancelMessage("CT", 10);
                // The table is applied first so the id and settings requests below see the new
                // controllers and sensors.
                applyPairTable(payload);
                sendControllerIdSet();
                sendSensorSettings();
                break;
            case 98:
                // clear the queue
                queue.clearAll();
                stopped = true;
                active = false;
                break;
        }
        EventBusHelper.post(this);
    }

    public void handleControlChannels(ControlChannelsMsg msg) {
        if (msg == null) return;
        // The old state is read before a possible activation, because activation replaces the
        // controllers, so the change log compares against what was shown before.
        CaptureState oldState = getCurrentState();
        if (!active) onActivated();
        switch (msg.getNumber()) {
            case 103:
            case 101:
                ControlChannelsMsg.ChannelValueSet payload = (ControlChannelsMsg.ChannelValueSet) msg.payload;
                // The count field carries the sensor id here.
                SensorSettings sensor = cameras.get(payload.count);
                if (sensor == null) {
                    sensor = new SensorSettings(payload.count);
                    cameras.put(payload.count, sensor);
                }
                sensor.handleMessage(msg.getNumber(), payload);
                if (msg.getNumber() == 101) {
                    // A PC 101 reply settles that sensor's config request (PC 100) and any
                    // sensor-keyed PC 101. Channel 15 is checked first: if present, channel 16 is
                    // not looked at, even if the calibration value does not match.
                    queue.removeMessage("PC", 100, sensor.getSensorId());
                    queue.removeMessage("PC", 101, sensor.getSensorId());
                    if (payload.hasChannel((short) 15)) {
                        if (payload.getBool((short) 15, false) ==
                                calibrationActive)
                            queue.removeMessage("PC", 101, 1000);
                    } else if (payload.hasChannel((short) 16)) {
                        if (SensorSettings.ImageType.from(payload.getInt((short) 16, 0)) == requestedMode)
                            queue.removeMessage("PC", 101, 1001);
                    }
                } else
                    queue.removeMessage("PC", 102, sensor.getSensorId());
                break;
            case 201:
                ControlChannelsMsg.NestedChannelMap worstControllerState = (ControlChannelsMsg.NestedChannelMap) msg.payload;
                // After applying the reply, PC 200 is cancelled if every controller has been
                // received; otherwise a new id set is sent listing only those still missing. With
                // no controllers at all, the loop finds nothing missing and PC 200 is cancelled.
                queue.cancelMessage("PC", 201);
                applyNestedChannels(worstControllerState);
                boolean controllerIdsReceived = true;
                for (int i = 0; i < controllers.size() && controllerIdsReceived; i++) {
                    if (!controllers.valueAt(i).isReceived()) controllerIdsReceived = false;
                }
                if (controllerIdsReceived) queue.cancelMessage("PC", 200);
                else sendControllerIdSet();
                break;
        }
        // log when capturing state changes
        CaptureState newState = getCurrentState();
        if (newState != oldState) {
            LogManager.getInstance().log("CTU", LogCategory.PICTURE, "Picture capture state changed" +
                    " of " + oldState.name() + " to " + newState.name());
            // Leaving CAPTURING, to any state, triggers a report of picture counts over the link.
            if (oldState == CaptureState.CAPTURING)
                CommLinkManager.getInstance().reportPictureCounts();
        }
        EventBusHelper.post(this);
    }

    private void handleSensorError(CuMessage.SensorError payload) {
        this.config = SensorStatus.fromMessage(payload);
        EventBusHelper.post(new StateChange(this.config));
    }

    public void handleAvMessage(AvMessage msg) {
        // Recording is true only when the value is exactly 2.0.
        this.videoRecording = ((AvMessage.FloatValue) msg.payload).value == 2.0f;
        EventBusHelper.post(Event.REC_VIDEO_STATE_CHANGED);
    }

    public void handleHgMessage(HgMessage msg) {
        if (msg.payload instanceof HgMessage.HgPayload) {
            EventBusHelper.post((HgMessage.HgPayload) msg.payload);
        }
    }

    /**
     * Returns the GSM modem only when it is known and of one of the two listed modem types;
     * otherwise it returns null.
     */
    public ModemInfo getGsmModem() {
        ModemInfo modem = findModem(ModemInfo.LinkType.GSM);
        boolean valid = modem != null && modem.isKnown()
                && (modem.modemType == ModemInfo.ModemType.UBLOX_TOBY_L200
                || modem.modemType == ModemInfo.ModemType.UBLOX_TOBY_L210);
        return valid ? modem : null;
    }

    public void activate() {
        LogManager.getInstance().log("CTU", LogCategory.UAV, "Activate");
        // A cancelled scheduler cannot start again, so it is replaced by a new one that keeps the
        // old interval.
        if (queue.isCancelled()) {
            long lastInterval = queue.getInterval();
            queue = new MessageScheduler();
            queue.setInterval(lastInterval);
        }
        queue.start();
    }

    public void deactivate() {
        LogManager.getInstance().log("CTU", LogCategory.UAV, "Deactivate");
        // Cancelling does not reset state; a later activate replaces the cancelled scheduler.
        if (queue != null) queue.cancel();
    }

    public void requestCalibrationStart() {
        queue.schedule(new CtMessage(3));
    }

    public void requestStop() {
        queue.schedule(new CtMessage(10));
    }

    /**
     * A null state, or a selection with no controllers, schedules nothing. Otherwise one PC 201
     * message carries, per controller, its active-sensor value on channel 2 and the capture state
     * on channel 1; a channel is left out when its builder returns null.
     */
    public void sendChannelValues(List<SensorController> controllers, CaptureState newState) {
        if (newState == null) return;
        List<SensorController> selectedControllers = selectControllers(controllers);
        if (selectedControllers.isEmpty()) return;
        ControlChannelsMsg msg = new ControlChannelsMsg(201);
        ControlChannelsMsg.NestedChannelMap payload =
                (ControlChannelsMsg.NestedChannelMap) msg.payload;
        for (SensorController controller : selectedControllers) {
            ControlChannelsMsg.ChannelValue mode = controller.buildActiveSensorMessage();
            if (mode != null) {
                payload.putChannel(controller.getControllerId(), 2, mode);
            }
            ControlChannelsMsg.ChannelValue state = controller.buildCaptureStateMessage(newState);
            if (state != null) {
                payload.putChannel(controller.getControllerId(), 1, state);
            }
        }
        queue.schedule(msg);
    }

    /**
     * A null list means every known controller; a non-null list is copied with null entries
     * dropped, so an empty list stays empty and does not fall back to all controllers.
     */
    private List<SensorController> selectControllers(List<SensorController> controllers) {
        List<SensorController> selectedControllers;
        if (controllers != null) {
            selectedControllers = new ArrayList<>(controllers.size());
            for (SensorController controller : controllers) {
                if (controller != null) selectedControllers.add(controller);
            }
        } else {
            selectedControllers = new ArrayList<>(this.controllers.size());
            for (int i = 0; i < this.controllers.size(); i++) {
                selectedControllers.add(this.controllers.valueAt(i));
            }
        }
        return selectedControllers;
    }

    /**
     * Only controllers not yet received are listed, and nothing is scheduled when all are
     * received.
     */
    private void sendControllerIdSet() {
        ControlChannelsMsg msg = new ControlChannelsMsg(200);
        ControlChannelsMsg.ControllerIdSet payload =
                (ControlChannelsMsg.ControllerIdSet) msg.payload;
        for (int i = 0; i < this.controllers.size(); i++) {
            SensorController controller = this.controllers.valueAt(i);
            if (!controller.isReceived()) {
                payload.ids.add(controller.getControllerId());
            }
        }
        if (!payload.ids.isEmpty()) queue.schedule(msg);
    }

    /**
     * For each sensor, PC 102 is sent while its status is missing and PC 100 while its config is
     * missing. Both are keyed by sensor id so the PC 103 and PC 101 replies can remove them.
     */
    private void sendSensorSettings() {
        for (int i = 0; i < this.cameras.size(); i++) {
            SensorSettings sensor = this.cameras.valueAt(i);
            if (!sensor.isReceivedStatus()) {
                ControlChannelsMsg msg = new ControlChannelsMsg(102);
                ((ControlChannelsMsg.ChannelValueSet) msg.payload).count = sensor.getSensorId();
                queue.scheduleWithKey(msg, sensor.getSensorId());
            }
            if (!sensor.isReceivedConfig()) {
                ControlChannelsMsg msg = new ControlChannelsMsg(100);
                ((ControlChannelsMsg.ChannelValueSet) msg.payload).count = sensor.getSensorId();
                queue.scheduleWithKey(msg, sensor.getSensorId());
            }
        }
    }

    /**
     * Only controllers with a capturing sensor are included; if there are none, selectControllers
     * returns an empty list and no message is scheduled.
     */
    public void requestCapture(boolean capture) {
        LogManager.getInstance().log("CTU", LogCategory.UI, "Request capture pictures has been clicked" +
                ": to " + capture);
        List<SensorController> controllers = new ArrayList<>();
        for (int i = 0; i < this.controllers.size(); i++) {
            SensorController controller = this.controllers.valueAt(i);
            if (!controller.hasCapturingSensor()) continue;
            controllers.add(controller);
        }
        if (capture) sendChannelValues(controllers, CaptureState.CAPTURING);
        else sendChannelValues(controllers, CaptureState.IDLE);
    }

    /**
     * Unknown cameras are ignored. The message is posted for display, and requestedMode is
     * recorded before scheduling so a fast channel-16 reply can match it.
     */
    public void requestImageType(int cameraNum, SensorSettings.ImageType mode) {
        SensorSettings sensor = getSensor(cameraNum);
        if (sensor != null) {
            ControlChannelsMsg msg = sensor.newSettingsBuilder().setImageType(mode).build();
            EventBusHelper.post(new QueuedMessage(msg, false));
            this.requestedMode = mode;
            queue.scheduleWithKey(msg, 1001);
        }
    }

    /**
     * calibrationActive changes as soon as the request is queued, before any acknowledgement, and
     * the fixed key 1000 lets a matching reply remove it.
     */
    void setCalibration(int cameraNum, boolean activate) {
        SensorSettings sensor = cameras.get(cameraNum);
        if (sensor != null) {
            ControlChannelsMsg msg = sensor.newSettingsBuilder().setCalibration(activate).build();
            calibrationActive = activate;
            queue.scheduleWithKey(msg, 1000);
        }
    }

    /**
     * Counts entries in cameras, the same array that getController(int) indexes.
     */
    public int getControllerCount() {
        return cameras.size();
    }

    /**
     * Linear search for the first controller, in ascending id order, whose sensor map holds this
     * sensor's id; null if none does.
     */
    public SensorController getController(SensorSettings sensor) {
        for (int i = 0; i < controllers.size(); i++) {
            SensorController controller = controllers.valueAt(i);
            if (controller.getSensors().get(sensor.getSensorId()) != null) return controller;
        }
        return null;
    }

    public SensorSettings getSensor(int cameraNum) {
        return cameras.get(cameraNum);
    }

    /**
     * The index is a position in cameras, whose SparseArray keeps ascending id order, not a sensor
     * id; an out-of-range index gives null.
     */
    public SensorSettings getController(int index) {
        return index < 0 || index >= cameras.size() ? null : cameras.valueAt(index);
    }


    public HealthStatus getMode() {
        return mode;
    }

    /**
     * After a reset both values are 0, so this is true until a status report brings a negative
     * value.
     */
    public boolean hasValidPosition() {
        return positionX >= 0 && positionY >= 0;
    }

    public float getPositionX() {
        return positionX;
    }

    public float getPositionY() {
        return positionY;
    }

    public long getLastTimestamp() {
        return lastTimestamp;
    }

    /**
     * Returns the live list, so callers see later additions and any changes they make go into the
     * model.
     */
    public ArrayList<CameraFootprint> getPictures() {
        return pictures;
    }

    public void setShowProjection(boolean showProjection) {
        LogManager.getInstance().log("CTU", LogCategory.UI, "Setting photo projection display value " +
                "to " + showProjection);
        this.showProjection = showProjection;
        EventBusHelper.post(this);
    }

    public boolean isShowProjection() {
        return showProjection;
    }

    public ImageState getLastImage() {
        return lastImageState;
    }

    public OptionalText getVersion() {
        return version;
    }

    /**
     * The commercial names of the sensors reported by the CTU, in ascending id order, joined by
     * ", "; empty before the pair table arrives.
     */
    public String getPayload() {
        StringBuilder payload = new StringBuilder();
        for (int i = 0; i < cameras.size(); i++) {
            if (payload.length() > 0) payload.append(", ");
            payload.append(cameras.valueAt(i).getSensorType().getCommercialName());
        }
        return payload.toString();
    }

    /**
     * Null or empty text returns without touching status. Example: "1.2.3 x *42" gives status
     * CHANGE_DETECTED, statusCode "42" and version "1.2.3". A lone "#" as the third word gives
     * NOT_READY and statusCode "#", because the prefix is stripped only when more characters
     * follow. With fewer than three words, status stays OK and statusCode is "".
     */
    protected void parseVersionLine(String text) {
        String versionCode = "";
        boolean versionOK = false;
        if (text == null || text.isEmpty()) return;
        this.status = ReadyState.OK;
        String line = text.trim();
        String[] parts = line.split(" ");

        if (parts.length > 2) {
            versionCode = parts[2];
            statusCode = "";
            if (!versionCode.isEmpty()) {
                if (versionCode.charAt(0) == '*') this.status = ReadyState.CHANGE_DETECTED;
                else if (versionCode.charAt(0) == '#') this.status = ReadyState.NOT_READY;
            }
        }

        if (this.status != ReadyState.OK && versionCode.length() > 1)
            statusCode = versionCode.substring(1);
        else statusCode = versionCode;
        parts = line.split(" ");
        // The version is set and logged only when the first word differs from the current text.
        if (parts.length != 0 && !this.version.toString().equals(parts[0])) {
            this.version.setValue(parts[0]);
            versionOK = true;
        }
        if (!this.version.hasValue()) {
            LogManager.getInstance().logCategories("CTU",
                    EnumSet.of(LogCategory.UAV, LogCategory.ERROR), "Invalid CTU version: " + text);
        } else if (versionOK) {
            LogManager.getInstance().log("CTU", LogCategory.UAV, "Version set to: " + this.version);
        }
    }

    public String getStatusCode() {
        return this.statusCode;
    }

    /**
     * Controllers from the mode table are handled first, skipping the no-controller id, because a
     * sensor in the second loop is attached only to a controller that already exists. Each sensor
     * pair carries the sensor status first and the owning controller id second.
     */
    private void applyPairTable(CtMessage.PairTable pairTable) {
        for (int i = 0; i < pairTable.sensorModes.size(); i++) {
            int controllerId = pairTable.sensorModes.keyAt(i);
            if (controllerId == ControllerType.NO_CONTROLLER.getId()) continue;  // skip the no-controller entry
            AckResult status = pairTable.sensorModes.valueAt(i);
            SensorController controller = this.controllers.get(controllerId);
            if (controller == null) addController(new SensorController(controllerId, status));
            else controller.setPayloadStatus(status);
        }
        for (int i = 0; i < pairTable.sensorPairs.size(); i++) {
            int sensorId = pairTable.sensorPairs.keyAt(i);
            AckResult status = pairTable.sensorPairs.valueAt(i).first;
            SensorSettings sensor = this.cameras.get(sensorId);
            if (sensor == null) {
                sensor = new SensorSettings(sensorId);
                this.cameras.put(sensorId, sensor);
            }
            sensor.setPayloadStatus(status);
            int controllerId = pairTable.sensorPairs.valueAt(i).second;
            SensorController controller = this.controllers.get(controllerId);
            if (controller != null) controller.addSensor(sensor);
        }
    }

    /**
     * A controller seen here for the first time is created with AckResult.OK, then each of its
     * channels is passed to handleStatus.
     */
    private void applyNestedChannels(ControlChannelsMsg.NestedChannelMap payload) {
        for (int i = 0; i < payload.channels.size(); i++) {
            SparseArray<ControlChannelsMsg.ChannelValue> channels = payload.channels.valueAt(i);
            int controllerId = payload.channels.keyAt(i);
            SensorController controller = this.controllers.get(controllerId);
            if (controller == null) {
                controller = new SensorController(controllerId, AckResult.OK);
                addController(controller);
            }
            for (int j = 0; j < channels.size(); j++) {
                controller.handleStatus(controllerId, channels.keyAt(j), channels.valueAt(j));
            }
        }
    }

    /**
     * Returns the first non-IDLE state among controllers with a capturing sensor, in ascending id
     * order, or IDLE if there is none. Example: controller 1 IDLE, 2 CAPTURING and 3 any other
     * state gives CAPTURING.
     */
    public CaptureState getCurrentState() {
        CaptureState controllerState = CaptureState.IDLE;
        for (int i = 0; i < this.controllers.size(); i++) {
            SensorController controller = this.controllers.valueAt(i);
            if (!controller.hasCapturingSensor()) continue;
            CaptureState captureState = controller.getCaptureState();
            if (controllerState == CaptureState.IDLE) {
                controllerState = captureState;
            }
        }
        return controllerState;
    }

    public boolean isCapturing() {
        return getCurrentState() == CaptureState.CAPTURING;
    }

    /**
     * True as soon as one sensor reports capture flags; false when there are no sensors.
     */
    public boolean anyCameraOn() {
        for (int i = 0; i < this.cameras.size(); i++) {
            SensorSettings sensor = this.cameras.valueAt(i);
            if (sensor.hasCaptureFlags()) return true;
        }
        return false;
    }

    public SensorStatus getPpkState() {
        return config;
    }

    /**
     * The command goes out as CT 5; a CT 5 reply cancels it and sets captureError.
     */
    public void sendCommand(String str) {
        CtMessage request = new CtMessage(5);
        ((StringMsg) request.payload).text = str;
        queue.schedule(request);
    }

    public boolean canCapture() {
        // Capture needs a parsed version and no CT 5 error.
        return !captureError && version.hasValue();
    }
}
