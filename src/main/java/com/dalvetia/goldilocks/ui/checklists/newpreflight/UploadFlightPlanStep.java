/*
 * Runs the flight-plan upload step of the preflight checklist. startUpload builds the mission
 * messages from the flight, the session sensor state and the project groups, and hands them to a
 * MessageSequenceSender, which sends them with a 750 ms delay and reports back through onProgress.
 * Progress, upload state, warning text, reference location and checklist status are exposed as
 * LiveData for the fragment. AutoPilot and FlightParameters events arrive on the main thread from
 * the default EventBus; they move the state to DONE, fill the location and set or clear the
 * warning. The bus registration made in the constructor lasts until dispose.
 */
package com.dalvetia.goldilocks.ui.checklists.newpreflight;

import android.app.Application;
import android.location.Location;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.delair.delairflightdeck.R;
import com.dalvetia.goldilocks.helpers.EventBusHelper;
import com.dalvetia.goldilocks.logging.LogManager;
import com.dalvetia.goldilocks.models.flight.Flight;
import com.dalvetia.goldilocks.models.flight.FlightRepository;
import com.dalvetia.goldilocks.models.flight.GeoPoint;
import com.dalvetia.goldilocks.models.flight.Project;
import com.dalvetia.goldilocks.models.connection.ConnectionSegment;
import com.dalvetia.goldilocks.models.connection.ImageSpacing;
import com.dalvetia.goldilocks.models.zone.NoFlyZone;
import com.dalvetia.goldilocks.models.zone.PolygonZone;
import com.dalvetia.goldilocks.models.msg.GxMessage;
import com.dalvetia.goldilocks.models.msg.InterMsg;
import com.dalvetia.goldilocks.models.scheduling.MessageSequenceSender;
import com.dalvetia.goldilocks.models.session.SessionManager;
import com.dalvetia.goldilocks.models.control.AutoPilot;
import com.dalvetia.goldilocks.models.control.FlightParameters;
import com.dalvetia.goldilocks.ui.checklists.newpreflight.commons.BaseChecklistItem;
import com.dalvetia.goldilocks.ui.checklists.newpreflight.commons.ChecklistStatus;

import java.util.List;

