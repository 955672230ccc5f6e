/*
 * Models one planned survey flight: ordered waypoint segments, the connection paths that join
 * takeoff, segments and landing, geofence and grid settings, flown progress and recorded flight
 * figures. collectPathPoints and getPathPoints put the route together by interleaving each
 * segment's incoming connection with the segment's own points. findCutIndex then shortens that
 * route where a distance estimate reaches the aircraft limit, moves the first point of the landing
 * connection to the cut, and stores the cut in a field that getProgress reads. Readiness errors,
 * warnings and buildMissionMessages all work from this same state. Segments must be in place
 * before connections are set, because recomputing the cut reads both.
 */
package com.dalvetia.goldilocks.models.flight;

import android.content.Context;
import android.database.Cursor;

import com.delair.delairflightdeck.R;
import com.dalvetia.goldilocks.GoldilocksApplication;
import com.dalvetia.goldilocks.helpers.GeoUtils;
import com.dalvetia.goldilocks.logging.LogManager;
import com.dalvetia.goldilocks.logupload.UploadStatus;
import com.dalvetia.goldilocks.models.FlightManagerProvider;
import com.dalvetia.goldilocks.models.database.dao.FlightAreaStore;
import com.dalvetia.goldilocks.models.database.dao.FlightDao;
import com.dalvetia.goldilocks.models.connection.ConnectionPath;
import com.dalvetia.goldilocks.models.connection.ConnectionRef;
import com.dalvetia.goldilocks.models.connection.ConnectionSegment;
import com.dalvetia.goldilocks.models.connection.ImageSpacing;
import com.dalvetia.goldilocks.models.connection.WaypointList.FlightPointType;
import com.dalvetia.goldilocks.models.connection.WaypointList.WaypointMode;
import com.dalvetia.goldilocks.models.zone.CoverZone;
import com.dalvetia.goldilocks.models.zone.GeofenceZone;
import com.dalvetia.goldilocks.models.zone.LandingStrip;
import com.dalvetia.goldilocks.models.zone.NoFlyZone;
import com.dalvetia.goldilocks.models.zone.PolygonZone;
import com.dalvetia.goldilocks.models.zone.Takeoff;
import com.dalvetia.goldilocks.models.zone.Zone;
import com.dalvetia.goldilocks.models.planning.resume.SegmentSplitter;
import com.dalvetia.goldilocks.models.gis.DemManager;
import com.dalvetia.goldilocks.models.gis.DigitalElevationModel;
import com.dalvetia.goldilocks.models.msg.FpMessage;
import com.dalvetia.goldilocks.models.msg.FzMessage;
import com.dalvetia.goldilocks.models.msg.InterMsg;
import com.dalvetia.goldilocks.models.msg.PathPointsMsg;
import com.dalvetia.goldilocks.models.msg.PositionMsg;
import com.dalvetia.goldilocks.models.msg.TimeoutMessage;
import com.dalvetia.goldilocks.models.msg.TurnMsg;
import com.dalvetia.goldilocks.models.msg.WaypointMsg;
import com.dalvetia.goldilocks.models.msg.ZonesMessage;
import com.dalvetia.goldilocks.models.session.PartCatalog;
import com.dalvetia.goldilocks.models.control.FlightParameters;
import com.dalvetia.goldilocks.models.profile.FlightTelemetry;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

public class Flight {

    /**
     * Called from setWindDirection after landing and takeoff have been updated; direct receives
     * that method's temp flag as it is.
     */
    public interface WindListener {
        void onWindDirectionChanged(float newDirection, boolean direct);
    }

    /**
     * Called synchronously by setComTimeout with the value just stored.
     */
    public interface TimeoutListener {
        void onTimeoutChanged(int newTimeout);
    }

    /**
     * Called by setLastFlownWaypointIndex, and once straight away when a listener is registered
     * through setChangeListener.
     */
    public interface ChangeListener {
        void onChange();
    }

    /**
     * Result of getWarning, which checks in this order: geofence area against the full geometry,
     * then height against the strict path, then no-fly zones. Only the first failing check is
     * reported.
     */
    public enum FlightWarning {
        NO_WARNING,
        OUTSIDE_GEOFENCE,
        OUTSIDE_GEOFENCE_HEIGHT,
        IN_NO_FLY_ZONE

    }

    /**
     * Result of getReadinessError. The constants are not declared in the order the checks run, so
     * use the method body, not this list, to see which error takes precedence.
     */
    public enum ReadinessError {
        NO_ERROR,
        NO_LANDING,
        NO_AREA,
        OUTSIDE_GEOFENCE,
        OUTSIDE_GEOFENCE_HEIGHT,
        IN_NO_FLY_ZONE,
        NO_TAKEOFF,
        NO_DEM_DATA,
    }

    /**
     * Never stored; getStatus derives it each time from the flown flags and the presence of
     * waypoints, takeoff and landing.
     */
    public enum FlightStatus {
        PENDING, READY, FLOWN_COMPLETED, FLOWN_UNCOMPLETED
    }

    // Check the checklist
    public ReadinessError getReadinessError() {

        // The first failing check wins, so a flight with nothing in it reports NO_AREA even if
        // takeoff and landing are also missing. The waypoint check must come first: getPathPoints,
        // used by the geofence and height checks below, reads the last waypoint and throws on an
        // empty list.
        if (!hasWaypoints()) {
            return ReadinessError.NO_AREA;
        }
        if (!hasTakeoff()) {
            return ReadinessError.NO_TAKEOFF;
        }
        if (!hasLanding()) {
            return ReadinessError.NO_LANDING;
        }
        // Unlike getWarning, this check uses getPathPoints: the route cut at the stored cut index,
        // with the landing connection appended.
        if(!isPathWithinGeofence()) {
            return ReadinessError.OUTSIDE_GEOFENCE;
        }
        if(!isWithinHeightLimits(getPathPoints())) {
            return ReadinessError.OUTSIDE_GEOFENCE_HEIGHT;
        }
        // The flight manager's answer for this whole flight decides the no-fly-zone result;
        // getWarning calls checkPageMatches instead.
        if (FlightManagerProvider.getInstance().getFlightManager().checkPageMatchesAll(this)) {
            return ReadinessError.IN_NO_FLY_ZONE;
        }
        // Comes last. It passes at once when the elevation model is switched off for this flight.
        if(!hasDemData()) {
            return ReadinessError.NO_DEM_DATA;
        }
        return ReadinessError.NO_ERROR;

    }

    /**
     * Maps each error to a localized string from the application context. NO_ERROR gives an empty
     * string and is not logged. The two geofence errors get a space and a shared "please adjust"
     * string appended.
     */
    public String getReadinessErrorMessage(ReadinessError error) {
        String errorMessage = "";
        switch (error) {
            case NO_ERROR:
                break;
            case NO_LANDING:
                errorMessage = GoldilocksApplication.getAppContext().getString(R.string.start_checklist_error_no_landing);
                break;
            case NO_TAKEOFF:
                errorMessage = GoldilocksApplication.getAppContext().getString(R.string.start_checklist_error_no_takeoff);
                break;
            case NO_AREA:
                errorMessage = GoldilocksApplication.getAppContext().getString(R.string.start_checklist_error_no_components);
                break;
            case IN_NO_FLY_ZONE:
                errorMessage = GoldilocksApplication.getAppContext().getString(R.string.start_checklist_error_crosses_no_fly_zone);
                break;
            case OUTSIDE_GEOFENCE:
                errorMessage = GoldilocksApplication.getAppContext().getString(R.string.start_checklist_error_outside_geofence) + " " + GoldilocksApplication.getAppContext().getString(R.string.start_checklist_error_please_adjust);
                break;
            case OUTSIDE_GEOFENCE_HEIGHT:
                errorMessage = GoldilocksApplication.getAppContext().getString(R.string.start_checklist_error_outside_geofence_height) + " " + GoldilocksApplication.getAppContext().getString(R.string.start_checklist_error_please_adjust);
                break;
            case NO_DEM_DATA:
                errorMessage = GoldilocksApplication.getAppContext().getString(R.string.start_checklist_error_dem_no_data_value);
                break;
        }

        // Logging depends on the text, not the enum, so every error except NO_ERROR is logged,
        // under both the UI and ERROR categories.
        if (!errorMessage.isEmpty()) {
            // Log the error.
            LogManager.getInstance().logCategories("Flight", EnumSet.of(LogManager.LogCategory.UI, LogManager.LogCategory.ERROR), "Ready to fly error '"+ errorMessage +"'");
        }
        return errorMessage;
    }

    /**
     * Unlike getReadinessError, this does not require waypoints. The strict path it builds also
     * runs findCutIndex, which updates the cut field and the landing connection's first point as a
     * side effect.
     */
    public FlightWarning getWarning() {
        if (!isWithinGeofence()) {
            return FlightWarning.OUTSIDE_GEOFENCE;
        }
        if(!isWithinHeightLimits(collectPathPoints(true))) {
            return FlightWarning.OUTSIDE_GEOFENCE_HEIGHT;
        }
        if (FlightManagerProvider.getInstance().getFlightManager().checkPageMatches(this)) {
            return FlightWarning.IN_NO_FLY_ZONE;
        }
        return FlightWarning.NO_WARNING;
    }

