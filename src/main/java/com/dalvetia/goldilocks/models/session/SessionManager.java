/*
 * Keeps one process-wide session that turns incoming drone messages into state and outgoing
 * requests. create replaces the singleton after stopping the old one. The constructor builds the
 * autopilot, sensor, input, link and location holders, and startSession then starts the scheduler
 * and registers for event-bus delivery. Both onEvent handlers feed handleMessage, which dispatches
 * on message type, updates the matching holder, posts change events and queues follow-up requests
 * on the scheduler. attachMission binds one flight so later replies can be saved against it, and
 * reset clears per-flight state and rebuilds everything inside the same instance.
 */
package com.dalvetia.goldilocks.models.session;

import android.content.Context;

import com.dalvetia.goldilocks.GoldilocksApplication;
import com.dalvetia.goldilocks.helpers.EventBusHelper;
import com.dalvetia.goldilocks.helpers.FlightSession;
import com.dalvetia.goldilocks.helpers.GeoUtils;
import com.dalvetia.goldilocks.models.FlightConstants;
import com.dalvetia.goldilocks.models.FlightManagerProvider;
import com.dalvetia.goldilocks.models.flight.Flight;
import com.dalvetia.goldilocks.models.flight.FlightRepository;
import com.dalvetia.goldilocks.models.flight.GeoPoint;
import com.dalvetia.goldilocks.models.flight.Racetrack;
import com.dalvetia.goldilocks.models.flight.UavGeneralStats;
import com.dalvetia.goldilocks.models.connection.ConnectionPath;
import com.dalvetia.goldilocks.models.connection.FlightDroneComponent;
import com.dalvetia.goldilocks.models.connection.WaypointList;
import com.dalvetia.goldilocks.models.zone.GeofenceZone;
import com.dalvetia.goldilocks.models.zone.LandingStrip;
import com.dalvetia.goldilocks.models.zone.NoFlyZone;
import com.dalvetia.goldilocks.models.zone.Takeoff;
import com.dalvetia.goldilocks.models.scheduling.MessageScheduler;
import com.dalvetia.goldilocks.models.msg.AutopilotMsg;
import com.dalvetia.goldilocks.models.msg.AvMessage;
import com.dalvetia.goldilocks.models.msg.BindingMessage;
import com.dalvetia.goldilocks.models.msg.ControlChannelsMsg;
import com.dalvetia.goldilocks.models.msg.CtMessage;
import com.dalvetia.goldilocks.models.msg.CuMessage;
import com.dalvetia.goldilocks.models.msg.DropMsg;
import com.dalvetia.goldilocks.models.msg.EjMessage;
import com.dalvetia.goldilocks.models.msg.FcMessage;
import com.dalvetia.goldilocks.models.msg.FpMessage;
import com.dalvetia.goldilocks.models.msg.FzMessage;
import com.dalvetia.goldilocks.models.msg.GsMessage;
import com.dalvetia.goldilocks.models.msg.GxMessage;
import com.dalvetia.goldilocks.models.msg.HgMessage;
import com.dalvetia.goldilocks.models.msg.HpMessage;
import com.dalvetia.goldilocks.models.msg.IdMessage;
import com.dalvetia.goldilocks.models.msg.InterMsg;
import com.dalvetia.goldilocks.models.msg.ParamListMsg;
import com.dalvetia.goldilocks.models.msg.PathPointsMsg;
import com.dalvetia.goldilocks.models.msg.PositionMsg;
import com.dalvetia.goldilocks.models.msg.TurnMsg;
import com.dalvetia.goldilocks.models.msg.WaypointMsg;
import com.dalvetia.goldilocks.models.picture.PictureFileStore;
import com.dalvetia.goldilocks.models.camera.CalibrationController;
import com.dalvetia.goldilocks.models.camera.CtuModel;
import com.dalvetia.goldilocks.models.control.AutoPilot;
import com.dalvetia.goldilocks.models.control.FlightParameters;
import com.dalvetia.goldilocks.models.location.LocationTracker;
import com.dalvetia.goldilocks.models.profile.FlightTelemetry;
import com.dalvetia.goldilocks.models.status.SubsystemStates;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import java.util.ArrayList;
import java.util.List;

/**
 * Manages a communication session with a drone.
 */
public class SessionManager {

