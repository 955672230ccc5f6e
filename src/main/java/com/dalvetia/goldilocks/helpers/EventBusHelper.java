/*
 * Funnels app events through the default greenrobot EventBus, with one static overload per event
 * type, so posting code never calls EventBus directly. The overload is picked at compile time from
 * the argument's static type, while EventBus delivers to subscribers by the object's runtime
 * class. Every overload calls post, except the ConnectionMonitor one, which calls postSticky so
 * the latest instance stays available to subscribers that register later. No state is kept here;
 * delivery order and threads follow the EventBus rules for each subscriber.
 */
package com.dalvetia.goldilocks.helpers;

import com.dalvetia.goldilocks.download.DownloadProgress;
import com.dalvetia.goldilocks.download.ElevationProfile;
import com.dalvetia.goldilocks.download.ElevationStatusEvent;
import com.dalvetia.goldilocks.download.FlightPathBuildEvent;
import com.dalvetia.goldilocks.comm.ConnectionMonitor;
import com.dalvetia.goldilocks.comm.TimedBuffer;
import com.dalvetia.goldilocks.comm.CommLink;
import com.dalvetia.goldilocks.comm.LinkQualityTracker;
import com.dalvetia.goldilocks.models.database.dao.FlightDao;
import com.dalvetia.goldilocks.models.database.dao.FlightRecordStore;
import com.dalvetia.goldilocks.models.session.SessionManager;
import com.dalvetia.goldilocks.models.control.AutoPilot;
import com.dalvetia.goldilocks.models.control.FlightParameters;
import com.dalvetia.goldilocks.models.control.LevelMonitor;
import com.dalvetia.goldilocks.models.control.TrimController;
import com.dalvetia.goldilocks.models.camera.CtuModel;
import com.dalvetia.goldilocks.models.camera.ImageState;
import com.dalvetia.goldilocks.models.camera.SensorSettings;
import com.dalvetia.goldilocks.models.flight.CameraFootprint;
import com.dalvetia.goldilocks.models.location.LocationTracker;
import com.dalvetia.goldilocks.models.flight.Racetrack;
import com.dalvetia.goldilocks.models.connection.FlightDroneComponent;
import com.dalvetia.goldilocks.models.zone.LandingStrip;
import com.dalvetia.goldilocks.models.zone.PolygonZone;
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
 * Each overload only forwards, so a new event type needs a matching overload; an argument whose
 * static type fits none of them, or an untyped null literal that fits several, fails to compile.
 */
public class EventBusHelper {
    /**
     * post returns after handlers with the default POSTING thread mode have run on the caller's
     * thread, while handlers with other thread modes may run later on another thread; with no
     * subscriber at all, EventBus by default logs it and posts a NoSubscriberEvent instead.
     */
    public static void post(LevelMonitor.SensorSample event) {
        EventBus.getDefault().post(event);
    }

    /**
     * Separate from the SensorSample overload: a subscriber for one nested type does not receive
     * the other unless one class extends the other.
     */
    public static void post(LevelMonitor.ReadingSample event) {
        EventBus.getDefault().post(event);
    }

    public static void post(PermissionsHelper.PermissionRequest event) {
        EventBus.getDefault().post(event);
    }

    /**
     * With EventBus's default event inheritance, this event also reaches subscribers whose method
     * takes one of its supertypes or interfaces, not only TimedBuffer itself.
     */
    public static void post(TimedBuffer event) {
        EventBus.getDefault().post(event);
    }

    public static void post(InterMsg event) {
        EventBus.getDefault().post(event);
    }

    public static void post(CommLink.ConnectionStateEvent event) {
        EventBus.getDefault().post(event);
    }

    public static void post(QueuedMessage event) {
        EventBus.getDefault().post(event);
    }

    public static void post(LinkQualityTracker.StatsEvent event) {
        EventBus.getDefault().post(event);
    }

