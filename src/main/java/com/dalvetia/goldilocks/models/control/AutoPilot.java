/*
 * Tracks the autopilot's state from incoming messages and turns user commands into outgoing
 * messages. The GX status handler drives most of the state. It sets mode and phase, detects the
 * airborne-to-ground edge and restarts, and posts this object on the event bus so listeners can
 * read it through the getters. Commands are wrapped in a QueuedMessage and posted on the event
 * bus. The private MessageScheduler carries only the HP request queued on entering HOLD: tick
 * starts that scheduler, and stopLog cancels it until the next tick replaces it.
 */
package com.dalvetia.goldilocks.models.control;

import com.dalvetia.goldilocks.helpers.EventBusHelper;
import com.dalvetia.goldilocks.helpers.TimedValue;
import com.dalvetia.goldilocks.logging.LogManager;
import com.dalvetia.goldilocks.models.session.OptionalText;
import com.dalvetia.goldilocks.models.profile.FlightTelemetry;
import com.dalvetia.goldilocks.models.flight.GeoPosition;
import com.dalvetia.goldilocks.models.FlightConstants.ClimbPhase;
import com.dalvetia.goldilocks.models.FlightConstants.FlightMode;
import com.dalvetia.goldilocks.models.FlightConstants.GotoAction;
import com.dalvetia.goldilocks.models.FlightConstants.HomeMode;
import com.dalvetia.goldilocks.models.FlightConstants.LandingPhase;
import com.dalvetia.goldilocks.models.FlightConstants.MarginType;
import com.dalvetia.goldilocks.models.msg.AutopilotMsg;
import com.dalvetia.goldilocks.models.msg.EjMessage;
import com.dalvetia.goldilocks.models.msg.FcMessage;
import com.dalvetia.goldilocks.models.msg.FpMessage;
import com.dalvetia.goldilocks.models.msg.GxMessage;
import com.dalvetia.goldilocks.models.msg.HpMessage;
import com.dalvetia.goldilocks.models.msg.IdMessage;
import com.dalvetia.goldilocks.models.msg.PositionMsg;
import com.dalvetia.goldilocks.models.queue.QueuedMessage;
import com.dalvetia.goldilocks.models.scheduling.MessageScheduler;

public class AutoPilot {
    /**
     * Posted on the event bus by updateStatus when, while not airborne, the reported clock value
     * drops by more than 10 from the last one.
     */
    public enum AutoPilotNotice {
        RESTARTED
    }


    /**
     * Non-static inner class, so each event keeps a reference to the AutoPilot that created it;
     * handleLocation posts one for each location payload.
     */
    public class PositionEvent {
        private GeoPosition position;

        PositionEvent (GeoPosition position) {
            this.position = position;
        }

        public GeoPosition getPosition() {
            return position;
        }
    }

    private FlightTelemetry listener;
    private MessageScheduler logger;

    /**
     * Phase code within the current mode, read according to mode: a ClimbPhase value in TAKEOFF, a
     * LandingPhase value in LANDING, a HomeMode value in HOME.
     */
    private int modeCode;
    private FlightMode mode;
    private boolean isAirborne;
    // set when the autopilot leaves the airborne state, cleared once read
    private boolean restartPending;

    private float speedValue;
    private int statusCode;
    private boolean locationStale;
    private boolean alertRaised;
    private boolean alertSuppressed;
    private boolean warning;

    private float targetSpeed;

    /**
     * Base value that requestAltitude adds its delta to.
     */
    private float targetHeight;

    private final TimedValue heightValue;

    /**
     * Last clock value (rtc) from a GX message; updateStatus compares the next one against it to
     * drop stale updates or detect a restart.
     */
    private float currentHeight;

    private boolean holdActive;

    /**
     * WGS84 altitude at the moment the autopilot left the airborne state, returned by
     * getLandingAltitude; -9999 until that first happens.
     */
    private float autoPilotEvent;

    /**
     * Null until a GX message carries status bits; isReady treats null as not ready in STANDBY.
     */
    private GxMessage.StatusBits statusBits;

    private OptionalText flightData;

    private GeoPosition gpsPosition;

    private OptionalText flightPlan;

    private long timestamp;

    private float altitudeOffset;

    private long restartTime;

