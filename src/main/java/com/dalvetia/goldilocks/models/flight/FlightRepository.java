/*
 * Keeps one project's flights in step between the in-memory Project and the database: most changes
 * update the session object and also write the matching table, either through the DAOs held here
 * or through FlightUpdater, which shares the same flight, zone and position stores. One repository
 * is cached per project id, so callers reach it through getInstance and drop it with reset. A
 * flight's path runs from createFlight, or saveFlight for a renamed duplicate, through saveFlight
 * with a SessionManager to record telemetry after flying, then resetFlight to freeze it as flown.
 * deleteFlight removes it, together with the locked zones and strip of a flown flight, its takeoff
 * and its log file.
 */
package com.dalvetia.goldilocks.models.flight;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import com.delair.delairflightdeck.R;
import com.dalvetia.goldilocks.GoldilocksApplication;
import com.dalvetia.goldilocks.download.DownloadExecutor;
import com.dalvetia.goldilocks.helpers.DroneModelStore;
import com.dalvetia.goldilocks.helpers.ElevationHelper;
import com.dalvetia.goldilocks.helpers.GeoUtils;
import com.dalvetia.goldilocks.helpers.NameValidator;
import com.dalvetia.goldilocks.helpers.UnitSettings;
import com.dalvetia.goldilocks.logging.LogCleaner;
import com.dalvetia.goldilocks.logupload.UploadStatus;
import com.dalvetia.goldilocks.models.database.dao.FlightAreaStore;
import com.dalvetia.goldilocks.models.database.dao.FlightComponentStore;
import com.dalvetia.goldilocks.models.database.dao.FlightDao;
import com.dalvetia.goldilocks.models.database.dao.PilotDao;
import com.dalvetia.goldilocks.models.database.dao.FlightRecordStore;
import com.dalvetia.goldilocks.models.database.dao.FlownElementDao;
import com.dalvetia.goldilocks.models.database.dao.MissionDao;
import com.dalvetia.goldilocks.models.database.dao.MissionElementDao;
import com.dalvetia.goldilocks.models.database.dao.PositionStore;
import com.dalvetia.goldilocks.models.database.dao.ZoneDao;
import com.dalvetia.goldilocks.models.connection.ConnectionPath;
import com.dalvetia.goldilocks.models.connection.ConnectionRef;
import com.dalvetia.goldilocks.models.connection.ConnectionSegment;
import com.dalvetia.goldilocks.models.zone.CoverZone;
import com.dalvetia.goldilocks.models.zone.FlightPlan;
import com.dalvetia.goldilocks.models.zone.LandingStrip;
import com.dalvetia.goldilocks.models.zone.PolygonZone;
import com.dalvetia.goldilocks.models.zone.Takeoff;
import com.dalvetia.goldilocks.models.zone.Zone;
import com.dalvetia.goldilocks.models.gis.GeoTiffRaster;
import com.dalvetia.goldilocks.models.maintenance.StationRepository;
import com.dalvetia.goldilocks.models.saf.SafRepository;
import com.dalvetia.goldilocks.models.planning.resume.SegmentBuilder;
import com.dalvetia.goldilocks.models.planning.resume.SegmentSplitter;
import com.dalvetia.goldilocks.models.session.PartCatalog;
import com.dalvetia.goldilocks.models.session.SessionManager;

import java.util.ArrayList;
import java.util.List;

public final class FlightRepository {

    /**
     * Single cached repository; getInstance replaces it when another project is requested, and
     * reset clears it so the next call loads the mission again.
     */
    private static FlightRepository instance;
    private final LogCleaner journal;
    /**
     * The project whose flights, zones, takeoffs and landing strips are mirrored here; the attach
     * and register methods check its lists before inserting rows.
     */
    private final Project session;
    private final FlightDao flightTable;
    private final ZoneDao waypointTable;
    private final PositionStore lineTable;
    private final PilotDao namedEntityTable;
    private final MissionElementDao trackTable;
    /**
     * Built on the same flightTable, waypointTable and lineTable as this class, so writes from
     * either side go through the same DAO objects.
     */
    private final FlightUpdater flightStore;
    /**
     * Remembers the last drone model: attachSetupPart saves it and createFlight reads it back for
     * each new flight.
     */
    private final DroneModelStore preferencesHelper;