    public static void post(PermissionsHelper.PermissionResult event) {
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

    public static void post(SessionManager.ResetEvent event) {
        EventBus.getDefault().post(event);
    }

    public static void post(FlightDroneComponent event) {
        EventBus.getDefault().post(event);
    }

    public static void post(SessionManager.MissionEvent event) {
        EventBus.getDefault().post(event);
    }

    public static void post(LandingStrip event) {
        EventBus.getDefault().post(event);
    }

    public static void post(Takeoff event) {
        EventBus.getDefault().post(event);
    }

    public static void post(SessionManager.ReadyEvent event) {
        EventBus.getDefault().post(event);
    }

    public static void post(SessionManager.ConnectedEvent event) {
        EventBus.getDefault().post(event);
    }

    public static void post(SessionManager.DroneIdEvent event) {
        EventBus.getDefault().post(event);
    }

    public static void post(Racetrack event) {
        EventBus.getDefault().post(event);
    }

    /**
     * AutoPilot and its nested PositionEvent, ModeHolder and AutoPilotNotice go through separate
     * overloads; subscribers get the very instance the poster holds, so changes made to it after
     * posting are visible to them.
     */
    public static void post(AutoPilot event) {
        EventBus.getDefault().post(event);
    }

    public static void post(AutoPilot.PositionEvent event) {
        EventBus.getDefault().post(event);
    }

    public static void post(AutoPilot.ModeHolder event) {
        EventBus.getDefault().post(event);
    }

    public static void post(FlightParameters event) {
        EventBus.getDefault().post(event);
    }

    public static void post(TrimController.ParamResult event) {
        EventBus.getDefault().post(event);
    }

    public static void post(CtuModel event) {
        EventBus.getDefault().post(event);
    }

    public static void post(ImageState event) {
        EventBus.getDefault().post(event);
    }

    public static void post(CameraFootprint event) {
        EventBus.getDefault().post(event);
    }

    public static void post(CtuModel.StateChange event) {
        EventBus.getDefault().post(event);
    }

    public static void post(CtuModel.Event event) {
        EventBus.getDefault().post(event);
    }

    public static void post(HgMessage.HgPayload event) {
        EventBus.getDefault().post(event);
    }

    public static void post(SensorSettings event) {
        EventBus.getDefault().post(event);
    }

    public static void post(LocationTracker event) {
        EventBus.getDefault().post(event);
    }

    public static void post(LevelMonitor.MonitorState event) {
        EventBus.getDefault().post(event);
    }

    public static void post(AutoPilot.AutoPilotNotice event) {
        EventBus.getDefault().post(event);
    }

    public static void post(ConnectionChangeReceiver.NetworkInfoEvent event) {
        EventBus.getDefault().post(event);
    }

    public static void post(ConnectionChangeReceiver.SsidChangedEvent event) {
        EventBus.getDefault().post(event);
    }

    /**
     * The download-related events here (path build, elevation status, elevation profile, progress)
     * are plain posts, so a subscriber that registers after the post misses them; only the
     * ConnectionMonitor overload keeps the last event.
     */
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

    /**
     * The delivery thread for map clicks is set by each subscriber's thread mode, not by this
     * helper.
     */
    public static void post(LambicMapController.MapClickEvent event) {
        EventBus.getDefault().post(event);
    }

    public static void post(MapHolder.Wrapper event) {
        EventBus.getDefault().post(event);
    }

    public static void post(MapHolder.Placeholder event) {
        EventBus.getDefault().post(event);
    }

    public static void post(PolygonZone.PolygonRef event) {
        EventBus.getDefault().post(event);
    }

    public static void post(PolygonZone.PolygonHolder event) {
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

    public static void post(GeoUtils.MessageEvent event) {
        EventBus.getDefault().post(event);
    }

    /**
     * postSticky keeps this event as the latest of its class, replacing any earlier one, then
     * posts it normally; subscribers registered with sticky = true receive it on register until
     * removeStickyEvent clears it, and since the same instance is stored, later changes to it are
     * seen too.
     */
    public static void post(ConnectionMonitor event) {
        EventBus.getDefault().postSticky(event);
    }

    public static void post(FlightRecordStore.FlightIdEvent event) {
        EventBus.getDefault().post(event);
    }
}
