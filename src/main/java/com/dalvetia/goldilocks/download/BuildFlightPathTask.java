/*
 * Regenerates a flight path's segment geometry on a background thread and reports the rebuild over
 * the event bus. run unlinks the path's connection from its project and marks every segment dirty.
 * It then posts a start build event and BUILDING status for both profile kinds, and regenerates
 * each segment's path from its heading, altitude rule and grid settings. After updating the
 * connections it submits elevation profiles and clears the dirty flags. Finally it deletes stored
 * data for segments that have an id and posts the end build event.
 */
package com.dalvetia.goldilocks.download;

import com.dalvetia.goldilocks.GoldilocksApplication;
import com.dalvetia.goldilocks.helpers.EventBusHelper;
import com.dalvetia.goldilocks.logging.LogManager;
import com.dalvetia.goldilocks.models.connection.ConnectionPath;
import com.dalvetia.goldilocks.models.connection.ConnectionSegment;
import com.dalvetia.goldilocks.models.flight.Flight;
import com.dalvetia.goldilocks.models.flight.FlightRepository;
import com.dalvetia.goldilocks.models.flight.Project;
import com.dalvetia.goldilocks.models.zone.PolygonZone;

import java.util.List;

public class BuildFlightPathTask implements Runnable {

    private final Project flight;
    private final Flight flightPath;
    private final boolean includeGeofence;

    BuildFlightPathTask(Project flight, Flight flightPath, boolean includeGeofence) {
        this.flight = flight;
        this.flightPath = flightPath;
        this.includeGeofence = includeGeofence;
    }

    @Override
    public void run() {
        FlightRepository flightRepository =
                FlightRepository.getInstance(GoldilocksApplication.getAppContext(), flight.getId());

        flight.unlinkConnection(flightPath, flightRepository);

        List<ConnectionSegment> connections = flightPath.getWaypoints();
        // Flags are set before the start events are posted, so listeners reacting to them already
        // see every segment dirty.
        for (ConnectionSegment cs : connections) {
            cs.setDirty(true);
        }
        EventBusHelper.post(new FlightPathBuildEvent(flightPath, false));
        EventBusHelper.post(new ElevationStatusEvent(
                        ElevationStatusEvent.ProfileType.REACHABLE,
                        ElevationStatusEvent.Status.BUILDING
                )
        );
        EventBusHelper.post(new ElevationStatusEvent(
                        ElevationStatusEvent.ProfileType.FULL,
                        ElevationStatusEvent.Status.BUILDING
                )
        );

        LogManager.getInstance().log("BuildFlightPathTask", LogManager.LogCategory.NONE, "Start building flightpath....");
        for (ConnectionSegment connectionSegment : connections) {
            connectionSegment.setDirty(true);

            // Fixed segments take the flight path's bearing instead of their own heading; the
            // chosen value is stored back on the segment before its path is generated.
            float heading = connectionSegment.isFixed() ? flightPath.getBearing() : connectionSegment.getHeading();

            // The cast throws ClassCastException if the altitude rule is not a PolygonZone.
            PolygonZone altitudeRule = (PolygonZone) connectionSegment.getAltitudeRule();
            connectionSegment.setHeading(heading);
            connectionSegment.getData().generatePath(heading,
                    altitudeRule,
                    flightPath.getGridSettings());
        }

        // Runs only after every segment has new path data, so connections are updated against the
        // regenerated geometry.
        for (ConnectionPath connection : flightPath.getConnections()) {
            connection.update(includeGeofence, true);
        }

        // Submitted only after paths and connections are rebuilt, so the profiles are requested
        // for the new geometry.
        DownloadExecutor.submitElevationProfiles(flightPath);

        for (ConnectionSegment connectionSegment : connections) {
            connectionSegment.setDirty(false);
            // A segment id of -1 is skipped; any other id has both its segment record and its
            // stored segments deleted.
            if (connectionSegment.getSegmentId() != -1) {
                flightRepository.deleteSegmentRecord(flightPath, connectionSegment);
                flightRepository.deleteSegments(flightPath, connectionSegment);
            }
        }

        EventBusHelper.post(new FlightPathBuildEvent(flightPath, true));
        LogManager.getInstance().log("BuildFlightPathTask", LogManager.LogCategory.NONE, "Stop building flightpath....");
    }

}
