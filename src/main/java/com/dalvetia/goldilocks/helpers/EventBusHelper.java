package com.dalvetia.goldilocks.helpers;

import com.dalvetia.goldilocks.download.DownloadProgress;
import com.dalvetia.goldilocks.download.ElevationProfile;
import com.dalvetia.goldilocks.download.ElevationStatusEvent;
import com.dalvetia.goldilocks.download.FlightPathBuildEvent;
import com.dalvetia.goldilocks.comm.ConnectionMonitor;
import com.dalvetia.goldilocks.comm.TimedBuffer;
import com.dalvetia.goldilocks.comm.ConnectionStateEvent;
import com.dalvetia.goldilocks.comm.StatsEvent;
import com.dalvetia.goldilocks.models.database.dao.FlightDao;
import com.dalvetia.goldilocks.models.database.dao.FlightRecordStore;
import com.dalvetia.goldilocks.models.drone.DroneEvents;
import com.dalvetia.goldilocks.models.control.AutoPilotNotice;
import com.dalvetia.goldilocks.models.control.LevelMonitor;
import com.dalvetia.goldilocks.models.control.ParamResult;
import com.dalvetia.goldilocks.models.camera.ImageState;
import com.dalvetia.goldilocks.models.flight.CameraFootprint;
import com.dalvetia.goldilocks.models.drone.payload.PayloadEvent;
import com.dalvetia.goldilocks.models.camera.StateChange;
import com.dalvetia.goldilocks.models.drone.status.DroneStatusEvent;
import com.dalvetia.goldilocks.models.camera.Event;
import com.dalvetia.goldilocks.models.flight.Racetrack;
import com.dalvetia.goldilocks.models.connection.FlightDroneComponent;
import com.dalvetia.goldilocks.models.zone.LandingStrip;
import com.dalvetia.goldilocks.models.flight.zone.Polygon;
import com.dalvetia.goldilocks.models.zone.Takeoff;
import com.dalvetia.goldilocks.models.zone.Zone;
import com.dalvetia.goldilocks.models.msg.HgMessage;
import com.dalvetia.goldilocks.models.msg.InterMsg;
import com.dalvetia.goldilocks.models.picture.PictureFileDeleted;
import com.dalvetia.goldilocks.models.picture.StoredPicture;
import com.dalvetia.goldilocks.models.queue.QueuedMessage;
import com.dalvetia.goldilocks.models.status.SubsystemStates;
import com.dalvetia.goldilocks.receivers.ConnectionChangeReceiver;
import com.dalvetia.goldilocks.ui.map.MapHolder;
import com.dalvetia.goldilocks.ui.map.controller.LambicMapController;
import com.dalvetia.goldilocks.ui.missions.scope.ScopeManager;
import com.dalvetia.goldilocks.ui.monitoring.photo.settings.SensorTracker;

import org.greenrobot.eventbus.EventBus;

/**
 * Typed overloads of post, so only the listed event types reach the default EventBus. The overload
 * is picked at compile time from the argument's declared type, but EventBus delivers by the
 * event's runtime class.
 */
public class EventBusHelper {
    public static void post(LevelMonitor.SensorSample event) {
        EventBus.getDefault().post(event);
    }

    public static void post(LevelMonitor.ReadingSample event) {
        EventBus.getDefault().post(event);
    }

    public static void post(PermissionEvents.PermissionRequest event) {
        EventBus.getDefault().post(event);
    }

    public static void post(TimedBuffer event) {
        EventBus.getDefault().post(event);
    }

    public static void post(InterMsg event) {
        EventBus.getDefault().post(event);
    }

    public static void post(ConnectionStateEvent event) {
        EventBus.getDefault().post(event);
    }

    public static void post(QueuedMessage event) {
        EventBus.getDefault().post(event);
    }

    public static void post(StatsEvent event) {
        EventBus.getDefault().post(event);
    }

    public static void post(PermissionEvents.PermissionResult event) {
        EventBus.getDefault().post(event);
    }

    public static void post(FlightDao.FlightChange event) {
        EventBus.getDefault().post(event);
    }

    public static void post(LocationHelper.LocationEvent event) {
        EventBus.getDefault().post(event);
    }

    public static void post(SubsystemStates event) {
        EventBus.getDefault().post(event);
    }

    public static void post(PictureFileDeleted event) {
        EventBus.getDefault().post(event);
    }