    public AutoPilot(FlightTelemetry listener) {
        this.listener = listener;
        logger = new MessageScheduler();
        modeCode = MarginType.UNKNOWN.value;
        mode = FlightMode.UNKNOWN;
        isAirborne = false;
        this.restartPending = false;
        this.flightData = new OptionalText();
        speedValue = 0.0f;
        statusCode = 0;
        locationStale = false;
        alertRaised = false;
        alertSuppressed = false;
        warning = false;
        holdActive = false;
        // Defaults used until the first FC or GX message supplies target values.
        targetSpeed = 18.0f;
        targetHeight = 100.0f;
        this.heightValue = new TimedValue();
        currentHeight = 0;
        autoPilotEvent = -9999.0f;
        statusBits = null;
    }


    /**
     * A cancelled scheduler cannot start again, so it is replaced by a new one that keeps the old
     * interval; messages queued before stopLog are gone.
     */
    public void tick() {
        if (logger.isCancelled()) {
            long interval = logger.getInterval();
            // reset the queue
            logger = new MessageScheduler();
            logger.setInterval(interval);
        }

        logger.start();
    }

    public void stopLog() {
        if (logger!=null) logger.cancel();
    }


    /**
     * Updates the target height or speed from the message payload and posts this when either changed.
     *
     * @param message the message DTO
     */
    public void handleFcMessage(FcMessage message) {
        if (message.payload == null) {
            return;
        }

        boolean updated = false;

        // Two independent checks: a SecondarySensorDistance payload changes the target height, a
        // SensorDistance payload the target speed. The comparison is exact float inequality, so
        // 100.0 replaced by 100.0 posts nothing while 100.0 replaced by 100.5 posts.
        if (message.payload instanceof FcMessage.SecondarySensorDistance) {
            FcMessage.SecondarySensorDistance sp = (FcMessage.SecondarySensorDistance) message.payload;
            updated = (sp.distance!=this.targetHeight);
            this.targetHeight = sp.distance;
        }

        if (message.payload instanceof FcMessage.SensorDistance) {
            FcMessage.SensorDistance sp = (FcMessage.SensorDistance) message.payload;
            updated = sp.distance!=this.targetSpeed;
            this.targetSpeed = sp.distance;
        }

        if (updated) {
            EventBusHelper.post(this);
        }
    }

    /**
     * Called by updateStatus on every GX message, which clears locationStale each time. The HOLD
     * request is queued only on the transition into HOLD, because the check runs before this.mode
     * is overwritten; a second message in HOLD queues nothing. handleHpArea cancels the queued
     * request.
     */
    private void setMode(int phase, FlightMode mode) {
        locationStale = false;
        modeCode = phase;
        if (this.mode != mode) {
            if (mode == FlightMode.HOLD) {
                logger.schedule(new HpMessage(2));
            }
            this.mode = mode;
        }
    }


    public void updateFlightData(IdMessage.IdVersionPayload data) {
        if (data == null) {
            return;
        }

        // As long as flightPlan is null, the releaseInfo of any non-null payload replaces
        // flightData.
        if (flightPlan==null || !flightPlan.equalsText(data.releaseInfo)) {
            flightData = data.releaseInfo;
        }
    }