    /**
     * Set on each status message and cleared by both initialize and stopSession.
     */
    public boolean statusReceived;
    /**
     * Assigned only by create, so getInstance returns null until create has run once.
     */
    private static SessionManager instance;
    private FlightTelemetry aircraftProfile;
    private AutoPilot commandHandler;
    private FlightParameters sensorState;
    private CtuModel inputState;
    private SubsystemStates linkHandler;
    private LocationTracker storage;
    private MessageScheduler eventQueue;

    private LandingStrip activeFlight;
    private Takeoff flightData;
    private Racetrack latestMessage;
    private Racetrack holdMessage;
    /**
     * Replaced, never mutated in place, by reset and by restoreFlight.
     */
    private FlightDroneComponent waypointState = new FlightDroneComponent();
    /**
     * The list is final and serves as its own lock; every read and write in this class
     * synchronizes on it.
     */
    private final List<NoFlyZone> missionItems = new ArrayList<>();
    private GeofenceZone lastPlan;
    private boolean started;
    /**
     * Holds epoch milliseconds of the last time request; it is 0 after reset, so the first
     * airborne status triggers a request at once.
     */
    private long lastCheckTime;
    private String productId;
    /**
     * Set only by attachMission; neither reset nor initialize clears it or missionListener.
     */
    private Flight currentMission;
    private FlightRepository missionListener;
    private CalibrationController calibrationTask;
    private boolean standbyNotified;

    private SessionManager(Context context) {
        initialize(context);
    }

    /**
     * Initializes the session state and starts the session.
     */
    private void initialize(Context context) {
        eventQueue = new MessageScheduler();
        // After reset with a mission attached, the mission's drone profile is kept; on first
        // construction currentMission is null, so the default profile is used.
        aircraftProfile = currentMission != null ? currentMission.getDroneModel().getAircraftProfile() : FlightTelemetry.getInstance();
        sensorState = new FlightParameters();
        commandHandler = new AutoPilot(aircraftProfile);
        inputState = new CtuModel();
        storage = new LocationTracker();
        // The link handler is built from the tracker and input model created just above, so those
        // two must exist first.
        linkHandler = new SubsystemStates(storage, inputState, context);

        // Uses the same lock as handleMissionItem and getMissionItems.
        synchronized (missionItems) {
            missionItems.clear();
        }

        lastPlan = null;
        started = false;
        statusReceived = false;
        productId = "";
        standbyNotified = false;

        // The constructor therefore returns a session that is already running.
        startSession();
    }

    /**
     * Resets the session, allowing for a fresh state.
     */
    public void reset(Context context) {
        // These per-flight fields are cleared here and not in initialize, so on first construction
        // they rely on field defaults.
        activeFlight = null;
        latestMessage = null;
        holdMessage = null;
        waypointState = new FlightDroneComponent();
        flightData = null;
        lastCheckTime = 0;

        // Stopping first unregisters this object and cancels the scheduler, so the register call
        // in startSession finds it unregistered and the old handlers are shut down before
        // initialize replaces them.
        stopSession();
        PictureFileStore.clearPictures();
        initialize(context);

        // Posted after initialize, so listeners already see the rebuilt state.
        EventBusHelper.post(new ResetEvent());
    }

    /**
     * Creates a new session in the provided context.
     */
    public static SessionManager create(Context context) {
        if (instance != null) {
            // The old instance stops receiving events; its fields are otherwise left as they were.
            instance.stopSession();
        }

        instance = new SessionManager(context);

        return instance;
    }

    /**
     * Retrieves the current session object.
     */
    public static SessionManager getInstance() {
        return instance;
    }

    /**
     * Restarts the session.
     */
    public void restart() {
        // Only the scheduler, bus registration and subsystems cycle; all session and mission state
        // is kept.
        stopSession();
        startSession();
    }

    public String getProductId() {
        return productId;
    }

    public FlightTelemetry getAircraftProfile() {
        return aircraftProfile;
    }

    public AutoPilot getCommandHandler() {
        return commandHandler;
    }

    public FlightParameters getSensorState() {
        return sensorState;
    }

    public CtuModel getInputState() {
        return inputState;
    }

    public LandingStrip getActiveFlight() {
        return activeFlight;
    }

    /**
     * Checks if there is an active flight.
     */
    public boolean isFlightActive() {
        return activeFlight != null;
    }

    public Takeoff getFlightData() {
        return flightData;
    }