    public FlightRepository(Context context, Project session) {
        Context appContext = context.getApplicationContext();
        // The application context must be a GoldilocksApplication or this cast throws
        // ClassCastException; its database helper is what deleteFlight uses to remove log files.
        journal = ((GoldilocksApplication) appContext).getDatabaseHelper();
        this.session = session;
        flightTable = new FlightDao(appContext);
        waypointTable = new ZoneDao(appContext);
        lineTable = new PositionStore(appContext);
        namedEntityTable = new PilotDao(appContext);
        trackTable = new MissionElementDao(appContext);
        flightStore = new FlightUpdater(flightTable, new FlightComponentStore(appContext), waypointTable, lineTable, new FlownElementDao(appContext));
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        preferencesHelper = new DroneModelStore(sharedPreferences, SafRepository.create());
    }

    public static FlightRepository getInstance(Context context, String projectId) {
        // A new repository is built when none exists, when the cached one has no session, or when
        // its session id differs from projectId; otherwise the same instance is reused. A null
        // projectId throws once a cached instance with a session exists.
        if (instance == null || instance.session == null || !projectId.equals(instance.session.getId())) {
            MissionDao dao = new MissionDao(context.getApplicationContext());
            instance = new FlightRepository(context.getApplicationContext(), dao.findMission(projectId));
        }
        return instance;
    }

    public static void reset() {
        instance = null;
    }

    public Project getSession() {
        return session;
    }

    /**
     * Chooses one of three writes for the session's flight plan: a plan with no points has its row
     * deleted, a plan still holding Zone.defaultId is inserted and takes the returned id, and any
     * other plan is updated in place. For example, a fresh plan with four points and the default
     * id is inserted here, so the next call updates it instead.
     */
    public void updateFlightStatus() {
        FlightPlan plan = session.getSettings();
        if (plan.pointCount() == 0) {
            trackTable.deleteElement(plan);
            return;
        }
        if (plan.getId() == Zone.defaultId) {
            plan.setId(trackTable.insertElements(session.getId(), plan));
            return;
        }
        trackTable.updateElement(plan);
    }

    /**
     * Gives the session its offline area and stores it (a copied mission takes its source's).
     */
    public void addFlightPlan(FlightPlan plan) {
        session.setSettings(plan);
        updateFlightStatus();
    }

    /**
     * The flight is stored before it is added to the session's pages, and starts with the drone
     * model last saved by attachSetupPart.
     */
    public Flight createFlight() {
        Flight flight = new Flight();
        flight.setName("New flight");
        flight.setDroneModel(preferencesHelper.getLastDroneModel());
        flightTable.insertFlight(session, flight);
        session.addPage(flight);
        return flight;
    }

    public Flight saveFlight(Flight input) {
        return saveFlight(input, true);
    }

    /**
     * Duplicates a flight under a name unique among the session's pages. The takeoff is copied
     * unlocked, a landing strip is copied only when locked and then gets a fresh strip name, and
     * each locked altitude rule is swapped for its unlocked counterpart through resolveZone. The
     * copy is stored and listed before copyFlight rebuilds its segments from the input, and its
     * flight path is scheduled only when shouldSchedule is true.
     */
    public Flight saveFlight(Flight input, boolean shouldSchedule) {
        Flight copy = Flight.copyWithUniqueName(input, session.getPages());
        if (input.hasTakeoff()) {
            copy.setTakeoff((Takeoff) input.getTakeoff().copy().setLocked(false));
            attachTakeoff(copy, copy.getTakeoff());
        }
        // An unlocked landing is left as the copy already holds it; only a locked strip is
        // replaced by a new unlocked strip of its own.
        if (input.hasLanding() && input.getLanding().isLocked()) {
            String landingName = getLandingStripNames();
            copy.setLanding((LandingStrip) input.getLanding().copy().setName(landingName).setLocked(false));
            attachLandingStrip(copy, copy.getLanding());
        }
        for (ConnectionSegment segment : copy.getWaypoints()) {
            Zone rule = segment.getAltitudeRule();
            if (rule.isLocked()) {
                segment.setAltitudeConfig((PolygonZone) resolveZone(rule));
                attachSegment(copy, segment);
            }
        }
        flightTable.insertFlight(session, copy);
        session.addPage(copy);
        copyFlight(input, copy);
        if (shouldSchedule) {
            DownloadExecutor.buildFlightPath(session, copy, false);
        }
        return copy;
    }