import org.greenrobot.eventbus.ThreadMode;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class UploadFlightPlanStep extends BaseChecklistItem implements MessageSequenceSender.SequenceListener {

    private static final String LOG_TAG = "UploadFlightPlanStep";

    /**
     * Posted with postValue, so observers see it on a later main-thread turn, unlike stateData,
     * location and warningData, which use setValue.
     */
    private MutableLiveData<ChecklistStatus> statusData = new MutableLiveData<>();
    /**
     * Percentage in the range 0 to 100, written only by onProgress.
     */
    private MutableLiveData<Integer> progress = new MutableLiveData<>();
    /**
     * Mirrors the state field but is written only when the value changes; it starts with no value,
     * so the first setState always notifies.
     */
    private MutableLiveData<UploadState> stateData = new MutableLiveData<>();
    /**
     * A single Location object is reused. FlightParameters events write its latitude and
     * longitude, and AutoPilot events write its accuracy, so neither handler erases the other's
     * fields.
     */
    private MutableLiveData<Location> location = new MutableLiveData<>();

    /**
     * IDLE before any start and after a cancel or reset, STARTED while messages are being sent,
     * and DONE once an AutoPilot event reports a pending alert.
     */
    public enum UploadState {
        IDLE,
        STARTED,
        DONE
    }

    private Flight flightPlan;
    private FlightRepository planProvider;
    private SessionManager flightContext;
    private Project flightData;
    /**
     * Null when no sequence is running; a new sender replaces it on every start.
     */
    private MessageSequenceSender sender;

    /**
     * Null until the first setState; updateStatus treats null like IDLE and reports NEUTRAL.
     */
    private UploadState state;
    /**
     * Only stored and read through the accessors; nothing in this class changes it by itself.
     */
    private boolean pending = false;

    /**
     * Null means no warning. Any non-null text forces WARNING status, whatever the upload state
     * is.
     */
    private final MutableLiveData<String> warningData = new MutableLiveData<>();

    /**
     * The session project is read once here and kept for building messages. The caller must call
     * dispose to unregister from the EventBus.
     */
    UploadFlightPlanStep(Application application,
                         SessionManager flightContext,
                         Flight flightPlan,
                         FlightRepository planProvider) {
        super(application, R.string.upload_flight_plan);
        this.flightContext = flightContext;
        this.flightPlan = flightPlan;
        this.planProvider = planProvider;

        flightData = this.planProvider.getSession();

        // Registration happens at construction, so events can update the LiveData before any
        // fragment observes it.
        EventBus.getDefault().register(this);
        // Starting with no warning lets updateStatus report NEUTRAL until an event says otherwise.
        warningData.setValue((String) null);
    }

    @Override
    public void reset() {
        // Stops the sender and goes back to IDLE. The status is computed again once the warning
        // is cleared.
        cancelUpload();
        EventBusHelper.post(flightContext.getSensorState());
        warningData.setValue((String) null);
        updateStatus();
    }

    @Override
    public Fragment getFragment() {
        return UploadFlightPlanFragment.newInstance();
    }

    @Override
    public LiveData<ChecklistStatus> getResultLiveData() {
        return statusData;
    }

    @Override
    public void dispose() {
        super.dispose();
        // Stopping the sender first means no progress callbacks arrive once the bus registration
        // is gone.
        stopValidation();
        EventBus.getDefault().unregister(this);
    }

    public void updateStatus() {
        // A warning takes priority over the state: a DONE upload that has a warning reports
        // WARNING, not OK.
        if (warningData.getValue() != null) statusData.postValue(ChecklistStatus.WARNING);
        else if (state == UploadState.DONE) statusData.postValue(ChecklistStatus.OK);
        else statusData.postValue(ChecklistStatus.NEUTRAL);
    }

    @Override
    public void onProgress(int index, int total) {
        // Float division, for example index 3 of total 4 gives 0.75 * 100 = 75. Total 0 with index
        // above 0 gives infinity, which casts to Integer.MAX_VALUE and is then clamped to 100; 0
        // of 0 gives NaN, which casts to 0.
        int value = (int) (((float) index / (float) total) * 100);
        if (value > 100) value = 100;
        progress.postValue(value);
    }

    /**
     * Finishing the sequence leaves the state at STARTED. Only an AutoPilot event with a pending
     * alert moves it to DONE.
     */
    @Override
    public void onComplete() {
    }

    public LiveData<Integer> getProgress() {
        return progress;
    }

    public LiveData<UploadState> getState() {
        return stateData;
    }

    public LiveData<Location> getLocation() {
        return location;
    }

    LiveData<String> getWarning() {
        return warningData;
    }

    public void startUpload() {

        // The session's command handler is reset before any new messages go out.
        flightContext.getCommandHandler().reset();

        //stop any running message sequence
        stopValidation();

        //send the mission messages
        startValidation(flightPlan.buildMissionMessages(flightContext.getSensorState(), flightData.getGroups()));

        // Going through IDLE first means that a restart while the state is already STARTED still
        // sends observers the change IDLE and then STARTED, instead of nothing.
        setState(UploadState.IDLE);
        setState(UploadState.STARTED);

        //update checklist status
        updateStatus();

        // This runs after the sender has started, so an exception thrown while logging leaves
        // startUpload with the upload already under way.
        logFlightSummary();


    }

    /**
     * The warning is kept, so after a cancel the status is WARNING if one is set and NEUTRAL
     * otherwise.
     */
    public void cancelUpload(){
        //stop any running message sequence
        stopValidation();

        setState(UploadState.IDLE);
        updateStatus();

        LogManager.getInstance().log(LOG_TAG,
                LogManager.LogCategory.UI,
                "Upload cancelled for flight '" + flightPlan.getName() + "' - id " + flightPlan.getId());
    }

    boolean isPending() {
        return pending;
    }

    void setPending(boolean pending) {
        this.pending = pending;
    }

    /**
     * Joins the warnings with a newline: if the geofence and takeoff levels are both WARNING, the
     * result is the geofence text, then a newline, then the takeoff text. Any other level adds
     * nothing.
     */
    private void updateWarning(GxMessage.StatusBits status) {
        String warning = "";

        if (status.outOfGeofences == GxMessage.StatusLevel.WARNING)
            warning = getApplication().getString(R.string.checklist_flight_plan_real_time_warning_geofence);

        if (status.farFromTakeoff == GxMessage.StatusLevel.WARNING) {
            if (!warning.isEmpty()) warning += "\n";
            warning += (getApplication().getString(R.string.checklist_flight_plan_real_time_warning_takeoff_distance));
        }

        // An empty string is stored as null, because updateStatus reads only null as "no warning".
        if (warning.isEmpty())
            warningData.setValue((String) null);
        else
            warningData.setValue(warning);
    }

    /**
     * The listener is this step, so the sender's progress reaches onProgress.
     */
    private void startValidation(List<InterMsg> sequence) {
        sender = new MessageSequenceSender(sequence);
        sender.setListener(this);
        sender.setDelay(750L);
        sender.start();
    }

    /**
     * Nulling the field makes a second call do nothing.
     */
    private void stopValidation() {
        if (sender != null) {
            sender.stop();
            sender = null;
        }
    }

    /**
     * Writes a series of FLIGHTSUMMARY entries: a general line, then landing and takeoff when
     * present, geofence settings when enabled, grid settings, each segment polygon with its
     * points, each no-fly zone with its points, and each flight-path point.
     */
    private void logFlightSummary() {
        LogManager.getInstance().log(LOG_TAG,
                LogManager.LogCategory.FLIGHTSUMMARY,
                "Upload clicked for flight '" + flightPlan.getName() + "' - id " + flightPlan.getId() +
                        " - estimated duration " + flightPlan.getEstimatedImageCount() +
                        " - drone model " + flightPlan.getDroneModel().getPartNumberName() +
                        " - wind heading " + flightPlan.getWindDirection() +
                "" + " - refTerrainAltitude " + flightContext.getSensorState().getReferenceHeight()


        );

        if (flightPlan.getLanding() != null) {
            LogManager.getInstance().log(LOG_TAG,
                    LogManager.LogCategory.FLIGHTSUMMARY,
                    "Landingstrip: " +
                            flightPlan.getLanding().getCenter().getLatitude() + ";" + flightPlan.getLanding().getCenter().getLongitude() +
                            " - heading " + flightPlan.getLanding().getHeading() +
                            " - direction circle " + flightPlan.getLanding().getEntryCircle().name() +
                            " - linked to wind " + flightPlan.getLanding().isFixedHeading() +
                            " - offset " + flightPlan.getLanding().getOffset() +
                            " - manual offset " + flightPlan.getLanding().getGlideSlope()
            );
        }

        if (flightPlan.getTakeoff() != null) {
            LogManager.getInstance().log(LOG_TAG,
                    LogManager.LogCategory.FLIGHTSUMMARY,
                    "Takeoff: " +
                            flightPlan.getTakeoff().getCenter().getLatitude() + ";" + flightPlan.getTakeoff().getCenter().getLongitude()
            );
        }

        // The geofence is logged only when the area or the height geofence is on. Circle mode logs
        // the center with radius and height; polygon mode logs the center and then one entry per
        // point.
        if (flightPlan.getCameraConfig().isAreaEnabled() ||
                flightPlan.getCameraConfig().isHeightEnabled()) {

            if (flightPlan.getCameraConfig().isCircleMode()) {
                String summary = "Geofence circle: " +
                        flightPlan.getCameraConfig().getCenter().getLatitude() + ";" + flightPlan.getCameraConfig().getCenter().getLongitude();
                if (flightPlan.getCameraConfig().isAreaEnabled())
                    summary += " - area geofence with circle radius " + flightPlan.getCameraConfig().getRadius() + " m";

                if (flightPlan.getCameraConfig().isHeightEnabled())
                    summary += " - height geofence with height " + flightPlan.getCameraConfig().getHeight() + " m";

                LogManager.getInstance().log(LOG_TAG,
                        LogManager.LogCategory.FLIGHTSUMMARY,
                        summary
                );
            } else {

                String summary = "Geofence polygon: " +
                        flightPlan.getCameraConfig().getCenter().getLatitude() + ";" + flightPlan.getCameraConfig().getCenter().getLongitude();
                if (flightPlan.getCameraConfig().isAreaEnabled())
                    summary += " - area geofence";

                if (flightPlan.getCameraConfig().isHeightEnabled())
                    summary += " - height geofence with height " + flightPlan.getCameraConfig().getHeight() + " m";

                LogManager.getInstance().log(LOG_TAG,
                        LogManager.LogCategory.FLIGHTSUMMARY,
                        summary
                );

                for (int i = 0; i < flightPlan.getCameraConfig().pointCount(); i++) {
                    LogManager.getInstance().log(LOG_TAG,
                            LogManager.LogCategory.FLIGHTSUMMARY,
                            "Geofence point " + flightPlan.getCameraConfig().getPoint(i).getLat() + ";" + flightPlan.getCameraConfig().getPoint(i).getLng()
                    );
                }
            }
        }

        // The grid settings are logged as a single entry.
        ImageSpacing spacing = flightPlan.getGridSettings();

        LogManager.getInstance().log(LOG_TAG,
                LogManager.LogCategory.FLIGHTSUMMARY,
                "FlightPathSettings "
                        + " - gsd " + spacing.getGsd() * 100 + " cm "
                        + " - height " + spacing.getGsd() + " m "
                        + " - forward overlap " + spacing.getFrontOverlap() + "% "
                        + " - side overlay " + spacing.getSideOverlap() + "% "
                        + " - margin " + spacing.getMargin() + " m "
                        + " - qfe " + flightPlan.isDoNotUseDem()
        );

        List<ConnectionSegment> segments = flightPlan.getWaypoints();
        for (ConnectionSegment segment : segments) {
            // Every segment's area must be a PolygonZone. Any other type throws ClassCastException
            // and ends the summary at that segment.
            PolygonZone polygon = (PolygonZone) segment.getAltitudeRule();
            LogManager.getInstance().log(LOG_TAG,
                    LogManager.LogCategory.FLIGHTSUMMARY,
                    "Polygon '" + polygon.getName()
                            + " - type " + polygon.getType().name()
                            + " - linked to wind " + segment.isFixed()
                            + " - heading " + segment.getHeading()
            );

            for (int i = 0; i < polygon.pointCount(); i++) {
                GeoPoint point = polygon.getPoint(i);
                LogManager.getInstance().log(LOG_TAG,
                        LogManager.LogCategory.FLIGHTSUMMARY,
                        "Polygon point " + point.getLat() + ";" + point.getLng()
                );
            }
        }

        // The zones are read again from the repository session here, not from the flightData kept
        // at construction.
        List<NoFlyZone> ncs = planProvider.getSession().getGroups();
        for (int i = 0; i < ncs.size(); i++) {
            LogManager.getInstance().log(LOG_TAG,
                    LogManager.LogCategory.FLIGHTSUMMARY,
                    "No fly zone '" + ncs.get(i).getName() + "' - id " + ncs.get(i).getId()
            );

            for (int a = 0; a < ncs.get(i).pointCount(); a++) {
                GeoPoint point = ncs.get(i).getPoint(a);
                LogManager.getInstance().log(LOG_TAG,
                        LogManager.LogCategory.FLIGHTSUMMARY,
                        "No fly zone point " + point.getLat() + ";" + point.getLng()
                );
            }
        }

        // One entry per path point, in list order.
        List<GeoPoint> nodes = flightPlan.getPathPoints();
        for (int i = 0; i < nodes.size(); i++) {
            LogManager.getInstance().log(LOG_TAG,
                    LogManager.LogCategory.FLIGHTSUMMARY,
                    "Flightpath point " + nodes.get(i).getLat() + ";" + nodes.get(i).getLng()
            );
        }
    }

    /**
     * The field is always updated, but stateData.setValue is called only when the new state
     * differs from stateData.getValue().
     */
    private void setState(UploadState state) {
        this.state = state;
        if (stateData.getValue() != state)
            stateData.setValue(state);
    }

    /**
     * Applies three independent checks and then recomputes the status, so the status reflects both
     * a new state and a new warning.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(AutoPilot alert) {
        // A later event without a pending alert does not move the state back; only startUpload,
        // cancelUpload or reset leave DONE.
        if (alert.hasPendingAlert()) {
            setState(UploadState.DONE);
        }

        if (alert.isReady()) {
            // setValue on the same object still notifies observers, because LiveData dispatches on
            // every set.
            Location loc = location.getValue() == null
                    ? new Location("")
                    : location.getValue();
            loc.setAccuracy(alert.getAltitudeOffset()); // the accuracy field carries the altitude offset
            location.setValue(loc);
        }

        GxMessage.StatusBits alert2 = alert.getStatusBits();
        // A missing status block keeps the last warning as it was.
        if (alert2 != null)
            updateWarning(alert2);

        updateStatus();

    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(FlightParameters params) {
        // Events without a reference are ignored. When the reference position is null, the
        // location is still set again with its coordinates unchanged.
        if (params != null && params.hasReference()) {
            Location loc = location.getValue() == null
                    ? new Location("")
                    : location.getValue();
            if (params.getReferencePosition() != null) {
                loc.setLatitude(params.getReferencePosition().getLatitude());
                loc.setLongitude(params.getReferencePosition().getLongitude());
            }
            location.setValue(loc);
        }

    }
}