    public Racetrack getHoldMessage() {
        // Returns the racetrack built from the box payload, which is posted directly when it
        // arrives.
        return latestMessage;
    }

    public Racetrack getLatestHold() {
        // Returns the racetrack from the area payload, which is cleared once the autopilot reports
        // a mode other than HOLD.
        return holdMessage;
    }

    public FlightDroneComponent getWaypointState() {
        return waypointState;
    }

    public List<NoFlyZone> getMissionItems() {
        synchronized (missionItems) {
            // Returns a copy made under the lock, so callers can iterate it while new zone chunks
            // arrive.
            return new ArrayList<>(missionItems);
        }
    }

    public GeofenceZone getLastPlan() {
        return lastPlan;
    }

    public SubsystemStates getLinkHandler() {
        return linkHandler;
    }

    public LocationTracker getStorage() {
        return storage;
    }

    public Flight getCurrentMission() {
        return currentMission;
    }

    public CalibrationController getCalibrationTask() {
        return calibrationTask;
    }

    private void startSession() {
        // The guard makes repeated calls do nothing until stopSession clears started.
        if (!started) {
            started = true;
            // A cancelled scheduler cannot start again, so stopSession's cancelled one is swapped
            // for a new one before start.
            if (eventQueue.isCancelled()) {
                eventQueue = new MessageScheduler();
            }
            eventQueue.start();
            EventBus.getDefault().register(this);

            linkHandler.start();
            commandHandler.tick();

            inputState.activate();

            storage.restartSession();


            // A calibration task exists only after attachMission found a sensor with calibration;
            // it is registered again on each restart.
            if (calibrationTask != null) {
                calibrationTask.register();
            }
        }
    }

    private boolean stopSession() {
        // The first block runs only while started, but the teardown after it runs on every call;
        // the return value reports whether the session was running.
        boolean result = started;
        if (result) {
            linkHandler.stop();
            EventBus.getDefault().unregister(this);
            eventQueue.cancel();
            started = false;
        }

        commandHandler.stopLog();
        inputState.deactivate();
        storage.stop();
        statusReceived = false;

        if (calibrationTask != null) {
            calibrationTask.unregister();
        }

        return result;
    }

    public void setCalibrating(boolean state) {
        sensorState.setUseFixedHeight(state);
    }

    /**
     * Restores an interrupted flight.
     */
    public void restoreFlight(Flight mission) {
        List<GeoPoint> connectionPoints = mission.getPathPoints();
        // When the second-to-last path point is an invisible landing connection, it is dropped;
        // for example, with 5 points the point at index 3 is checked.
        if (connectionPoints.size() > 2) {
            GeoPoint test = connectionPoints.get(connectionPoints.size() - 2);
            if (test.getMode() == WaypointList.FlightPointType.CONNECTION_LANDING_INVISIBLE) {
                connectionPoints.remove(connectionPoints.size() - 2);
            }
        }

        waypointState = new FlightDroneComponent(connectionPoints);
        Takeoff launchData = mission.getTakeoff();
        if (launchData != null) {
            // The takeoff is copied and marked as coming from a message, and it is set only when
            // the mission has one.
            flightData = new Takeoff(launchData);
            flightData.setFromMessage(true);
        }
    }


    /**
     * Starts tracking a flight.
     */
    public void attachMission(FlightRepository missionListener, Flight currentMission) {
        // Only the first attach takes effect; later calls are ignored while a mission is attached.
        if (this.currentMission != null) {
            return;
        }
        this.missionListener = missionListener;
        this.currentMission = currentMission;

        // Switches the session and the autopilot to the mission drone's profile.
        aircraftProfile = this.currentMission.getDroneModel().getAircraftProfile();
        commandHandler.setAircraftProfile(aircraftProfile);

        // The calibration controller is created and registered only here; startSession and
        // stopSession then register and unregister it.
        if (currentMission.getDroneModel().getSensorModel().hasCalibration()) {
            calibrationTask = new CalibrationController(currentMission.getDroneModel().getSensorModel().getSensorId(), this);
            calibrationTask.register();
        }
    }