    public boolean updateStatus(GxMessage.GxBody warnings) {
        if(null == warnings) return false;

        // Example: while airborne with currentHeight 120, a message with rtc 119 returns false and
        // changes no state, while rtc 120 or more is accepted. On the ground with currentHeight
        // 50, rtc 35 gives a step of 15, which is more than 10, so RESTARTED is posted and the
        // message is still processed.
        if (isAirborne) {
            // ignore updates older than the last one
            if (this.currentHeight > warnings.common.rtc) {
                return false;
            }
        }
        else {
            // a large step back means the autopilot restarted
            if (this.currentHeight - warnings.common.rtc > 10.0) {
                EventBusHelper.post(AutoPilotNotice.RESTARTED);
            }
        }

        // mode is updated before isModeActive reads it below, so the airborne test uses this
        // message's mode and phase.
        this.setMode(warnings.common.autopilotPhase, warnings.common.autopilotMode);

        this.currentHeight = warnings.common.rtc;
        this.heightValue.setValue(warnings.common.rtc);
        this.timestamp = warnings.common.gpsTime;
        // update whether airborne
        boolean airborne = isModeActive(mode, modeCode);
        // Only the airborne-to-ground edge sets the flag; consumeRestart reports it once.
        if (isAirborne && !airborne) {
            // restartTime takes this message's gpsTime, assigned just above, and the WGS84
            // altitude is kept as the landing altitude.
            restartPending = true;
            restartTime = timestamp;
            this.autoPilotEvent = warnings.common.altWgs84;
        }
        isAirborne = airborne;

        this.statusCode = warnings.common.numberGnssSat;
        this.altitudeOffset = warnings.common.lonLatAccuracy;
        this.speedValue = warnings.batteryVoltage;

        // The same three pre-climb TAKEOFF phases that isModeActive treats as not airborne; in any
        // other mode or phase holdActive is cleared.
        if (warnings.common.autopilotMode == FlightMode.TAKEOFF &&
                (warnings.common.autopilotPhase == ClimbPhase.WAIT_MOTOR_ON.value ||
                        warnings.common.autopilotPhase == ClimbPhase.WAIT_FOR_POWER_UP.value ||
                        warnings.common.autopilotPhase == ClimbPhase.ACCELERATION.value)) {
            this.holdActive = true;
        }
        else {
            this.holdActive = false;
        }

        // These overwrite whatever handleFcMessage stored, so FC targets last only until the next
        // accepted GX message.
        this.targetSpeed = warnings.common.targetAirSpeed;
        this.targetHeight = warnings.common.targetHeight;

        // Status bits and alarms are exclusive here. When status is present, warning keeps its old
        // value; alarms are read only when status is absent. When neither is present, statusBits,
        // alertSuppressed and warning all stay as they were.
        if(null != warnings.status) {
            this.statusBits = warnings.status;
            // While the landing strip status is UNKNOWN, hasPendingAlert returns false even if an
            // alert was raised.
            this.alertSuppressed = (warnings.status.landingStripReceived== GxMessage.StatusLevel.UNKNOWN);
        }
        else if (warnings.alarms != null) {
            this.warning = warnings.alarms.isAlarmSet(4);
        }


        // Every accepted message notifies listeners, whether or not any value changed.
        EventBusHelper.post(this);

        return true;
    }

    /**
     * Example: TAKEOFF in ACCELERATION gives false, while TAKEOFF in any other phase gives true.
     * LANDING counts as airborne until ON_GROUND. UNKNOWN, and every mode not tested here, counts
     * as airborne.
     */
    private boolean isModeActive(FlightMode mode, int modeCode) {
        if (mode == FlightMode.STANDBY) {
            return false;
        }
        if (mode == FlightMode.TAKEOFF &&
                (modeCode == ClimbPhase.WAIT_MOTOR_ON.value ||
                modeCode == ClimbPhase.WAIT_FOR_POWER_UP.value ||
                modeCode == ClimbPhase.ACCELERATION.value)) {
            return false;
        }
        if (mode == FlightMode.LANDING &&
                modeCode == LandingPhase.ON_GROUND.value) {
            return false;
        }
        return true;
    }

    /**
     * Posted by handleEjMessage as a bare signal; it carries no data.
     */
    public class ModeHolder {
        ModeHolder() {
        }
    }

    public void handleLocation(AutopilotMsg.LocationPayload data) {
        if (data == null) {
            return;
        }
        this.locationStale = false;

        this.gpsPosition = new GeoPosition(data.latitude, data.longitude);
        EventBusHelper.post(new PositionEvent(gpsPosition));
    }

    /**
     * The message content is ignored; any non-null EJ message posts a new ModeHolder.
     */
    public void handleEjMessage(EjMessage message) {
        if (message == null) {
            return;
        }

        EventBusHelper.post(new ModeHolder());
    }

    public void handleFpMessage(FpMessage message) {
        if (message == null) {
            return;
        }

        // alertRaised stays set until reset clears it; hasPendingAlert also needs alertSuppressed
        // to be false.
        if (message.getNumber() == 0) {
            alertRaised = true;
        }
    }

    public void handleHpArea(HpMessage.HpAreaPayload area) {
        // The payload is ignored; this drops the HP 2 request that setMode scheduled on entering
        // HOLD.
        logger.cancelMessage("HP", 2);
    }