    /**
     * Same mapping pattern as getReadinessErrorMessage, but warnings are logged only under the UI
     * category.
     */
    public String getWarningMessage(FlightWarning warning) {
        String warningMessage = "";
        switch (warning) {
            case NO_WARNING:
                break;
            case IN_NO_FLY_ZONE:
                warningMessage = GoldilocksApplication.getAppContext().getString(R.string.start_checklist_warning_crosses_no_fly_zone);
                break;
            case OUTSIDE_GEOFENCE:
                warningMessage = GoldilocksApplication.getAppContext().getString(R.string.start_checklist_warning_outside_geofence) + " " + GoldilocksApplication.getAppContext().getString(R.string.start_checklist_warning_please_adjust);
                break;
            case OUTSIDE_GEOFENCE_HEIGHT:
                warningMessage = GoldilocksApplication.getAppContext().getString(R.string.start_checklist_warning_outside_geofence_height) + " " + GoldilocksApplication.getAppContext().getString(R.string.start_checklist_warning_please_adjust);
                break;
        }
        if (!warningMessage.isEmpty()) {
            // Log the warning.
            LogManager.getInstance().logCategories("Flight", EnumSet.of(LogManager.LogCategory.UI), "Ready to fly warning '"+ warningMessage +"'");
        }
        return warningMessage;
    }

    /**
     * flownCompleted is recomputed from lastFlownWaypointIndex and the current point counts. Set
     * the last flown index before calling this, or completion is judged on the old value.
     */
    void setFlown(boolean isFlown) {
        this.flown = isFlown;
        this.flownCompleted = hasReachedLastWaypoint();
    }

    public boolean isFlown() {
        return flown;
    }

    /**
     * True only when flown is set and flownCompleted is false; see getStatus.
     */
    public boolean isFlownUncompleted() {
        return getStatus() == FlightStatus.FLOWN_UNCOMPLETED;
    }

    /**
     * Result of splitAt. offset is the position inside nextWaypoint's points. When the index lies
     * past every segment, nextWaypoint is null, offset is -1, and every segment is in
     * passedWaypoints.
     */
    public static class Split {

        public final int offset;
        public final ConnectionSegment nextWaypoint;
        public final List<ConnectionSegment> passedWaypoints;
        public final List<ConnectionPath> passedConnections;

        Split(int offset,
              ConnectionSegment nextWaypoint,
              List<ConnectionSegment> passedWaypoints,
              List<ConnectionPath> passedConnections) {

            this.offset = offset;
            this.nextWaypoint = nextWaypoint;
            this.passedWaypoints = passedWaypoints;
            this.passedConnections = passedConnections;
        }

    }

    /**
     * Polygon zones handed in when the flight is loaded or added through addComponent.
     * getComponents returns this live list, not a copy.
     */
    private final List<PolygonZone> components = new ArrayList<>();
    /**
     * Contents are replaced, never the list itself. Writes go through the synchronized
     * setConnections, addConnection and removeConnection; reads are not synchronized.
     */
    private final List<ConnectionPath> connections = new ArrayList<>();
    private ChangeListener changeListener = null;
    /**
     * Last value computed by findCutIndex. getProgress treats 0 as "not yet computed" and
     * recomputes it before use.
     */
    private int cutIndex = 0;

    private String id;
    private String name;
    private NamedEntity mission;
    private int comTimeout;
    /**
     * Their order sets the route order, the order of zone messages, and the index ranges that
     * splitAt and hasReachedLastWaypoint sum over.
     */
    private List<ConnectionSegment> waypoints;
    private long realNumberImages;
    private PartCatalog droneModel;
    private float windDirection;
    private Racetrack extraState;
    private LandingStrip landing;
    private Takeoff takeoff;
    /**
     * addWindListener skips duplicates; timeoutListeners below accept the same listener more than
     * once.
     */
    private List<WindListener> windListeners;
    private List<TimeoutListener> timeoutListeners;
    /**
     * Supplies the geofence area and the height limit that the geofence checks, height checks,
     * getFlightAltitude and buildMissionMessages read.
     */
    private GeofenceZone cameraConfig;
    private UploadStatus logsUploadStatus;
    private UploadStatus statsUploadStatus;
    private long takeoffTimestamp;
    private long landingTimestamp;
    private String droneSerial;
    private String payload;
    private String type;
    private int realDurationSeconds;
    private int realDistanceMeters;
    private int spareCounter;
    /**
     * Starts at -9999.0 and keeps that value until a figure is set or loaded from the database.
     */
    private float realTakeoffAltAmsl;
    private float realLandingAltAmsl;
    /**
     * When true, adjustToGround, isWithinHeightLimits and hasDemData skip terrain elevation.
     */
    private boolean doNotUseDem;
    private String parentFlightId;
    private String demToUse;

    // Flying API
    private boolean flown;
    private boolean flownCompleted;
    /**
     * -1 means nothing has been flown yet, which hasFlownWaypoint tests. hasReachedLastWaypoint
     * compares it against summed point counts.
     */
    private int lastFlownWaypointIndex;

    // Grid settings
    private ImageSpacing gridSettings;

    /**
     * A new flight gets a random UUID id, the first drone model in the catalog and a default
     * geofence. gridSettings is built last because it is derived from droneModel.
     */
    public Flight() {
        id = UUID.randomUUID().toString();
        name = "";
        mission = null;
        comTimeout = 30;
        waypoints = new ArrayList<>();
        realNumberImages = 0;
        droneModel = PartCatalog.getPartAt(0);
        windDirection = 0;
        extraState = null;
        landing = null;
        takeoff = null;
        windListeners = new ArrayList<>();
        timeoutListeners = new ArrayList<>();
        cameraConfig = GeofenceZone.createDefault();
        logsUploadStatus = UploadStatus.UNKNOWN;
        statsUploadStatus = UploadStatus.UNKNOWN;
        takeoffTimestamp = 0;
        landingTimestamp = 0;
        droneSerial = null;
        payload = null;
        type = "operation";
        realDurationSeconds = 0;
        realDistanceMeters = 0;
        spareCounter = 0;
        realTakeoffAltAmsl = -9999.0f;
        realLandingAltAmsl = -9999.0f;
        doNotUseDem = false;

        flown = false;
        flownCompleted = false;
        lastFlownWaypointIndex = -1;

        gridSettings = new ImageSpacing(droneModel);
    }

    /**
     * Copies the plan, not the flight record: the id is new, and flown state, statistics,
     * listeners, connections and components come from this() as defaults. Each segment is rebuilt
     * and bound to the new flight. Landing, takeoff, mission and drone model are shared
     * references. The geofence and grid settings are built anew from the source's.
     */
    private Flight(Flight source) {
        this();

        this.name = source.name;
        this.mission = source.mission;
        this.comTimeout = source.comTimeout;
        this.windDirection = source.windDirection;
        for (ConnectionSegment waypoint : source.waypoints) {
            ConnectionSegment segment = new ConnectionSegment(waypoint, this);
            this.waypoints.add(segment);
        }
        this.landing = source.landing;
        this.takeoff = source.takeoff;
        this.droneModel = source.droneModel;
        this.cameraConfig = new GeofenceZone(source.cameraConfig);
        this.type = source.type;
        this.doNotUseDem = source.doNotUseDem;
        this.demToUse = source.demToUse;
        this.gridSettings = new ImageSpacing(source.getGridSettings());
    }