    /**
     * Handles an incoming message.
     */
    private void handleMessage(InterMsg msg) {
        // Both the message type and the body type must match before the status is handled.
        if (msg instanceof GxMessage && msg.payload instanceof GxMessage.GxBody) {
            // Set before updateStatus, so even a rejected status counts as received.
            statusReceived = true;
            GxMessage.GxBody body = (GxMessage.GxBody) ((GxMessage) msg).payload;
            // When the autopilot rejects the status, nothing else in this branch runs, not even
            // the waypoint or hold updates.
            if (!commandHandler.updateStatus(body)) {
                return;
            }
            // The takeoff requests go out once per session, in standby mode with a
            // ready-to-takeoff status code; only initialize clears the flag.
            if (!standbyNotified && commandHandler.getMode() == FlightConstants.FlightMode.STANDBY && FlightConstants.SystemStatus.fromInt(commandHandler.getModeCode()) == FlightConstants.SystemStatus.READY_TO_TAKEOFF) {
                sendTakeoffConfig();
                standbyNotified = true;
            }
            sensorState.updateFromCommon(body.common);

            linkHandler.updateTelemetry(body, sensorState);

            // Waypoint progress is tracked only while a mission and its repository are attached.
            if (missionListener != null && currentMission != null) {
                if (waypointState.updateIndex(body.common)) {
                    // In WAYPOINTS mode the picture count is index minus 1, so index 5 gives 4,
                    // and an index of 1023 is skipped; in LANDING mode at index 0 it is the path
                    // size minus 2, so 12 points give 10.
                    if (body.common.autopilotMode == FlightConstants.FlightMode.WAYPOINTS && waypointState.getIndex() != 1023) {
                        missionListener.setPictureCount(currentMission, waypointState.getIndex() - 1);
                    } else if (body.common.autopilotMode == FlightConstants.FlightMode.LANDING && waypointState.getIndex() == 0) {
                        int size = currentMission.getPathPoints().size();
                        missionListener.setPictureCount(currentMission, size - 2);
                    }
                    EventBusHelper.post(waypointState);
                }
            }

            // Clears the hold area once the autopilot reports any other mode; because the field is
            // nulled first, the posted event carries null.
            if (body.common.autopilotMode != FlightConstants.FlightMode.HOLD && holdMessage != null) {
                holdMessage = null;
                EventBusHelper.post(new MissionEvent(holdMessage));
            }

            // Runs after every accepted status message.
            updateStatus(commandHandler, sensorState);
        } else if (msg instanceof AutopilotMsg) {
            AutopilotMsg autopilotMsg = (AutopilotMsg) msg;
            if (autopilotMsg.payload instanceof AutopilotMsg.LocationPayload) {
                commandHandler.handleLocation((AutopilotMsg.LocationPayload) autopilotMsg.payload);
            }
        } else if (msg instanceof CtMessage) {
            inputState.handleCtMessage((CtMessage) msg);
            if (((CtMessage) msg).payload instanceof CtMessage.StructPayload) {
                handleStructPayload((CtMessage.StructPayload) ((CtMessage) msg).payload);
            }
        } else if (msg instanceof CuMessage) {
            CuMessage inputMsg = (CuMessage) msg;
            inputState.handleCuMessage(inputMsg, commandHandler.isAirborne(), sensorState.getReferenceHeight(), sensorState.isFixedHeight());
        } else if (msg instanceof BindingMessage) {
            handleDroneId((BindingMessage) msg);
        } else if (msg instanceof IdMessage) {
            handleCommand((IdMessage) msg);
        } else if (msg instanceof TurnMsg) {
            // The reply cancels the pending turn request number 2 that is queued further below
            // while airborne; activeFlight is replaced only when the message parses.
            eventQueue.cancelMessage("AT", 2);
            LandingStrip liveFlight = LandingStrip.fromMessage((TurnMsg) msg, aircraftProfile);
            if (liveFlight != null) {
                activeFlight = liveFlight;
                EventBusHelper.post(activeFlight);
            }
        } else if (msg instanceof PositionMsg) {
            Takeoff liveFlight = Takeoff.createFromMessage((PositionMsg) msg);
            if (liveFlight != null) {
                flightData = liveFlight;
                EventBusHelper.post(flightData);
            }
        } else if (msg instanceof HpMessage) {
            handleMissionInfo((HpMessage) msg);
        } else if (msg instanceof WaypointMsg) {
            // Waypoint messages are ignored while no flight manager exists.
            if (FlightManagerProvider.getInstance().getFlightManager() == null) {
                return;
            }
            waypointState.onMessage((WaypointMsg) msg);

            // The initiated flight is looked up by the ID stored for the flight session.
            String id = FlightSession.getInitiatedFlight(GoldilocksApplication.getAppContext());
            FlightRepository missionRepository = FlightRepository.getInstance(GoldilocksApplication.getAppContext(), FlightManagerProvider.getInstance().getFlightManager().getId());
            Flight initiatedFlight = missionRepository.getSession().findPageByName(id);

            if (initiatedFlight != null) {
                // once the last point matches a landing connection point, swap it for the next unflown connection point
                boolean repeat = false;
                // Once set, repeat stays true for the rest of the scan, across later connections
                // too; the first not-flown visible point after a match replaces the last waypoint,
                // and the break exits only the inner loop.
                for (ConnectionPath connection : initiatedFlight.getConnections()) {
                    List<GeoPoint> waypoints = connection.getWaypoints();
                    for (int i = 0; i < waypoints.size(); i++) {
                        GeoPoint point = waypoints.get(i);
                        if (WaypointList.FlightPointType.CONNECTION_LANDING_INVISIBLE == point.getMode()) {
                            // A landing point matches when both its latitude and longitude differ
                            // from the last waypoint by less than 0.00001.
                            if (waypointState.getLastWaypoint() != null && Math.abs(waypointState.getLastWaypoint().getLat() - point.getLat()) < 0.00001 && Math.abs(waypointState.getLastWaypoint().getLng() - point.getLng()) < 0.00001) {
                                repeat = true;
                            }
                        }

                        if (repeat == true) {
                            if (WaypointList.FlightPointType.CONNECTION_EXT_VISIBLE_NOT_FLOWN == point.getMode()) {
                                waypointState.removeWaypoint(waypointState.getLastWaypoint());
                                waypointState.addWaypoint(point);
                                break;
                            }
                        }

                    }
                }
            }

            // Posted whether or not a waypoint was swapped.
            EventBusHelper.post(waypointState);
        } else if (msg instanceof FzMessage) {
            handleMissionItem((FzMessage) msg);
        } else if (msg instanceof PathPointsMsg) {
            handlePlan((PathPointsMsg) msg);
        } else if (msg instanceof GsMessage) {
            if (((GsMessage) msg).payload instanceof GsMessage.StationInfo) {
                linkHandler.updateStationInfo((GsMessage.StationInfo) ((GsMessage) msg).payload);
            } else if (((GsMessage) msg).payload instanceof GsMessage.StationStatus) {
                linkHandler.updateStationStatus((GsMessage.StationStatus) ((GsMessage) msg).payload);
            }
            // The tracker gets every GsMessage, whatever its payload.
            storage.onMessage((GsMessage) msg);
        } else if (msg instanceof FcMessage) {
            commandHandler.handleFcMessage((FcMessage) msg);
        } else if (msg instanceof ControlChannelsMsg) {
            inputState.handleControlChannels((ControlChannelsMsg) msg);
        } else if (msg instanceof AvMessage) {
            inputState.handleAvMessage((AvMessage) msg);
        } else if (msg instanceof EjMessage) {
            commandHandler.handleEjMessage((EjMessage) msg);
        } else if (msg instanceof HgMessage) {
            inputState.handleHgMessage((HgMessage) msg);
        } else if (msg instanceof FpMessage) {
            commandHandler.handleFpMessage((FpMessage) msg);
        } else if (msg instanceof ParamListMsg) {
            handleTelemetry((ParamListMsg) msg);
        }

        // After any message, an ID request 0 is queued again until the autopilot holds version
        // data.
        if (!commandHandler.getFlightData().hasValue()) {
            eventQueue.schedule(new IdMessage(0));
        }

        // While airborne with a mission but no active flight, turn request 2 is queued; its reply
        // sets activeFlight.
        if (commandHandler.isAirborne() && !isFlightActive() && currentMission != null) {
            eventQueue.schedule(new TurnMsg(2));
        }
    }