    public static void post(StoredPicture event) {
        EventBus.getDefault().post(event);
    }

    public static void post(DroneEvents.ResetEvent event) {
        EventBus.getDefault().post(event);
    }

    public static void post(FlightDroneComponent event) {
        EventBus.getDefault().post(event);
    }

    public static void post(DroneEvents.MissionEvent event) {
        EventBus.getDefault().post(event);
    }

    public static void post(LandingStrip event) {
        EventBus.getDefault().post(event);
    }

    public static void post(Takeoff event) {
        EventBus.getDefault().post(event);
    }

    public static void post(DroneEvents.ReadyEvent event) {
        EventBus.getDefault().post(event);
    }

    public static void post(DroneEvents.ConnectedEvent event) {
        EventBus.getDefault().post(event);
    }

    public static void post(DroneEvents.DroneIdEvent event) {
        EventBus.getDefault().post(event);
    }

    public static void post(Racetrack event) {
        EventBus.getDefault().post(event);
    }

    public static void post(AutoPilotNotice event) {
        EventBus.getDefault().post(event);
    }

    public static void post(AutoPilotNotice.PositionEvent event) {
        EventBus.getDefault().post(event);
    }

    public static void post(AutoPilotNotice.ModeHolder event) {
        EventBus.getDefault().post(event);
    }

    public static void post(AutoPilotNotice.FlightParameters event) {
        EventBus.getDefault().post(event);
    }

    public static void post(ParamResult event) {
        EventBus.getDefault().post(event);
    }

    public static void post(LevelMonitor.CtuModel event) {
        EventBus.getDefault().post(event);
    }

    public static void post(ImageState event) {
        EventBus.getDefault().post(event);
    }

    public static void post(CameraFootprint event) {
        EventBus.getDefault().post(event);
    }

    public static void post(StateChange event) {
        EventBus.getDefault().post(event);
    }

    public static void post(Event event) {
        EventBus.getDefault().post(event);
    }

    public static void post(CameraFootprint.HgPayload event) {
        EventBus.getDefault().post(event);
    }

    public static void post(CameraFootprint.SensorSettings event) {
        EventBus.getDefault().post(event);
    }

    public static void post(HgMessage.LocationTracker event) {
        EventBus.getDefault().post(event);
    }

    public static void post(PayloadEvent event) {
        EventBus.getDefault().post(event);
    }

    public static void post(DroneStatusEvent event) {
        EventBus.getDefault().post(event);
    }

    public static void post(ConnectionChangeReceiver.NetworkInfoEvent event) {
        EventBus.getDefault().post(event);
    }

    public static void post(ConnectionChangeReceiver.SsidChangedEvent event) {
        EventBus.getDefault().post(event);
    }

    public static void post(FlightPathBuildEvent event) {
        EventBus.getDefault().post(event);
    }

    public static void post(ElevationStatusEvent event) {
        EventBus.getDefault().post(event);
    }

    public static void post(ElevationProfile event) {
        EventBus.getDefault().post(event);
    }

    public static void post(DownloadProgress event) {
        EventBus.getDefault().post(event);
    }

    public static void post(LambicMapController.MapClickEvent event) {
        EventBus.getDefault().post(event);
    }

    public static void post(MapHolder.Wrapper event) {
        EventBus.getDefault().post(event);
    }

    public static void post(MapHolder.Placeholder event) {
        EventBus.getDefault().post(event);
    }

    public static void post(Polygon.PolygonRef event) {
        EventBus.getDefault().post(event);
    }

    public static void post(Polygon.PolygonHolder event) {
        EventBus.getDefault().post(event);
    }

    public static void post(ScopeManager.ScopeEvent event) {
        EventBus.getDefault().post(event);
    }

    public static void post(Zone.ZoneHolder event) {
        EventBus.getDefault().post(event);
    }

    public static void post(SensorTracker.SensorEvent event) {
        EventBus.getDefault().post(event);
    }

    /**
     * Unlike every other overload, this one posts sticky. The bus keeps the latest
     * ConnectionMonitor and hands it to subscribers registering later with sticky = true. Each
     * post replaces the previously kept instance of the same class, so late subscribers see only
     * the newest state.
     */
    public static void post(ConnectionMonitor event) {
        EventBus.getDefault().postSticky(event);
    }

    public static void post(FlightRecordStore.FlightIdEvent event) {
        EventBus.getDefault().post(event);
    }
}