    /**
     * Builds a flight from a database row by column name; getColumnIndexOrThrow throws
     * IllegalArgumentException when a column is missing. The caller supplies related objects
     * already loaded: mission, landing, takeoff, geofence and components.
     */
    public Flight(Cursor cursor,
                  NamedEntity mission,
                  LandingStrip landing,
                  Takeoff takeoff,
                  GeofenceZone geofenceZone,
                  List<PolygonZone> components) {

        this();

        this.id = cursor.getString(cursor.getColumnIndexOrThrow("id"));
        this.name = cursor.getString(cursor.getColumnIndexOrThrow("name"));
        this.mission = mission;
        this.comTimeout = cursor.getInt(cursor.getColumnIndexOrThrow("com_timeout"));
        // A stored state counts as flown when it is FLOWN_COMPLETED or FLOWN_UNCOMPLETED; any
        // other state leaves the flight unflown.
        FlightDao.FlownState state = FlightDao.FlownState.fromInt(cursor.getInt(cursor.getColumnIndexOrThrow("is_flown")));
        this.flown = state == FlightDao.FlownState.FLOWN_COMPLETED || state == FlightDao.FlownState.FLOWN_UNCOMPLETED;
        this.flownCompleted = state==FlightDao.FlownState.FLOWN_COMPLETED;
        this.realNumberImages = cursor.getLong(cursor.getColumnIndexOrThrow("real_number_images"));
        // At this point waypoints are empty and landing and takeoff are still null, so
        // setDroneModel only stores the model and configures grid settings, which the end of this
        // constructor replaces.
        this.setDroneModel(PartCatalog.findPart(cursor.getString(cursor.getColumnIndexOrThrow("id_modeldrone"))));
        this.windDirection = cursor.getFloat(cursor.getColumnIndexOrThrow("wind_direction"));
        this.landing = landing;
        this.takeoff = takeoff;
        // A missing geofence row falls back to the default one, so cameraConfig is never null.
        this.cameraConfig = geofenceZone != null ? geofenceZone : GeofenceZone.createDefault();
        // Stored as an integer; only 1 means true.
        this.doNotUseDem = cursor.getInt(cursor.getColumnIndexOrThrow("do_not_use_dem")) == 1;
        this.logsUploadStatus = UploadStatus.fromId(cursor.getString(cursor.getColumnIndexOrThrow("logs_upload_status")));
        this.statsUploadStatus = UploadStatus.fromId(cursor.getString(cursor.getColumnIndexOrThrow("stats_upload_status")));
        this.takeoffTimestamp = cursor.getLong(cursor.getColumnIndexOrThrow("takeoff_timestamp_utc"));
        this.landingTimestamp = cursor.getLong(cursor.getColumnIndexOrThrow("landing_timestamp_utc"));
        this.droneSerial = cursor.getString(cursor.getColumnIndexOrThrow("drone_serial"));
        this.payload = cursor.getString(cursor.getColumnIndexOrThrow("real_payload"));
        this.type = cursor.getString(cursor.getColumnIndexOrThrow("type"));
        this.realDurationSeconds = cursor.getInt(cursor.getColumnIndexOrThrow("real_duration_seconds"));
        this.realDistanceMeters = cursor.getInt(cursor.getColumnIndexOrThrow("real_distance_meters"));
        this.realTakeoffAltAmsl = cursor.getFloat(cursor.getColumnIndexOrThrow("real_takeoff_alt_amsl"));
        this.realLandingAltAmsl = cursor.getFloat(cursor.getColumnIndexOrThrow("real_landing_alt_amsl"));
        this.components.addAll(components);
        this.lastFlownWaypointIndex = cursor.getInt(cursor.getColumnIndexOrThrow("last_flown_waypoint_index"));
        this.parentFlightId = cursor.getString(cursor.getColumnIndexOrThrow("id_parent_flight"));
        this.demToUse = cursor.getString(cursor.getColumnIndexOrThrow("dem_to_use"));

        // Grid settings are rebuilt from their stored columns, using the drone model set above.
        this.gridSettings = new ImageSpacing(
                cursor.getFloat(cursor.getColumnIndexOrThrow("height_agl")),
                cursor.getInt(cursor.getColumnIndexOrThrow("forward_overlap")),
                cursor.getInt(cursor.getColumnIndexOrThrow("side_overlap")),
                cursor.getFloat(cursor.getColumnIndexOrThrow("margins")),
                droneModel);
    }