    /**
     * Handles ID replies.
     */
    private void handleCommand(IdMessage msg) {
        // The reply cancels the pending ID request with the same number; number 0 carries the
        // version and number 1 the time, after which the flight is saved.
        eventQueue.cancelMessage("ID", msg.getNumber());
        if (msg.getNumber() == 0) {
            IdMessage.IdVersionPayload payload = (IdMessage.IdVersionPayload) msg.payload;
            commandHandler.updateFlightData(payload);
        } else if (msg.getNumber() == 1) {
            IdMessage.IdTimePayload payload = (IdMessage.IdTimePayload) msg.payload;
            sensorState.updateFromIdTime(payload);
            if (missionListener != null && currentMission != null) {
                missionListener.saveFlight(currentMission, this);
            }
        }
    }

    /**
     * Handles no-fly zone chunks.
     */
    private void handleMissionItem(FzMessage msg) {
        // Only chunk number 1 carries zone data; other numbers are ignored.
        if (msg.getNumber() == 1) {
            FzMessage.ZonePayload body = (FzMessage.ZonePayload) msg.payload;
            synchronized (missionItems) {
                // Zone 0 with first point 0 starts a new set, so the old zones are dropped.
                if (body.zoneIndex == 0 && body.firstPointIndex == 0) {
                    missionItems.clear();
                }
                // A known index extends that zone; otherwise the zone is appended at the end, so
                // zoneIndex 3 arriving while the list holds 1 zone lands at position 1.
                if (body.zoneIndex < missionItems.size()) {
                    NoFlyZone item = missionItems.get(body.zoneIndex);
                    if (item != null) {
                        item.applyPayload(body);
                    }
                } else {
                    NoFlyZone item = NoFlyZone.fromPayload(body);
                    missionItems.add(item);
                }
            }
            // Posted after each chunk, not only after the last one.
            EventBusHelper.post(new ReadyEvent());
        }
    }