    // Returns the unlocked zone linked to a locked one, creating and linking it when missing
    private Zone resolveZone(Zone zone) {
        // A group id of -1 means the locked zone has no linked zone yet; a link whose zone is no
        // longer in the session is treated the same way.
        Zone resolved = zone.getGroupId() != -1 ? session.findItemById(zone.getGroupId()) : null;
        if (resolved == null) {
            // The unlocked copy keeps the name and gets a fresh row id from resolvePolygon. Its id
            // is written back into the locked zone's group id, so later calls reuse it instead of
            // creating another. Both zones must be PolygonZones or the casts throw.
            resolved = zone.copy().setName(zone.getName()).setLocked(false);
            resolvePolygon((PolygonZone) resolved);
            session.addItem(resolved);
            zone.setGroupId(resolved.getId());
            trackTable.updateElement((PolygonZone) zone);
        }
        return resolved;
    }

    /**
     * The log file is deleted asynchronously, keyed by drone serial, takeoff time and name. Locked
     * altitude zones and a locked landing strip are removed only for flown flights, while the
     * takeoff, session page, page links, flight row and stored areas are removed for every flight.
     */
    public void deleteFlight(Flight flight) {
        journal.deleteLogFileAsync(flight.getDroneSerial(), flight.getTakeoffTimestamp(), flight.getName());
        if (flight.isFlown()) {
            // Iterates a copy, so the loop is unaffected if removing a zone changes the flight's
            // own waypoint list.
            List<ConnectionSegment> segments = new ArrayList<>(flight.getWaypoints());
            for (ConnectionSegment segment : segments) {
                if (segment.getAltitudeRule() != null && segment.getAltitudeRule().isLocked()) {
                    session.removeItem(GoldilocksApplication.getAppContext(), segment.getAltitudeRule());
                }
            }
            if (flight.getLanding() != null && flight.getLanding().isLocked()) {
                removeLandingStrip(flight.getLanding());
            }
        }
        removeTakeoff(flight);
        session.removePage(flight);
        session.unlinkPage(flight);
        flightTable.deleteFlight(flight);
        FlightAreaStore.deleteAreas(flight);
    }

    public Flight buildSegments(Flight flight) {
        return new SegmentBuilder(this, session, flight).build();
    }

    public void copyFlight(Flight source, Flight target) {
        flightStore.rebuildSegments(source, target);
    }

    /**
     * Fills in a finished flight's actual values from the live session, then writes the flight
     * row.
     */
    public void saveFlight(Flight input, SessionManager session2) {
        // The drone's system name is its serial: log files and the post-flight screen use it.
        input.setDroneSerial(session2.getProductId());
        input.setTakeoffTimestamp(session2.getSensorState().getFlightDate().getTime());
        // GPS time of the airborne-to-ground edge (AutoPilot), shown by the post-flight checklist
        input.setLandingTimestamp(session2.getCommandHandler().getRestartTime());
        // The last flown waypoint index is already on the flight: the session stores it during
        // the flight (setPictureCount).
        input.setPayload(session2.getInputState().getPayload());
        // Elapsed milliseconds are truncated to whole seconds, so 90,500 ms is stored as 90; the
        // distance is truncated to whole meters the same way.
        input.setRealDurationSeconds((int) (session2.getLinkHandler().getElapsedMillis() / 1000L));
        input.setRealDistanceMeters((int) session2.getSensorState().getDistance());
        // -9999 means the altitude is not available
        if (session2.getSensorState().getAltitudeAmsl() != -9999.0f) {
            // Both real altitudes are stored as ElevationHelper.subtract of the reading and the
            // home altitude; a skipped reading leaves the flight's earlier value in place.
            input.setRealTakeoffAltAmsl(ElevationHelper.subtract(session2.getSensorState().getAltitudeAmsl(), session2.getSensorState().getHomeAltitude()));
        }
        if (session2.getCommandHandler().getLandingAltitude() != -9999.0f) {
            input.setRealLandingAltAmsl(ElevationHelper.subtract(session2.getCommandHandler().getLandingAltitude(), session2.getSensorState().getHomeAltitude()));
        }
        flightTable.updateFlight(input);
    }