    public void setAircraftProfile (FlightTelemetry listener) {
        this.listener = listener;
    }


    /**
     * Hold command, sent as AP 6.
     */
    public void hold() {
        // Commands go onto the event bus as a QueuedMessage, not through this class's scheduler.
        QueuedMessage message = new QueuedMessage();
        message.message = new AutopilotMsg(6);
        EventBusHelper.post(message);
    }


    /**
     * Acknowledges a takeoff blocking error, sent as AP 0.
     */
    public void requestReturnHome() {
        QueuedMessage message = new QueuedMessage();
        message.message = new AutopilotMsg(0);
        EventBusHelper.post(message);
    }

    /**
     * Resumes the waypoint mission, sent as AP 3 (the WAYPOINTS mode code).
     */
    public void resumeWaypoints() {
        QueuedMessage message = new QueuedMessage();
        message.message = new AutopilotMsg(3);
        EventBusHelper.post(message);
    }


    /**
     * Goto command: AP 5 carrying the target position.
     */
    public void goTo(GeoPosition location) {
        if (location == null) {
            return;
        }

        QueuedMessage message = new QueuedMessage();
        message.message = new AutopilotMsg(5);
        // The cast relies on an AutopilotMsg built with 5 carrying a LocationPayload; any other
        // payload type throws ClassCastException here.
        AutopilotMsg.LocationPayload data = (AutopilotMsg.LocationPayload) message.message.payload;
        data.latitude = location.getLatitude();
        data.longitude = location.getLongitude();
        EventBusHelper.post(message);
    }

    /**
     * Builds AP 7 and writes code into its CounterPayload; goHome is the only caller and passes 2.
     */
    private void sendCounter(int code) {
        QueuedMessage message = new QueuedMessage();
        AutopilotMsg autopilotMsg = new AutopilotMsg(7);
        ((AutopilotMsg.CounterPayload) autopilotMsg.payload).count = code;
        message.message = autopilotMsg;
        EventBusHelper.post(message);
    }


    /**
     * Home command, sent as AP 7 (the HOME mode code) with the HOLD home mode code 2.
     */
    public void goHome() {
        sendCounter(2);
    }


    /**
     * Aborts the takeoff, sent as TO 3.
     */
    public void requestStop() {
        QueuedMessage message = new QueuedMessage();
        message.message = new PositionMsg(3);
        EventBusHelper.post(message);
    }

    /**
     * Shared by land, autoLand and sendAbort; each call builds a new AP 8 message whose
     * GotoPayload carries the action.
     */
    private void sendAction(GotoAction action) {
        QueuedMessage message = new QueuedMessage();
        AutopilotMsg autopilotMsg = new AutopilotMsg(8);
        ((AutopilotMsg.GotoPayload) autopilotMsg.payload).action = action;
        message.message = autopilotMsg;
        EventBusHelper.post(message);
    }


    /**
     * Landing command: AP 8 (the LANDING mode code) with the GOTO action.
     */
    public void land() {
        sendAction(GotoAction.GOTO);
    }


    /**
     * Confirms the landing: AP 8 with the CONFIRM action.
     */
    public void autoLand() {
        sendAction(GotoAction.CONFIRM);
    }


    /**
     * Aborts the landing: AP 8 with the ABORT action.
     */
    public void sendAbort() {
        sendAction(GotoAction.ABORT);
    }


    /**
     * Triggers the flight termination system (FTS) with an EJ message; the drone's EJ reply is
     * posted as ModeHolder.
     */
    public void requestHomePoint() {
        QueuedMessage message = new QueuedMessage();
        message.message = new EjMessage();
        EventBusHelper.post(message);
    }


    /**
     * Rapid climb command, sent as AP 14.
     */
    public void sendRestart() {
        QueuedMessage message = new QueuedMessage();
        message.message = new AutopilotMsg(14);
        EventBusHelper.post(message);
    }


    public boolean consumeRestart() {
        // Read-and-clear: after an airborne-to-ground edge the first call returns true, and later
        // calls return false until the next edge. restartTime and the landing altitude keep their
        // values.
        boolean result = this.restartPending;
        restartPending = false;
        return result;
    }

    public FlightMode getMode() {
        return mode;
    }