    /**
     * Handles a plan.
     */
    private void handlePlan(PathPointsMsg msg) {
        if (msg.getNumber() == 1) {
            PathPointsMsg.PathPoints body = (PathPointsMsg.PathPoints) msg.payload;
            // A chunk starting at point 0 discards the old plan; a later chunk that arrives with
            // no plan gets an enabled default plan to extend.
            if (body.indexFirstPoint == 0) {
                lastPlan = null;
            }
            if (lastPlan == null) {
                lastPlan = GeofenceZone.createEnabledDefault();
                lastPlan.applyChunk(body);
            } else {
                lastPlan.applyChunk(body);
            }
            // Posted after each plan chunk.
            EventBusHelper.post(new ConnectedEvent());
        }
    }

    /**
     * Handles the drone ID.
     */
    private void handleDroneId(BindingMessage msg) {
        if (msg.payload instanceof BindingMessage.BindingStatus) {
            String id = ((BindingMessage.BindingStatus) msg.payload).systemName;
            // In test mode one fixed ID is replaced by another before the change check.
            if (GeoUtils.isTestMode() && "UX110001".equals(id)) {
                id = "UX1199999";
            }
            // The event fires only on change; productId starts as "", so the first non-empty ID
            // posts.
            if (!productId.equals(id)) {
                productId = id;
                EventBusHelper.post(new DroneIdEvent(productId));
            }
        }
    }

    /**
     * Handles a mission message.
     */
    private void handleMissionInfo(HpMessage message) {
        // An area payload sets the hold racetrack, feeds the autopilot and is posted wrapped in a
        // MissionEvent; a box payload sets latestMessage and is posted as it is.
        if (message.payload instanceof HpMessage.HpAreaPayload) {
            holdMessage = Racetrack.fromMessage((HpMessage.HpAreaPayload) message.payload);
            commandHandler.handleHpArea((HpMessage.HpAreaPayload) message.payload);

            EventBusHelper.post(new MissionEvent(holdMessage));

        } else if (message.payload instanceof HpMessage.HpBoxPayload) {
            latestMessage = Racetrack.fromMessageAlt((HpMessage.HpBoxPayload) message.payload);
            EventBusHelper.post(latestMessage);
        }
    }