    public void setUavStatistics(Flight input, UavGeneralStats stats) {
        flightTable.setUavStatistics(input.getId(), stats);
    }

    public void setUavWingSerials(Flight input, int droneId, int rotorId) {
        flightTable.setUavWingSerials(input.getId(), droneId, rotorId);
    }

    public void setUavWingFlightStats(Flight input, int eventCount, float maxDistanceM, int maxPositionCount, float maxAltitudeMM) {
        flightTable.setUavWingFlightStats(input.getId(), eventCount, maxDistanceM, maxPositionCount, maxAltitudeMM);
    }

    public void updateFlight(Flight flight) {
        updateFlightCaches(flight);
        flightTable.updateFlight(flight);
    }

    /**
     * Freezes a flight as flown. The takeoff is locked in place, while the landing is replaced by
     * a locked copy stored as a new strip. Each segment's altitude zone is replaced by a locked
     * copy whose group id points at the original, the copy gets its own row, and the segment's
     * record is deleted. The connection list is snapshotted first and re-pointed at the end, then
     * upload defaults are applied and the flight is saved.
     */
    public void resetFlight(Flight flight) {
        Context context = GoldilocksApplication.getAppContext();
        flight.setFlown(true);
        List<ConnectionPath> paths = new ArrayList<>(flight.getConnections());
        if (flight.hasTakeoff()) {
            flight.getTakeoff().setLocked(true);
            updateTakeoff(flight.getTakeoff());
        }
        if (flight.hasLanding()) {
            flight.setLanding((LandingStrip) flight.getLanding().copy().setLocked(true));
            attachLandingStrip(flight, flight.getLanding());
        }
        // Each segment gets a locked copy of its zone, linked back to the original
        for (ConnectionSegment segment : flight.getWaypoints()) {
            Zone rule = segment.getAltitudeRule();
            PolygonZone updated = (PolygonZone) rule.copy().setLocked(true).setGroupId(rule.getId());
            resolvePolygon(updated);
            segment.setAltitudeConfig(updated);
            deleteSegmentRecord(flight, segment);
        }
        if (!flight.getWaypoints().isEmpty()) {
            // For a flight stopped part way, the split at the last flown waypoint index gives the
            // partly flown segment and an offset into it. The rest of that segment's zone is
            // attached as new polygons, and a copy of each fully passed segment's zone is enabled
            // and unlinked. When no segment is partly flown, nothing is attached or unlinked.
            if (flight.isFlownUncompleted()) {
                SegmentSplitter resumePointCalculator = new SegmentSplitter();
                Flight.Split split = Flight.splitAt(flight, flight.getLastFlownWaypointIndex());
                ConnectionSegment partialSegment = split.nextWaypoint;
                if (partialSegment != null) {
                    for (PolygonZone zone : resumePointCalculator.split(split.offset, (PolygonZone) partialSegment.getAltitudeRule(), partialSegment.getData().getWaypoints()).getRest()) {
                        attachPolygon(flight, zone);
                    }
                    for (ConnectionSegment segment : split.passedWaypoints) {
                        CoverZone passedZone = (CoverZone) segment.getAltitudeRule().copy();
                        passedZone.setEnabled(true);
                        unlinkSegments(flight, passedZone);
                    }
                }
            } else {
                // A completed flight enables and unlinks every segment's zone, which at this point
                // is the locked copy made above.
                for (ConnectionSegment segment : flight.getWaypoints()) {
                    CoverZone zone = (CoverZone) segment.getAltitudeRule();
                    zone.setEnabled(true);
                    unlinkSegments(flight, zone);
                }
            }
        }
        for (ConnectionPath path : paths) {
            // Starts of kind 3 are re-pointed to the takeoff's id, and ends of kind 2 to the
            // landing strip's id, because the landing was replaced above; every path id is then
            // set to -1.
            if (path.getStartComponent().getKind() == 3) {
                path.setStartComponent(new ConnectionRef(flight.getTakeoff().getId(), 3, true));
            }
            if (path.getEndComponent().getKind() == 2) {
                path.setEndComponent(new ConnectionRef(flight.getLanding().getId(), 2, false));
            }
            path.setPathId(-1);
        }
        flight.setConnections(paths);
        applyUploadDefaults(context, flight);
        updateFlight(flight);
    }