    /**
     * Timestamp in the device's default time zone with US digits, then "_" and the flight name.
     * Spaces become underscores, and any character outside the allowed class becomes '#'. In that
     * class ",-." is a range from ',' to '.', which covers the comma, hyphen and dot. For example,
     * the name "Field A/2" becomes "Field_A#2".
     */
    public String buildLogFileName(long time) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd_HH'h'mm", Locale.US);
        String name = sdf.format(new Date(time)) + "_" + this.getName();
        name = name.replaceAll(" ", "_");
        // ensure valid filename
        name = name.replaceAll("[^a-zA-Z0-9_#%&()+,-.=]", "#");
        return name; // name with dirty character trimmed
    }

    /**
     * setConnections also runs updateConnections, so after this call the cut index and the landing
     * connection's first point match the new segments.
     */
    public void addWaypoints(List<ConnectionSegment> waypoints) {
        this.waypoints.addAll(waypoints);
        // The stored connections are loaded once the segments they join are in place; addWaypoint
        // for a single segment does not do this.
        this.setConnections(FlightAreaStore.loadAreas(this));
    }

    public int getPassCount() {

        // Progress 0.25 gives 4 + 1 = 5. With progress 0, 1f/0 is Infinity and the count is
        // capped at Integer.MAX_VALUE.
        float passes = 1f / getProgress();
        return passes >= Integer.MAX_VALUE ? Integer.MAX_VALUE : (int) passes + 1;
    }

    public void setRealNumberImages(long realNumberImages) {
        this.realNumberImages = realNumberImages;
    }

    /**
     * Union of the landing footprint, each segment's altitude-rule footprint and each connection's
     * path info; the takeoff is not included. Returns null when the flight has none of these.
     */
    public BoundingBox getBounds() {
        BoundingBox out = null;
        if (getLanding() != null) {
            out = getLanding().getFootprint();
        }

        if (!waypoints.isEmpty()) {
            for (ConnectionSegment waypoint : waypoints) {
                if (out == null) {
                    out = waypoint.getAltitudeRule().getFootprint();
                } else {
                    out = out.unionWith(waypoint.getAltitudeRule().getFootprint());
                }
            }
        }

        for (ConnectionPath c : connections) {
            if (out == null) {
                out = c.createPathInfo();
            } else {
                out = out.unionWith(c.createPathInfo());
            }
        }
        return out;
    }

    /**
     * Matches by reference (==), not equals, and returns the first matching segment or null.
     */
    public ConnectionSegment findWaypoint(Zone zone) {
        for (ConnectionSegment waypoint : waypoints) {
            if (waypoint.getAltitudeRule() == zone) {
                return waypoint;
            }
        }
        return null;
    }

    public NamedEntity getMission() {
        return mission;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getComTimeout() {
        return comTimeout;
    }

    public void setLogsUploadStatus(UploadStatus logsUploadStatus) {
        this.logsUploadStatus = logsUploadStatus;
    }

    public UploadStatus getLogsUploadStatus() {
        return logsUploadStatus;
    }

    public void setStatsUploadStatus(UploadStatus statsUploadStatus) {
        this.statsUploadStatus = statsUploadStatus;
    }

    public UploadStatus getStatsUploadStatus() {
        return statsUploadStatus;
    }

    public void setDoNotUseDem(boolean doNotUseDem) {
        this.doNotUseDem = doNotUseDem;
    }

    public boolean isDoNotUseDem() {
        return doNotUseDem;
    }

    /**
     * Logs and stores the value, then notifies every timeout listener synchronously, even if the
     * value has not changed.
     */
    @Deprecated
    public void setComTimeout(int comTimeout) {
        LogManager.getInstance().log("Flight", LogManager.LogCategory.UAV, "Setting communication timeout to " + comTimeout);
        this.comTimeout = comTimeout;
        for (TimeoutListener listener : timeoutListeners) {
            listener.onTimeoutChanged(this.comTimeout);
        }
    }

    public void addTimeoutListener(TimeoutListener listener) {
        timeoutListeners.add(listener);
    }

    public void removeTimeoutListener(TimeoutListener listener) {
        timeoutListeners.remove(listener);
    }

    /**
     * Flown state takes precedence over planning state. READY only needs waypoints, landing and
     * takeoff to be present; it runs none of the readiness checks.
     */
    public FlightStatus getStatus() {
        FlightStatus status = FlightStatus.PENDING;
        if (flown) {
            if(flownCompleted) {
                status = FlightStatus.FLOWN_COMPLETED;
            } else {
                status = FlightStatus.FLOWN_UNCOMPLETED;
            }
        } else if (this.hasWaypoints() && this.hasLanding() && this.hasTakeoff()) {
            status = FlightStatus.READY;
        }
        return status;
    }

    public long getRealNumberImages() {
        return realNumberImages;
    }

    public PartCatalog getDroneModel() {
        return droneModel;
    }

    public float getWindDirection() {
        return windDirection;
    }

    /**
     * Duplicates are detected with contains, so by equals.
     */
    public void addWindListener(WindListener listener) {
        if (!windListeners.contains(listener)) {
            windListeners.add(listener);
        }
    }

    public void removeWindListener(WindListener listener) {
        windListeners.remove(listener);
    }

    /**
     * Sums getDurationMinutes(maxHeight) over every segment and every connection. isOverImageLimit
     * compares this sum against the aircraft profile's limit.
     */
    public int getEstimatedImageCount() {
        // Compute sum of images for all listed components
        float maxHeight = droneModel.getMaxHeight();
        int nbImages = 0;
        for (ConnectionSegment segment : waypoints) {
            nbImages += segment.getDurationMinutes(maxHeight);
        }

        for (ConnectionPath path : connections) {
            nbImages += path.getDurationMinutes(maxHeight);
        }

        return nbImages;
    }

    /**
     * Sums getAltitude over the segments only. getProgress divides the completed area by this
     * total.
     */
    public float getTotalDistance() {
        float dist = 0;
        for (ConnectionSegment segment : waypoints) {
            dist += segment.getAltitude();
        }
        return dist;
    }

    /**
     * Tick values in seconds, starting at 5 and growing in step: 5 s below a minute, 1 min below
     * ten minutes, 5 min below an hour, 10 min after that. For 150 s the ticks are 5, 10, …, 55,
     * 60, 120. A duration under 5 s gives an empty list.
     */
    public static List<Integer> getTimeSteps(FlightTelemetry telemetry) {
        List<Integer> out = new ArrayList<>();

        for (int d = 5; d <= telemetry.getDurationSeconds(); ) {
            out.add(d);

            if (d < 60) {
                d += 5;
            } else if (d < 10 * 60) {
                d += 60;
            } else if (d < 60 * 60) {
                d += 5 * 60;
            } else {
                d += 10 * 60;
            }
        }
        return out;
    }

    /**
     * One label per tick from getTimeSteps, in the same order, formatted by formatDuration.
     */
    public static String[] getTimeStepLabels(Context context, FlightTelemetry telemetry) {

        List<String> labels = new ArrayList<>();
        for (Integer duration : getTimeSteps(telemetry)) {
            labels.add(formatDuration(duration, context));
        }
        return labels.toArray(new String[labels.size()]);

    }

    /**
     * Formats the duration as a UTC time of day with localized unit abbreviations. The millisecond
     * product is an int, so inputs must stay at or below 2,147,483 seconds. For example, 45 gives
     * seconds only, 90 gives "1 min 30" with the minute abbreviation, 120 gives "2 min", and 3900
     * gives hours followed by "05".
     */
    public static String formatDuration(int durationSeconds, Context context) {
        int durationMilliseconds = durationSeconds * 1000;
        SimpleDateFormat sdf = new SimpleDateFormat("H'" + context.getString(R.string.hours_abbrev) + "' mm", Locale.getDefault());
        if (durationMilliseconds < 60 * 1000) {
            sdf = new SimpleDateFormat("s '" + context.getString(R.string.seconds_abbrev) +"'", Locale.getDefault());
        } else if (durationMilliseconds < 60 * 60 * 1000 && durationMilliseconds % (60 * 1000) != 0) {
            sdf = new SimpleDateFormat("m '" + context.getString(R.string.minutes_abbrev) + "' s", Locale.getDefault());
        } else if (durationMilliseconds < 60 * 60 * 1000) {
            sdf = new SimpleDateFormat("m '" + context.getString(R.string.minutes_abbrev) +"'", Locale.getDefault());
        }
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        return sdf.format(new Date(durationMilliseconds));
    }

    /**
     * A read-only view over the live list, so it reflects later changes; changes must go through
     * this class.
     */
    public List<ConnectionSegment> getWaypoints() {
        return Collections.unmodifiableList(waypoints);
    }

    /**
     * Adjacent swaps move one element and shift the ones in between, like a remove and insert. For
     * example, moving 0 to 2 turns [A,B,C] into [B,A,C] and then [B,C,A]. Equal positions do
     * nothing. Connections are not rebuilt here.
     */
    public void moveWaypoint(int fromPosition, int toPosition) {
        // Used when moving waypoints
        if (fromPosition < toPosition) {
            for (int i = fromPosition; i < toPosition; i++) {
                Collections.swap(waypoints, i, i + 1);
            }
        } else {
            for (int i = fromPosition; i > toPosition; i--) {
                Collections.swap(waypoints, i, i - 1);
            }
        }
    }

    public LandingStrip getLanding() {
        return landing;
    }

    /**
     * Messages are appended in a fixed order: timeout, takeoff, zone messages for each segment,
     * path points, an FzMessage(0) followed by each no-fly zone's messages, geofence area or an
     * empty point list, landing, then the polygon settings message last.
     */
    public List<InterMsg> buildMissionMessages(FlightParameters params, List<NoFlyZone> noFlyZones) {
        List<InterMsg> messages = new ArrayList<>();

        // Timeout message
        messages.add(TimeoutMessage.createTimeout(comTimeout));

        // Process takeoff
        if (hasTakeoff()) {
            PositionMsg takeoffMsg = takeoff.toMessage();
            messages.add(takeoffMsg);
        }

        // Process components
        if (hasWaypoints()) {
            for (int i = 0; i < waypoints.size(); i++) {
                // Each segment passes its index and the segment total, so the receiver can tell
                // which part of which zone each message carries.
                messages.addAll(buildWaypointMessages(i, waypoints.size(), waypoints.get(i), gridSettings));
            }
            // Process connections
            messages.addAll(buildPathMessages(params));
        }
        // Sent even when the no-fly list is empty.
        FzMessage addKeepOut = new FzMessage(0);
        messages.add(addKeepOut);
        for (int i = 0; i < noFlyZones.size(); i++) {
            List<FzMessage> zoneMessages = noFlyZones.get(i).buildMessages(i, noFlyZones.size());
            messages.addAll(zoneMessages);
        }

        // Geo-Fence Flight area
        if (getCameraConfig().isAreaEnabled()) {
            messages.addAll(getCameraConfig().toMessages());
        } else {
            // With the area disabled, a PathPointsMsg built with 0 still takes the geofence slot.
            PathPointsMsg emptyPathPoints = new PathPointsMsg(0);
            messages.add(emptyPathPoints);
        }


        // Process polygon settings
        FpMessage fpMessage = new FpMessage(0);
        // The height limit goes to int and then to short. The fraction is dropped (120.7 becomes
        // 120), and values above 32767 wrap.
        if (getCameraConfig().isHeightEnabled()) {
            ((FpMessage.WaypointSettings) fpMessage.payload).maxHeight = (short) (int) getCameraConfig()
                    .getHeight();
        }
        if (hasLanding()) {
            TurnMsg fpMessageLanding = landing.toMessage();
            messages.add(fpMessageLanding);
        }


        // Created before the landing message but appended after it, so the settings message is
        // always the last one.
        messages.add(fpMessage);

        return messages;
    }

    public void setTakeoffTimestamp(long takeoffTimestamp) {
        this.takeoffTimestamp = takeoffTimestamp;
    }

    public long getTakeoffTimestamp() {
        return takeoffTimestamp;
    }


    public void setLandingTimestamp(long landingTimestamp) {
        this.landingTimestamp = landingTimestamp;
    }

    public long getLandingTimestamp() {
        return landingTimestamp;
    }

    public String getType() {
        return type;
    }

    public String getDroneSerial() {
        return droneSerial;
    }

    public void setDroneSerial(String serial) {
        this.droneSerial = serial;
    }

    public String getPayload() {
        return payload;
    }

    public void setPayload(String payload) {
        this.payload = payload;
    }

    public int getRealDurationSeconds() {
        return realDurationSeconds;
    }

    public void setRealDurationSeconds(int realDurationSeconds) {
        this.realDurationSeconds = realDurationSeconds;
    }

    public int getRealDistanceMeters() {
        return realDistanceMeters;
    }

    public void setRealDistanceMeters(int realDistanceMeters) {
        this.realDistanceMeters = realDistanceMeters;
    }

    public float getRealTakeoffAltAmsl() {
        return realTakeoffAltAmsl;
    }

    public void setRealTakeoffAltAmsl(float realTakeoffAltAmsl) {
        this.realTakeoffAltAmsl = realTakeoffAltAmsl;
    }

    public float getRealLandingAltAmsl() {
        return realLandingAltAmsl;
    }

    public void setRealLandingAltAmsl(float realLandingAltAmsl) {
        this.realLandingAltAmsl = realLandingAltAmsl;
    }

    public void setParentFlightId(String parentFlightId) {
        this.parentFlightId = parentFlightId;
    }

    public String getParentFlightId() {
        return this.parentFlightId;
    }

    public String getDemToUse() {
        return demToUse;
    }

    void setDemToUse(String demToUse) {
        this.demToUse = demToUse;
    }

    private List<WaypointMsg> buildPathMessages(FlightParameters params) {
        List<WaypointMsg> msgs = new ArrayList<>();
        // Local name shadows the waypoints field; these are route points, not segments.
        CopyOnWriteArrayList<GeoPoint> waypoints = getPathPoints();

        List<GeoPoint> filteredPoints = new ArrayList<>();
        // Points in CONNECTION_EXT_VISIBLE_NOT_FLOWN mode are dropped, and filtering stops once
        // 1023 points have been kept.
        for (int i = 0; i < waypoints.size() && filteredPoints.size() < 1023; i++) {
            GeoPoint point = waypoints.get(i);
            if (point.getMode() != FlightPointType.CONNECTION_EXT_VISIBLE_NOT_FLOWN) {
                filteredPoints.add(point);
            }
        }

        // Adjusted against the reference height with the safety margin flag, so when the elevation
        // model is off the last point gets the landing height.
        GeoPoint[] adjusted = adjustToGround(filteredPoints, params.getReferenceHeight(), true);
        int length = adjusted.length;
        int offset = 0;
        // Chunks of four points, each carrying the full count and its first index. For example, 10
        // points give three messages starting at 0, 4 and 8 with 4, 4 and 2 points. Altitudes are
        // rounded to whole numbers, and longitude comes before latitude.
        while (offset < length) {
            WaypointMsg msg = new WaypointMsg(1);
            WaypointMsg.PointList list = (WaypointMsg.PointList) msg.payload;
            list.numberOfPoints = length;
            list.indexFirstPoint = offset;
            // 4 points max per msg
            int count = 0;
            while (count < 4 && offset < length) {
                list.points.add(new WaypointMsg.GeoPoint(
                        adjusted[offset].getLng(),
                        adjusted[offset].getLat(),
                        (int) Math.round(adjusted[offset].getAlt()),
                        WaypointMode.fromFlightPointType(adjusted[offset].getMode())));
                offset++;
                count++;
            }
            msgs.add(msg);
        }
        return msgs;
    }

    private List<ZonesMessage> buildWaypointMessages(int zoneIndex, int zoneTotal, ConnectionSegment segment, ImageSpacing pixel) {
        List<ZonesMessage> messages = new ArrayList<>();
        // The altitude rule must be a PolygonZone or the cast throws ClassCastException. A polygon
        // with no points yields no messages.
        List allPoints = ((PolygonZone) segment.getAltitudeRule()).getPoints();
        int length = allPoints.size();
        int offset = 0;
        // Chunks of six, each stamped with zone index, zone total, point count and first index.
        // For example, 14 points give messages starting at 0, 6 and 12.
        while (offset < length) {
            ZonesMessage message = new ZonesMessage(2);
            ZonesMessage.ZonesPayload payload = (ZonesMessage.ZonesPayload) message.payload;
            payload.zoneCount = zoneTotal;
            payload.zoneIndex = zoneIndex;
            payload.pointCount = length;
            payload.firstPointIndex = offset;
            payload.heightAgl = Math.round(pixel.getGsd());
            payload.forwardOverlap = pixel.getFrontOverlap();
            // 6 points max per msg
            int count = 0;
            while (count < 6 && offset < length) {
                ((List) payload.points).add(allPoints.get(offset));
                offset++;
                count++;
            }
            messages.add(message);
        }
        return messages;
    }


    // Settings
    public boolean isOverImageLimit() {
        // Compares the summed getEstimatedImageCount, not estimateImageCount, with the aircraft
        // limit.
        return getEstimatedImageCount() > droneModel.getAircraftProfile().getLimit();
    }

    public boolean hasLanding() {
        return landing != null;
    }

    public boolean hasTakeoff() {
        return takeoff != null;
    }

    public boolean hasWaypoints() {
        return !waypoints.isEmpty();
    }

    /**
     * Every condition is ANDed, so a missing landing or takeoff gives false. The &= operator does
     * not short-circuit, so each segment is still checked against getBearing after one fails.
     */
    public boolean isConfigured() {
        boolean allInOneDirection = true;
        allInOneDirection &= landing != null && landing.isNearHeading(getWindDirection());
        allInOneDirection &= takeoff != null && takeoff.isNear(getWindDirection());
        for (ConnectionSegment segment : waypoints) {
            allInOneDirection &= segment.isSameHeading(getBearing());
        }
        return allInOneDirection;
    }

    /**
     * For each segment, the footprint is sensor height and width scaled by the ground sample,
     * reduced by front and side overlap. For example, 60×80 with 80% and 70% overlap gives 12×24 =
     * 288. Altitude 28800 / 288 = 100, plus a count of 10 × 1.5 = 15, makes 115, and rounding up
     * gives 200. base includes the running total, so the totals accumulate across segments.
     */
    public int estimateImageCount() {
        int nbImages = 0;
        for (ConnectionSegment segment : waypoints) {
            // Double convert because of rounding
            float height = droneModel.getSensorModel().getHeight() * gridSettings.computeGroundSample();
            float width = droneModel.getSensorModel().getWidth() * gridSettings.computeGroundSample();
            float dens = height * (1 - gridSettings.getFrontOverlap() / 100f)
                    * (width * (1 - gridSettings.getSideOverlap() / 100f));

            int base = (int) (nbImages + segment.getAltitude() / dens);
            int lift = (int) Math.round(segment.getData().getCount() * 1.5);
            nbImages = base + lift;
        }
        return roundUpToHundred(nbImages);
    }

    public ImageSpacing getGridSettings() {
        return gridSettings;
    }

    /**
     * Scales the full estimate by getProgress and rounds up. For example, 1200 × 0.25 = 300, which
     * roundUpToHundred makes 400.
     */
    public int estimateRemainingImages() {
        int estimated = (int)(estimateImageCount() * getProgress());
        return roundUpToHundred(estimated);
    }

    /**
     * Returns the completed fraction of the route. It is 0 while the cut is at index 5 or below,
     * and 1 when the split passes every segment. Otherwise it sums the areas of passed polygons
     * and of the parts of the next polygon that SegmentSplitter matches up to the offset, then
     * divides by getTotalDistance. A zero total gives Infinity or NaN instead of an exception.
     */
    private float getProgress() {
        if (cutIndex == 0) {
            updateConnections();
        }
        if (cutIndex <= 5) {
            return 0;
        }

        Split split = splitAt(this, this.cutIndex);

        if (split.passedWaypoints.size() == waypoints.size()) {
            return 1;
        }

        float doneArea = 0;
        for (ConnectionSegment done : split.passedWaypoints) {
            // Each passed segment's altitude rule must be a PolygonZone, or the cast throws.
            doneArea += ((PolygonZone) done.getAltitudeRule()).getArea();
        }

        ConnectionSegment nextWaypoint = split.nextWaypoint;
        int passSplit = split.offset;
        if (nextWaypoint != null) {
            PolygonZone nextPolygon = (PolygonZone) nextWaypoint.getAltitudeRule();
            SegmentSplitter segmentSplitter = new SegmentSplitter();
            SegmentSplitter.SplitResult split1 = segmentSplitter.split(passSplit, nextPolygon, nextWaypoint.getSegments());
            for (PolygonZone p : split1.getMatched()) {
                doneArea += p.getArea();
            }
        }

        return doneArea / getTotalDistance();
    }

    /**
     * Walks cumulative point counts: the takeoff connection first, then each segment, then its
     * outgoing connection. For example, takeoff 10, segment 20, connection 5, segment 30 and index
     * 40: 10, then 30, then 35; the second segment reaches 65, which is above 40, so the offset is
     * 40 − 35 = 5.
     */
    public static Split splitAt(Flight f, int splitIndex) {
        List<ConnectionSegment> passedWaypoints = new ArrayList<>();
        List<ConnectionPath> passedConnections = new ArrayList<>();

        ConnectionPath takeoffConnection = f.getTakeoffConnection();
        int current = 0;
        if (takeoffConnection != null) {
            current += takeoffConnection.getSize();
            passedConnections.add(takeoffConnection);
        }

        for (ConnectionSegment segment : f.getWaypoints()) {
            int total = current + segment.getCount();
            // The split lands inside this segment. The landing connection is counted as passed
            // here, but not when the index runs past every segment.
            if (total > splitIndex) {
                int passSplit = splitIndex - current;
                ConnectionPath landingConnection = f.getLandingConnection();
                if (landingConnection != null) {
                    passedConnections.add(landingConnection);
                }
                return new Split(passSplit, segment, passedWaypoints, passedConnections);
            }

            ConnectionPath connection = f.findConnectionFrom(segment);
            if (connection != null) {
                total += connection.getSize();
                passedConnections.add(connection);
            }
            passedWaypoints.add(segment);
            current = total;
        }

        return new Split(-1, null, passedWaypoints, passedConnections);
    }

    /**
     * Always rounds to the next hundred strictly above: 250 becomes 300, and 300 becomes 400. Zero
     * and negative values are returned unchanged.
     */
    private int roundUpToHundred(int value) {
        if (value > 0) {
            int frac = value / 100 + 1;
            return frac * 100;
        }
        return value;
    }

    public GeofenceZone getCameraConfig() {
        return cameraConfig;
    }

    /**
     * Reference position is the takeoff centre, or else the first route point. getPathPoints runs
     * first regardless, so at least one waypoint is needed. It returns 0 when the height limit is
     * off or no position exists. For example, limit 120 and ground 300 give 420, and the safety
     * margin makes it 400.
     */
    public double getFlightAltitude(boolean dem, boolean safetyMargin) {
        CopyOnWriteArrayList<GeoPoint> points = getPathPoints();
        double flightAltitude;
        GeoPosition flightPosition = null;
        if (hasTakeoff()) {
            flightPosition = getTakeoff().getCenter();
        } else if (points.size() > 0) {
            flightPosition = points.get(0).toCoordinate();
        }
        if (getCameraConfig().isHeightEnabled() && flightPosition != null) {
            DigitalElevationModel dem1 = DemManager.getInstance().getDem();
            double elevationPoint = dem1.elevationAt(flightPosition.getLongitude(), flightPosition.getLatitude());
            // Terrain is added only when requested and when the model has a value here other than
            // -32768.0; otherwise the bare limit is used.
            if(elevationPoint != -32768.0 && dem){
                flightAltitude = (int) (getCameraConfig().getHeight() + elevationPoint);
            } else {
                flightAltitude = getCameraConfig().getHeight();
            }
            if (safetyMargin) {
                flightAltitude -= 20.0;
            }
            return flightAltitude;
        }
        return 0.0;
    }

    /**
     * The |= operator visits every segment rather than stopping at the first dirty one; the result
     * is the same.
     */
    public boolean hasDirtyWaypoint() {
        boolean hasStop = false;
        for (ConnectionSegment waypoint : waypoints) {
            hasStop |= waypoint.isDirty();
        }
        return hasStop;
    }

    void addComponent(PolygonZone component) {
        components.add(component);
    }

    public List<ConnectionPath> getConnections() {
        return Collections.unmodifiableList(connections);
    }

    /**
     * Pass a separate list: the list is cleared before the copy, so passing the view from
     * getConnections would leave it empty. Recomputing afterwards keeps the cut index and the
     * landing connection start consistent with the new set.
     */
    public synchronized void setConnections(List<ConnectionPath> connections) {
        this.connections.clear();
        this.connections.addAll(connections);
        updateConnections();
    }

    /**
     * Returns the first connection in list order whose start matches, decided by the start
     * component's matches method; takes Object so takeoff, segments and landing can all be looked
     * up.
     */
    public ConnectionPath findConnectionFrom(Object component) {
        for (ConnectionPath connection : connections) {
            if (connection.getStartComponent().matches(component)) {
                return connection;
            }
        }
        return null;
    }

    public ConnectionPath findConnectionTo(Object component) {
        for (ConnectionPath connection : connections) {
            if (connection.getEndComponent().matches(component)) {
                return connection;
            }
        }
        return null;
    }

    public ConnectionPath getTakeoffConnection() {
        if (takeoff == null) {
            return null;
        }
        return findConnectionFrom(takeoff);
    }

    public ConnectionPath getLandingConnection() {
        if (landing == null) {
            return null;
        }
        return findConnectionTo(landing);
    }

    /**
     * Both ends must match; used by the getOrCreate methods to reuse an existing path.
     */
    public ConnectionPath findConnection(Object start, Object end) {
        for (ConnectionPath connection : connections) {
            if (connection.getStartComponent().matches(start)) {
                if (connection.getEndComponent().matches(end)) {
                    return connection;
                }
            }
        }
        return null;
    }

    /**
     * Unlike setConnections and addConnection, this does not recompute the cut.
     */
    synchronized void removeConnection(ConnectionPath connection) {
        connections.remove(connection);
    }

    public void resetAltitude(Object component) {
        // Uses the same -32768.0 value that adjustToGround and getFlightAltitude test for.
        applyAltitude(component, -32768.0);
    }

    /**
     * Updates both the incoming and the outgoing connection of the component, whichever exist,
     * with the same altitude.
     */
    public void applyAltitude(Object component, double altitude) {
        ConnectionPath c1 = findConnectionTo(component);
        if (c1 != null) {
            c1.updateSegments(false, true, altitude);
        }

        ConnectionPath c2 = findConnectionFrom(component);
        if (c2 != null) {
            c2.updateSegments(false, true, altitude);
        }
    }

    /**
     * Lists connections in route order. For [A,B,C] with takeoff and landing the result is T→A,
     * A→B, B→C, C→L; a single segment gives T→A, A→L. Paths that already exist are reused after an
     * update, any others are dropped, and no segments means no connections.
     */
    public void rebuildConnections() {
        List<ConnectionPath> rebuilt = new ArrayList<>();

        for (int i = 0; i < waypoints.size(); i++) {
            ConnectionSegment waypoint = waypoints.get(i);
            if (i == 0) {
                if (hasTakeoff()) {
                    ConnectionPath takeoffConnection = getOrCreateTakeoffConnection(getTakeoff(), waypoint);
                    rebuilt.add(takeoffConnection);
                }
            }
            if (i == waypoints.size() - 1) {
                if (hasLanding()) {
                    ConnectionPath landingConnection = getOrCreateLandingConnection(waypoint, getLanding());
                    rebuilt.add(landingConnection);
                }
            }
            if (i + 1 < waypoints.size()) {
                ConnectionPath path = getOrCreateConnection(waypoint, waypoints.get(i + 1));
                rebuilt.add(path);
            }
        }

        setConnections(rebuilt);
    }

    /**
     * An existing path is refreshed with update(true, true) and returned as it is; otherwise a new
     * path is built from the two segment ids.
     */
    private ConnectionPath getOrCreateConnection(ConnectionSegment start, ConnectionSegment end) {
        ConnectionPath existing = findConnection(start, end);
        if (existing != null) {
            existing.update(true, true);
            return existing;
        }
        ConnectionRef startRef = new ConnectionRef(start.getSegmentId(), 1, true);
        ConnectionRef endRef = new ConnectionRef(end.getSegmentId(), 1, false);
        return new ConnectionPath(this, startRef, endRef, false);
    }

    ConnectionPath getOrCreateTakeoffConnection(Takeoff takeoff, ConnectionSegment end) {
        ConnectionPath existing = findConnection(takeoff, end);
        if (existing != null) {
            existing.update(true, true);
            return existing;
        }
        ConnectionRef startRef = new ConnectionRef(takeoff.getId(), 3, true);
        ConnectionRef endRef = new ConnectionRef(end.getSegmentId(), 1, false);
        return new ConnectionPath(this, startRef, endRef, false);
    }

    /**
     * A new landing path has its first point moved to the next point after the cut, then it is
     * updated, so it starts where the route is cut.
     */
    ConnectionPath getOrCreateLandingConnection(ConnectionSegment start, LandingStrip landing) {
        ConnectionPath existing = findConnection(start, landing);
        if (existing != null) {
            existing.update(true, true);
            return existing;
        }
        ConnectionRef startRef = new ConnectionRef(start.getSegmentId(), 1, true);
        ConnectionRef endRef = new ConnectionRef(landing.getId(), 2, false);
        ConnectionPath path = new ConnectionPath(this, startRef, endRef, true);

        GeoPoint point = getNextFlightPointAfter(path);
        if (point != null) {
            path.setPoint(0, point.toCoordinate());
            path.update(true, true);
        }

        return path;
    }

    /**
     * Recomputes the cut right away, like setConnections.
     */
    synchronized void addConnection(ConnectionPath connection) {
        connections.add(connection);
        updateConnections();
    }

    /**
     * Wind direction minus 90 with no wrapping: 270 gives 180, and 30 gives −60.
     */
    public float getBearing() {
        return windDirection - 90.0f;
    }

    /**
     * For each segment, appends its incoming connection (the first one is the takeoff path), then
     * its own points. Only in strict mode is the outgoing landing path added: the cut is
     * recomputed over the points gathered so far, which moves that path's start, and then its
     * computed segments are appended.
     */
    public CopyOnWriteArrayList<GeoPoint> collectPathPoints(boolean strict) {
        CopyOnWriteArrayList<GeoPoint> out = new CopyOnWriteArrayList<>();
        for (ConnectionSegment segment : waypoints) {
            ConnectionPath connectionTo = findConnectionTo(segment);
            if (connectionTo != null) {
                out.addAll(connectionTo.getWaypoints());
            }

            out.addAll(segment.getSegments());

            ConnectionPath connection = findConnectionFrom(segment);
            if (connection != null && strict && connection.getConnectionType() == ConnectionPath.ConnectionType.CONNECTION_TYPE_LANDING) {
                findCutIndex(out, connection);
                out.addAll(connection.computeSegments());
            }
        }
        return out;
    }

    /**
     * Needs at least one waypoint. Takes the non-strict route up to the cut, then appends the last
     * segment's outgoing connection. For example, 50 points cut at 30 keep the first 30 and then
     * add the landing waypoints.
     */
    public CopyOnWriteArrayList<GeoPoint> getPathPoints() {
        CopyOnWriteArrayList<GeoPoint> pathPoints = collectPathPoints(false);

        List<GeoPoint> out = new ArrayList<>();
        ConnectionSegment last = waypoints.get(waypoints.size() - 1);
        ConnectionPath lastConnection = findConnectionFrom(last);
        int cutIndex = findCutIndex(pathPoints, lastConnection);

        if (cutIndex == pathPoints.size()) {
            out.addAll(pathPoints);
        } else {
            for (int j = 0; j < cutIndex; j++) {
                out.add(pathPoints.get(j));
            }
        }

        if (lastConnection != null) {
            out.addAll(lastConnection.getWaypoints());
        }

        return new CopyOnWriteArrayList<>(out);
    }

    /**
     * Run only for its side effects: the cutIndex field and the landing connection's first point.
     */
    private void updateConnections() {
        if (waypoints.size() == 0) {
            return;
        }

        CopyOnWriteArrayList<GeoPoint> pathPoints = collectPathPoints(false);
        ConnectionSegment last = waypoints.get(waypoints.size() - 1);
        ConnectionPath lastConnection = findConnectionFrom(last);

        findCutIndex(pathPoints, lastConnection);
    }

    public GeoPoint getNextFlightPoint() {
        return getNextFlightPointAfter(null);
    }

    /**
     * Defaults to the landing connection. It returns null when there are no waypoints or when the
     * cut keeps the whole route. findCutIndex also moves the given connection's first point.
     */
    public GeoPoint getNextFlightPointAfter(ConnectionPath afterConnection) {
        // No waypoint, no next flight point
        if (waypoints.size() == 0) {
            return null;
        }

        List<GeoPoint> complete = collectPathPoints(false);
        if (afterConnection == null) {
            afterConnection = getLandingConnection();
        }

        int cutIndex = findCutIndex(complete, afterConnection);
        if (cutIndex == complete.size()) {
            return null;
        }
        return complete.get(cutIndex);
    }


    /**
     * The live list, not a view, so callers can change it.
     */
    public List<PolygonZone> getComponents() {
        return components;
    }

    public int getLastFlownWaypointIndex() {
        return this.lastFlownWaypointIndex;
    }

    void setLastFlownWaypointIndex(int index) {
        this.lastFlownWaypointIndex = index;
        if (null != changeListener) {
            changeListener.onChange();
        }
    }

    public boolean hasFlownWaypoint() {
        return (this.getLastFlownWaypointIndex() >= 0);
    }
    
    /**
     * Remaining image estimate × picture size, plus 20%, plus 512. For example, 400 images at 5
     * give 2000 × 1.2 + 512 = 2912.
     */
    public float getRequiredMemory() {
        float pictureSize = this.getDroneModel().getSensorModel().getPictureSize();

        return this.estimateRemainingImages() * pictureSize * 1.2f + 512f;
    }

    /**
     * Fires once at registration so the listener sees the current state; passing null removes the
     * listener without a call.
     */
    public void setChangeListener(ChangeListener listener) {
        this.changeListener = listener;
        if (null != changeListener) {
            changeListener.onChange();
        }
    }

    /**
     * Checks whether a flight starts with an elevator
     *
     * @return true if a flight starts with an elevator, false otherwise
     */
    public boolean startsWithElevator() {
        ConnectionPath takeoffConnection = this.getTakeoffConnection();
        boolean startsWithElevator = false;
        if (null != takeoffConnection) {
            List<GeoPoint> msgs = takeoffConnection.getWaypoints();
            // An empty takeoff path gives false.
            if (!msgs.isEmpty()) {
                startsWithElevator = msgs.get(0).getMode() == FlightPointType.CONNECTION_ELEVATOR;
            }
        }
        return startsWithElevator;
    }

    /**
     * Returns whether the whole flight is within the geo fence.
     *
     * @return true if the whole flight is within the geo fence, false otherwise
     */
    private boolean isWithinGeofence() {
        // Checks every piece of geometry, whatever the cut: landing corners, all segment points,
        // all connection waypoints and the takeoff footprint. The &= operator keeps checking after
        // the first failure.
        if (!getCameraConfig().isAreaEnabled()) {
            return true;
        }

        boolean inCameraArea = true;

        if (getLanding() != null) {
            List<GeoPosition> landingPoints = getLanding().getCorners();
            inCameraArea &= getCameraConfig().containsPoints(landingPoints);
        }

        for (ConnectionSegment component : waypoints) {
            List<GeoPoint> points = component.getSegments();
            inCameraArea &= getCameraConfig().containsVertices(points);
        }

        for (ConnectionPath path : this.connections) {
            List<GeoPoint> points = path.getWaypoints();
            inCameraArea &= getCameraConfig().containsVertices(points);
        }

        if (getTakeoff() != null) {
            BoundingBox bounds = getTakeoff().getFootprint();
            inCameraArea &= getCameraConfig().containsBounds(bounds);
        }

        return inCameraArea;
    }

    /**
     * Returns whether the flight path, the landing and the takeoff are within the geo fence.
     *
     * @return true if they are within the geo fence, false otherwise
     */
    private boolean isPathWithinGeofence() {
        // Unlike isWithinGeofence, only the cut route from getPathPoints is checked between
        // takeoff and landing; this needs at least one waypoint.
        if (!getCameraConfig().isAreaEnabled()) {
            return true;
        }
        boolean inCameraArea = true;

        if (getLanding() != null) {
            List<GeoPosition> landingPoints = getLanding().getCorners();
            inCameraArea &= getCameraConfig().containsPoints(landingPoints);
        }

        List<GeoPoint> points = getPathPoints();
        inCameraArea &= getCameraConfig().containsVertices(points);

        if (getTakeoff() != null) {
            BoundingBox bounds = getTakeoff().getFootprint();
            inCameraArea &= getCameraConfig().containsBounds(bounds);
        }

        return inCameraArea;
    }

    /**
     * Returns whether the given points stay below the configured height limit.
     *
     * @return true if the points are within height limits, false otherwise
     */
    private boolean isWithinHeightLimits(CopyOnWriteArrayList<GeoPoint> points) {
        // Passes when the height limit is off. A single point with no elevation turns terrain off
        // for the whole check, so all altitudes share one reference. The maximum starts at 0 and
        // is truncated to int, and getFlightAltitude removes a 20 margin. For example, limit 100
        // with no terrain gives 80, and a point at 80 fails.
        if (!getCameraConfig().isHeightEnabled()) {
            return true;
        }

        boolean inHeightLimits = true;
        DigitalElevationModel dem = DemManager.getInstance().getDem();

        // We will iterate through the waypoints to ensure they're within DEM boundaries...
        boolean useDem = !doNotUseDem;
        for (GeoPoint point : points) {
            if (point != null && dem.elevationAt(point.getLng(), point.getLat()) == -32768.0) {
                useDem = false;
                break;
            }
        }

        int maxAltitude = 0;
        for (GeoPoint point : points) {
            if (point != null) {
                maxAltitude = Math.max(maxAltitude, (int)(useDem ? point.getAlt()+dem.elevationAt(point.getLng(), point.getLat()) : point.getAlt()));
            }
        }

        double flightAltitude = getFlightAltitude(useDem, true);
        // The check is skipped if no point is above 0 or if there is no limit altitude.
        if (maxAltitude > 0 && flightAltitude > 0) {
            if (flightAltitude <= maxAltitude) {
                inHeightLimits = false;
            }
        }
        return inHeightLimits;
    }

    /**
     * Returns true if the dem has data for all the points used in the flight.
     *
     * @return whether there is dem data for all the points used in the flight.
     */
    private boolean hasDemData() {
        // Checks the strict route, landing path included, and skips
        // CONNECTION_EXT_VISIBLE_NOT_FLOWN points; an empty route passes.
        if (doNotUseDem) {
            return true;
        }

        boolean hasDemData = true;
        DigitalElevationModel dem = DemManager.getInstance().getDem();

        List<GeoPoint> points = collectPathPoints(true);

        for (GeoPoint point : points) {
            if (point.getMode() != FlightPointType.CONNECTION_EXT_VISIBLE_NOT_FLOWN) {
                hasDemData &= dem.elevationAt(point.getLng(), point.getLat()) != -32768.0;
            }
        }
        return hasDemData;
    }

    /**
     * Finds the index at which the path is cut so that the aircraft limit is respected,
     * and moves the first point of the given connection there.
     */
    private int findCutIndex(List<GeoPoint> points, ConnectionPath lastConnection) {

        List<GeoPoint> pointBatch = new ArrayList<>(2);
        GeoPoint cancelDestination = null;
        float cancelDistance = 0;

        // previousPoint stays as the connection's first point, so points are kept only when both
        // latitude and longitude differ from it. cancelDestination becomes the first such point,
        // counted regardless of mode.
        if (lastConnection != null) {
            List<GeoPoint> connectionPoints = new ArrayList<>();
            List<GeoPoint> wpts = lastConnection.getWaypoints();
            if (!wpts.isEmpty()) {
                GeoPoint previousPoint = wpts.get(0);
                for (GeoPoint point : wpts) {
                    if (point.getMode() != FlightPointType.CONNECTION_EXT_VISIBLE_NOT_FLOWN) {
                        if (previousPoint.getLat() != point.getLat() && previousPoint.getLng() != point.getLng()) {
                            connectionPoints.add(point);
                        }
                    }
                    if (cancelDestination == null && previousPoint.getLat() != point.getLat() && previousPoint.getLng() != point.getLng()) {
                        cancelDestination = point;
                    }
                }

                // The running distance starts from the ground-adjusted length of the connection
                // itself.
                GeoPoint[] appliedDistance = adjustToGround(connectionPoints, 0);
                cancelDistance = GeoPoint.computeLength(Arrays.asList(appliedDistance), getDroneModel().getAircraftProfile());
            }
        }

        // Index of the first FLIGHTPATH_START point, or 0 when there is none; the cut is never
        // placed before it.
        int start = findFlightpathStart(points);

        int cutIndex = 0;

        // A window of two consecutive points moves along the route, adding each hop's length to
        // cancelDistance. The estimate then adds the distance from cancelDestination to the
        // current point and divides by getMaxHeight and by 60.
        for (int i = 0; i < points.size(); i++) {
            pointBatch.add(points.get(i));

            if (pointBatch.size() <= 1) {
                continue;
            }

            if (pointBatch.size() > 2) {
                pointBatch.remove(0);
            }

            List<GeoPoint> pathPoints = new ArrayList<>(pointBatch);

            GeoPoint[] appliedDistance = adjustToGround(pathPoints, 0);
            cancelDistance += GeoPoint.computeLength(Arrays.asList(appliedDistance), getDroneModel().getAircraftProfile());

            int guessImageDistance = Math.round((segmentDistance(cancelDestination, pointBatch.get(1)) + cancelDistance) / getDroneModel().getMaxHeight() / 60f);
            // The cut happens when the estimate reaches the aircraft limit from the third point
            // on, or always once i exceeds 1018.
            if (guessImageDistance >= getDroneModel().getAircraftProfile().getLimit() && i >= 2 || i > 1018) {
                // Find flightpath point just before
                int previousIndex = i - 2;
                cutIndex = previousIndex;
                for (ConnectionSegment segment : getWaypoints()) {
                    if (segment.getAltitudeRule() instanceof CoverZone) {
                        CoverZone coverZone = (CoverZone) segment.getAltitudeRule();
                        List<GeoPoint> geoPoints = coverZone.getPoints();
                        if (GeoUtils.crossesPolygon(geoPoints, points.get(i - 1), points.get(previousIndex))) {
                            cutIndex = i - 1;
                        }
                    }
                }
                while (cutIndex > 0 && !points.get(cutIndex).getMode().isFlightpathType()) {
                    cutIndex--;
                }
                break;
            } else {
                // While nothing triggers, the cut stays one past the current point, so a full pass
                // ends at points.size(), which means the whole route is kept. With one point or
                // none, it stays 0.
                cutIndex = i + 1;
            }
        }

        if (cutIndex < start) {
            cutIndex = start;
        }

        // The connection's first point is set to the cut point, or to null when the whole route is
        // kept.
        if (lastConnection != null) {
            GeoPosition cutPoint = null;
            if (cutIndex != points.size()) {
                cutPoint = points.get(cutIndex).toCoordinate();
            }
            lastConnection.setPoint(0, cutPoint);
        }

        // Stored for getProgress and returned for getPathPoints and getNextFlightPointAfter.
        this.cutIndex = cutIndex;

        return cutIndex;
    }

    /**
     * Returns 0 without a destination, as when the connection had no point that qualified.
     */
    private float segmentDistance(GeoPoint point, GeoPoint nextPoint) {
        if (point == null) {
            return 0;
        }
        List<GeoPoint> batch = new ArrayList<>();
        batch.add(point);
        batch.add(nextPoint);
        GeoPoint[] appliedCurrent = adjustToGround(batch, 0);
        return GeoPoint.computeLength(Arrays.asList(appliedCurrent), getDroneModel().getAircraftProfile());
    }

    private int findFlightpathStart(List<GeoPoint> points) {
        int i = 0;
        int start = 0;
        for (GeoPoint point : points) {
            if (point.getMode() == FlightPointType.FLIGHTPATH_START) {
                start = i;
                break;
            }
            i++;
        }
        return start;
    }

    /**
     * Public form with no safety margin on the last point.
     */
    public GeoPoint[] adjustToGround(List<GeoPoint> points, double flightAltitude) {
        return adjustToGround(points, flightAltitude, false);
    }

    /**
     * Altitudes are changed on the array's GeoPoint objects. With terrain off, only the safety
     * margin applies: the last point gets ground altitude plus the landing offset, which needs a
     * landing and at least one point. Otherwise each point gets alt + ground − flightAltitude; for
     * example, 100 + 350 − 300 = 150.
     */
    private GeoPoint[] adjustToGround(List<GeoPoint> points, double flightAltitude, boolean safetyMargin) {
        GeoPoint[] adjusted = new GeoPoint[points.size()];
        int i = 0;
        for (GeoPoint point : points) {
            adjusted[i] = new GeoPoint(point);
            i++;
        }

        if (doNotUseDem) {
            if (safetyMargin) {
                double landingHeight = getDroneModel().getAircraftProfile().getGroundAltitude() + getLanding().getOffset();
                adjusted[adjusted.length - 1].setAlt(landingHeight);
            }
            return adjusted;
        }

        if (flightAltitude == -32768.0) {
            return adjusted;
        }

        DigitalElevationModel dem = DemManager.getInstance().getDem();
        double[] groundAltitude = new double[adjusted.length];
        for (int j = 0; j < adjusted.length; j++) {
            groundAltitude[j] = dem.elevationAt(adjusted[j].getLng(), adjusted[j].getLat());
            // All or nothing: a single point without elevation leaves every point unadjusted.
            if (groundAltitude[j] == -32768.0) {
                return adjusted;
            }
        }

        for (int j = 0; j < adjusted.length; j++) {
            adjusted[j].setAlt(adjusted[j].getAlt() + groundAltitude[j] - flightAltitude);
        }

        return adjusted;
    }

    /**
     * Applies to both connections of the landing, using applyAltitude.
     */
    public void applyAltitudeOffset(double flightAltitude) {
        applyAltitude(getLanding(), flightAltitude);
    }

    /**
     * Counts segment points plus each segment's incoming connection (takeoff and between-segment
     * paths), but not the landing path. For example, 10 + 20 + 5 + 30 = 65, so an index of 65 or
     * more counts as complete.
     */
    private boolean hasReachedLastWaypoint() {
        if(this.waypoints.isEmpty()) {
            return false;
        }

        int lastIndex = 0;
        for(ConnectionSegment waypoint : this.waypoints) {
            lastIndex += waypoint.getCount();
            ConnectionPath path = findConnectionTo(waypoint);
            if(null != path) {
                lastIndex += path.getSize();
            }
        }

        return this.lastFlownWaypointIndex >= lastIndex;
    }

    /**
     * The copy gets the base name with the first free " (n)" suffix, checked against the given
     * flights.
     */
    static Flight copyWithUniqueName(Flight flight, List<Flight> existingFlights) {
        Flight copy = new Flight(flight);
        copy.setName(makeUniqueName(copy.getBaseName(), existingFlights));
        return copy;
    }

    /**
     * Tries " (1)" first, then counts up, rescanning the whole list after each clash because it is
     * unordered. For example, if "Survey (1)" and "Survey (2)" exist, the result is "Survey (3)".
     */
    private static String makeUniqueName(String baseName, List<Flight> existingFlights) {
        int i = 2;
        boolean found = true;
        String testName = baseName + " (1)";
        while (found) {
            found = false;
            for (Flight flight : existingFlights) {
                if (flight.getName().equals(testName)) {
                    testName = baseName + " (" + i +")";
                    i++;
                    found = true;
                    break;
                }
            }
        }
        return testName;
    }

    /**
     * Keeps the text before the first " (" … ")" match; the match is greedy, so "A (x) B" also
     * gives "A". When split returns no elements, as it does when the whole name is one match, the
     * full name is kept.
     */
    private String getBaseName() {
        String[] parts = this.getName().split(" \\(.*\\)");
        String baseName = this.getName();
        if (parts.length >= 1) {
            baseName = parts[0];
        }
        return baseName;
    }

    /**
     * Cuts the base name by twice the overflow, so there is room for the suffix that
     * makeUniqueName always appends. For example, max 20 and a name of 24 characters give a cut at
     * 16, which is limited to the base name's length.
     */
    public void truncateName(int maxLength, List<Flight> otherFlights) {
        if (name.length() > maxLength) {
            int numberOfrenamedLetters = name.length() - maxLength;
            int actualCutIndex = Math.max(0, maxLength - numberOfrenamedLetters);
            if (actualCutIndex >= getBaseName().length()) {
                actualCutIndex = getBaseName().length();
            }
            this.name = makeUniqueName(getBaseName().substring(0, actualCutIndex), otherFlights);
        }
    }

    public void setLanding(LandingStrip landing) {
        this.landing = landing;

    }

    void setMission(NamedEntity mission) {
        this.mission = mission;
    }

    /**
     * Passes the new model on to every segment, the takeoff defaults and the landing settings,
     * then reconfigures the grid.
     */
    void setDroneModel(PartCatalog droneModel) {
        this.droneModel = droneModel;

        for (ConnectionSegment segment : waypoints) {
            segment.updateFrom(droneModel);
        }
        if (hasTakeoff()) {
            takeoff.applyDefaults(droneModel.getAircraftProfile());
        }

        if (hasLanding()) {
            landing.applySettings(this.droneModel.getAircraftProfile());
        }

        // If no waypoints, then update grid sample automatically
        gridSettings.configure(this.droneModel, !hasWaypoints());
    }

    /**
     * The landing heading follows the wind only when it is fixed-heading. Observers are notified
     * unless temp is set, and the landing connections are reset either way. An enabled takeoff
     * also turns and is reset. Listeners then receive temp as their direct flag.
     */
    void setWindDirection(float windDirection, boolean temp) {
        this.windDirection = windDirection;

        if (hasLanding()) {
            if (landing.isFixedHeading()) {
                landing.setHeading(windDirection);
            }
            if (!temp) {
                landing.notifyObservers();
            }
            // Update altitude instantly
            resetAltitude(landing);
        }
        if (hasTakeoff() && takeoff.isEnabled()) {
            takeoff.setHeading(windDirection);
            resetAltitude(takeoff);
        }

        for (WindListener windListener : windListeners) {
            windListener.onWindDirectionChanged(this.windDirection, temp);
        }
    }

    /**
     * Does not load or rebuild connections, unlike addWaypoints.
     */
    void addWaypoint(ConnectionSegment s) {
        waypoints.add(s);
    }

    boolean containsWaypoint(ConnectionSegment segment) {
        return waypoints.contains(segment);
    }

    public int indexOfWaypoint(ConnectionSegment segment) {
        return waypoints.indexOf(segment);
    }

    /**
     * Removes the first equal segment; its connections remain until they are rebuilt or removed.
     */
    void removeWaypoint(ConnectionSegment segment) {
        waypoints.remove(segment);
    }

    /**
     * Leaves any landing connection in the list; getLandingConnection returns null from now on.
     */
    void clearLanding() {
        this.landing = null;
    }

    public Takeoff getTakeoff() {
        return takeoff;
    }

    public void setTakeoff(Takeoff takeoff) {
        this.takeoff = takeoff;
    }

    void clearTakeoff() {
        this.takeoff = null;
    }

}