    /**
     * Handles parameter list replies.
     */
    private void handleTelemetry(ParamListMsg msg) {
        if (msg.payload instanceof ParamListMsg.ParamList) {
            ParamListMsg.ParamList list = (ParamListMsg.ParamList) msg.payload;
            // List 20 needs at least 2 values, matching the request in sendTakeoffConfig; its
            // keyed request is removed once the reply arrives.
            if (list.id == 20 && list.values.size() >= 2) {
                eventQueue.removeMessage("PR", 1, 20);
                float speedY = list.getValueAt(20);
                float speedX = list.getValueAt(21);

                Flight mission = currentMission;
                if (missionListener != null && mission != null) {
                    // The floats' raw bit patterns are passed as ints, so the exact bits are kept.
                    missionListener.setUavWingSerials(mission, Float.floatToRawIntBits(speedY), Float.floatToRawIntBits(speedX));
                }
            } else if (list.id == 29 && list.values.size() >= 11) {
                // List 29 needs at least 11 values, again matching the request count sent.
                eventQueue.removeMessage("PR", 1, 29);
                float lat = list.getValueAt(29);
                float lng = list.getValueAt(30);
                int latSign = list.getValueAt(38).intValue();
                int lngSign = list.getValueAt(39).intValue();

                Flight mission = currentMission;
                if (missionListener != null && mission != null) {
                    // Each float is divided by 60 before being stored, e.g. 2730 becomes 45.5; the
                    // ints are passed as received.
                    missionListener.setUavWingFlightStats(mission, latSign, lat / 60.0f, lngSign, lng / 60.0f);
                }
            }
        }
    }

    private void handleStructPayload(CtMessage.StructPayload payload) {
        // Cancels the CT 11 request queued in sendTakeoffConfig.
        eventQueue.cancelMessage("CT", 11);

        // The statistics are built even without a mission but stored only when one is attached.
        UavGeneralStats data = new UavGeneralStats(payload.data.getBootCount(), payload.data.getFlightCount(), payload.data.getFlightHours());
        if (missionListener != null && currentMission != null) {
            missionListener.setUavStatistics(currentMission, data);
        }
    }

    /**
     * Requests the vehicle statistics and parameters once ready to take off.
     */
    private void sendTakeoffConfig() {
        // Queues three requests: the CT 11 statistics, then parameter lists 20 and 29 keyed by
        // their IDs so that handleTelemetry can remove each one by key.
        CtMessage msg = new CtMessage(11);
        eventQueue.schedule(msg);

        ParamListMsg paramMsg = ParamListMsg.createWithValues(20, 2);
        eventQueue.scheduleWithKey(paramMsg, 20);
        paramMsg = ParamListMsg.createWithValues(29, 11);
        eventQueue.scheduleWithKey(paramMsg, 29);
    }

    /**
     * Requests a time update when needed.
     */
    private void updateStatus(AutoPilot controller, FlightParameters suppliedState) {
        // A time request is made when there is no reference while ready, no timestamp while
        // airborne, or 30 s have passed while airborne; with lastCheckTime at 0 the first airborne
        // status qualifies.
        boolean checkModel = false;

        if (!suppliedState.hasReference() && controller.isReady()) {
            checkModel = true;
        } else if (!suppliedState.hasTimestamp() && controller.isAirborne()) {
            checkModel = true;
        }

        // request periodically while airborne
        if (controller.isAirborne() && lastCheckTime + 30000 < System.currentTimeMillis()) {
            checkModel = true;
        }

        if (checkModel) {
            // The timestamp is updated whichever condition fired, which restarts the 30 s
            // interval.
            lastCheckTime = System.currentTimeMillis();
            eventQueue.schedule(new IdMessage(1));
        }
    }

    /**
     * Triggered when an InterMsg is received.
     */
    @Subscribe
    public void onEvent(InterMsg msg) {
        // Null events are ignored.
        if (msg != null) {
            handleMessage(msg);
        }
    }

    /**
     * Triggered when a DropMsg is received.
     */
    @Subscribe
    public void onEvent(DropMsg msg) {
        // The wrapped message is handled like a direct one, provided both the wrapper and its
        // payload are non-null.
        if (msg != null && msg.getPayload() != null) {
            handleMessage(msg.getPayload());
        }
    }

    /**
     * Posted whenever the product ID changes.
     */
    public static class DroneIdEvent {
        public final String productId;

        DroneIdEvent(String id) {
            productId = id;
        }
    }

    /**
     * Carries the hold racetrack, or null once the hold area is cleared.
     */
    public static class MissionEvent {
        public final Racetrack mission;

        MissionEvent(Racetrack message) {
            mission = message;
        }
    }

    /**
     * Posted after each no-fly zone chunk.
     */
    public static class ReadyEvent {
    }

    /**
     * Posted after each plan chunk.
     */
    public static class ConnectedEvent {
    }

    /**
     * Posted at the end of reset, after the state has been rebuilt.
     */
    public static class ResetEvent {
    }
}