    public int getModeCode() {
        return modeCode;
    }

    public boolean isLanding() {
        if (this.mode != FlightMode.LANDING) {
            return false;
        }

        // Only the listed landing phases count; others such as ON_GROUND return false even in
        // LANDING mode.
        LandingPhase lpm = LandingPhase.fromInt(modeCode);
        return lpm == LandingPhase.CONFIRMED ||
                lpm == LandingPhase.FINAL ||
                lpm == LandingPhase.DESCENT ||
                lpm == LandingPhase.BIRD_LIKE_STALL ||
                lpm == LandingPhase.FLARE ||
                lpm == LandingPhase.EMERGENCY_TERMINATION ||
                lpm == LandingPhase.DESCENT_S_CURVE;
    }

    public long getRestartTime() {
        return restartTime;
    }

    public float getLandingAltitude() {
        return this.autoPilotEvent;
    }


    public boolean isReady() {
        // In STANDBY, readiness needs GNSS status bits that are neither UNKNOWN nor ERROR, so it
        // is false before any status bits arrive. UNKNOWN mode is never ready, and every other
        // mode is ready whatever the status bits say.
        if (this.mode == FlightMode.STANDBY) {
            // in standby the GNSS status decides
            if (statusBits == null || statusBits.gnss == GxMessage.StatusLevel.UNKNOWN ||
                statusBits.gnss == GxMessage.StatusLevel.ERROR) {
                return false;
            }
        }
        else {
            if (this.mode == FlightMode.UNKNOWN) {
                return false;
            }
        }
        return true;
    }


    public boolean isAirborne() {
        return this.isAirborne;
    }

    public boolean isGroundSensorFault() {
        return this.warning;
    }

    public boolean hasPendingAlert() {
        // An alert raised while suppressed stays recorded and shows once the landing strip status
        // leaves UNKNOWN, unless reset runs in between.
        return (!this.alertSuppressed && this.alertRaised);
    }


    public void reset() {
        // Only the raised alert is cleared; alertSuppressed still follows the GX status bits.
        this.alertRaised = false;
    }


    public float getSpeed() {
        return speedValue;
    }


    public int getStatusCode() {
        return statusCode;
    }

    public float getAltitudeOffset() {
        return altitudeOffset;
    }

    public boolean isHoldActive() {
        return this.holdActive;
    }


    public float getTargetHeight() {
        return this.targetHeight;
    }

    public boolean isHoldOrGoto() {
        // HOME counts only in its HOLD sub-mode: HOME with modeCode equal to HomeMode.HOLD.value
        // gives true, and any other home code gives false.
        switch (mode) {
            case HOME:
                return(modeCode== HomeMode.HOLD.value);
            case RACETRACK:
            case HOLD:
            case GOTO:
                return true;
            default:
                return false;
        }
    }


    /**
     * @param delta the change to the target height
     * @param lowerLimit the height the result is limited to
     */
    public void requestAltitude(float delta, float lowerLimit) {
        // Worked examples with targetHeight 100 and lowerLimit 150: delta 20 gives 120, which is
        // sent unchanged. Delta 49 gives 149, above 148, so 150 is sent, and delta 80 gives 180,
        // which also becomes 150. Delta -1099 gives -999, below -998, so -1000 is sent.
        float newHeight = targetHeight + delta;

        // anything above 2 meters below the limit becomes the limit
        if(newHeight > (lowerLimit - 2) ) {
            newHeight = lowerLimit;
        }
        else if(newHeight < -998.0) {
            newHeight = -1000.0f;
        }

        LogManager.getInstance().log("AutoPilot", LogManager.LogCategory.UI, "Requesting to change the height by " +
                delta + " meters to " + newHeight);

        // targetHeight itself is not changed here; it changes only when handleFcMessage or
        // updateStatus later reports a new value. The cast relies on FcMessage built with 2
        // carrying a SecondarySensorDistance payload.
        QueuedMessage message = new QueuedMessage();
        message.message = new FcMessage(2);
        ((FcMessage.SecondarySensorDistance) message.message.payload).distance = newHeight;
        EventBusHelper.post(message);
    }

    public OptionalText getFlightData() {
        return flightData;
    }

    public GxMessage.StatusBits getStatusBits() {
        return statusBits;
    }
}