    /**
     * Only statuses still UNKNOWN are filled from the user's auto-upload settings, and a status
     * already chosen is kept. When FlightRecordStore reports more than zero reset rows for this
     * flight, a fetch of undownloaded logs is started.
     */
    public void applyUploadDefaults(Context context, Flight flight) {
        if (flight.getStatsUploadStatus() == UploadStatus.UNKNOWN) {
            if (UnitSettings.isFlightStatsAutoUpload(context)) {
                setStatsUploadStatus(flight, UploadStatus.TO_BE_UPLOADED);
            } else {
                setStatsUploadStatus(flight, UploadStatus.DO_NOT_UPLOAD);
            }
        }
        if (flight.getLogsUploadStatus() == UploadStatus.UNKNOWN) {
            if (UnitSettings.isLogAutoUpload(context)) {
                setLogsUploadStatus(flight, UploadStatus.TO_BE_UPLOADED);
            } else {
                setLogsUploadStatus(flight, UploadStatus.DO_NOT_UPLOAD);
            }
        }
        if (FlightRecordStore.resetUnknownStatus(flight.getId()) > 0) {
            StationRepository logsRepository = new StationRepository(context);
            logsRepository.retrieveUndownloadedLogs("");
        }
    }

    /**
     * Every call inserts a new row and replaces the polygon's id with the returned one, even when
     * the polygon already had an id.
     */
    public void resolvePolygon(PolygonZone polygon) {
        polygon.setId(trackTable.insertElements(session.getId(), polygon));
    }

    public List<Flight> getAllFlights() {
        return session.getPages();
    }

    public List<NamedEntity> getNamedEntities() {
        return namedEntityTable.listPilots();
    }

    /**
     * The session and the database are both skipped when the session already holds an equal strip,
     * so registering the same strip twice stores it only once.
     */
    public void registerLandingStrip(LandingStrip landing) {
        if (!session.getMeasurements().contains(landing)) {
            session.addMeasurement(landing);
            waypointTable.insertZone(session, landing);
        }
    }

    public void removeLandingStrip(LandingStrip landing) {
        session.removeMeasurement(landing);
        waypointTable.deleteZone(landing);
    }

    /**
     * Both this method and updateTakeoff invalidate the session summary after writing the row.
     */
    public void updateLandingStrip(LandingStrip landing) {
        waypointTable.updateZone(landing);
        session.invalidateSummary();
    }

    public void updateTakeoff(Takeoff takeoff) {
        lineTable.updatePosition(takeoff);
        session.invalidateSummary();
    }

    public void updateMeasurement(Flight flight, float value, boolean idle) {
        flightStore.updateMeasurement(flight, value, idle);
    }

    public void renameFlight(Flight flight, String newName) {
        // The name is trimmed before validation, and an invalid result is dropped without error: "
        // Survey A " is saved as "Survey A".
        String name = newName.trim();
        if (NameValidator.isValidName(name)) {
            flightStore.renameFlight(flight, name);
        }
    }

    public void attachNamedEntity(Flight flight, NamedEntity entity) {
        // A null entity clears the flight's aircraft link. A non-null one is saved first and takes
        // the id savePilot returns before it is linked.
        if (entity != null) {
            entity.setId(namedEntityTable.savePilot(entity));
        }
        flightStore.setAircraft(flight, entity);
    }

    public void setFlagged(Flight flight, boolean flagged) {
        flightStore.setFlagged(flight, flagged);
    }

    /**
     * A null raster clears the DEM name both on the flight and in its row.
     */
    public void setDemToUse(Flight flight, GeoTiffRaster dem) {
        String demName = dem != null ? dem.getName() : null;
        flight.setDemToUse(demName);
        flightTable.setDemToUse(flight.getId(), demName);
    }

    /**
     * Clears in-memory links for the session's flights tied to this raster, then clears every
     * stored flight row whose DEM name matches, including rows of flights not in that first list.
     */
    public void removeGisLinks(GeoTiffRaster dem) {
        for (Flight flight : session.pagesForLayer(dem)) {
            flight.setDemToUse(null);
        }
        for (String flightId : getFlightIdsForName(dem.getName())) {
            flightTable.setDemToUse(flightId, (String) null);
        }
    }

    public List<String> getFlightIdsForName(String demName) {
        return flightTable.findIdsByDem(demName);
    }

    public void setLogsUploadStatus(Flight flight, UploadStatus status) {
        flightStore.setStartPoint(flight, status);
    }

    public void setStatsUploadStatus(Flight flight, UploadStatus status) {
        flightStore.setEndPoint(flight, status);
    }

    /**
     * The chosen part also becomes the last drone model, which createFlight gives to the next new
     * flight.
     */
    public void attachSetupPart(Flight flight, PartCatalog part) {
        flightStore.attachPartCatalog(flight, part);
        preferencesHelper.saveLastDroneModel(part);
    }

    public void attachSegment(Flight flight, ConnectionSegment line) {
        flightStore.attachSegment(flight, line);
    }

    public void removeSegment(Flight flight, ConnectionSegment line) {
        flightStore.removeSegment(flight, line);
    }

    public void deleteSegmentRecord(Flight flight, ConnectionSegment line) {
        flightStore.deleteSegmentRecord(flight, line);
    }

    /**
     * The takeoff is added to the session labels and the position table only if it is not already
     * there, but it is linked to the flight in either case.
     */
    public void attachTakeoff(Flight flight, Takeoff takeoff) {
        if (!session.getLabels().contains(takeoff)) {
            session.addLabel(takeoff);
            lineTable.insertPosition(session, takeoff);
        }
        flightStore.attachPhase(flight, takeoff);
    }

    public void attachLandingStrip(Flight flight, LandingStrip landing) {
        registerLandingStrip(landing);
        flightStore.linkStartPoint(flight, landing);
    }

    /**
     * Does nothing for a flight without a takeoff.
     */
    public void removeTakeoff(Flight flight) {
        if (flight.hasTakeoff()) {
            session.removeLabel(flight.getTakeoff());
            lineTable.deletePosition(flight.getTakeoff());
            flightStore.closeSecondPart(flight);
        }
    }

    /**
     * Builds a strip name from the localized default and the names of all strips the session
     * already holds, through GeoUtils.generateUniqueName.
     */
    public String getLandingStripNames() {
        Context appContext = GoldilocksApplication.getAppContext();
        String defaultName = appContext.getString(R.string.landing_strip);
        List<String> existingNames = new ArrayList<>();
        for (LandingStrip measurement : session.getMeasurements()) {
            existingNames.add(measurement.getName());
        }
        return GeoUtils.generateUniqueName(defaultName, existingNames);
    }

    public void unlinkSegments(Flight flight, Object altitudeRule) {
        flightStore.unlinkSegments(flight, altitudeRule);
    }

    public void deleteSegments(Flight flight, Object altitudeRule) {
        flightStore.deleteSegments(flight, altitudeRule);
    }

    public void updateFlightCaches(Flight flight) {
        flightStore.deleteFlight(flight);
    }

    public void updateFlightsForStrip(LandingStrip updatedStrip) {
        for (Flight flight : getAllFlights()) {
            // Matches by reference, so only flights holding this same strip object are reset.
            if (flight.getLanding() == updatedStrip) {
                flight.resetAltitude(updatedStrip);
            }
        }
    }

    public void deleteFlightsForStrip(LandingStrip deletedStrip) {
        for (Flight flight : getAllFlights()) {
            // Also matches by reference rather than by equals.
            if (flight.getLanding() == deletedStrip) {
                flightStore.closeFirstPart(flight);
            }
        }
    }

    public void setPictureCount(Flight flight, int pictureCount) {
        flightStore.setPictureCount(flight, pictureCount);
    }

    public void setNote(Flight flight, String note) {
        flightStore.setNote(flight, note);
    }

    public void attachPolygon(Flight flight, PolygonZone polygon) {
        flightStore.saveSamples(flight, polygon);
    }

    public void closeFirstPart(Flight flight) {
        flightStore.closeFirstPart(flight);
    }
}
