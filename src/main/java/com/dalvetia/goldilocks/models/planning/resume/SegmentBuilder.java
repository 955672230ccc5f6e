/*
 * Builds a follow-up flight for what a partly flown flight left undone. build splits the target at
 * its last flown waypoint, saves a copy through the repository and drops the copied segments
 * before the split point. When the split offset is at least 3, it replaces the split segment's
 * polygon with sub-regions from SegmentSplitter. It then attaches enabled copies of the passed
 * segments' altitude rules, notes the target id on the new flight, copies the flight data across
 * and queues the flight path build.
 */
package com.dalvetia.goldilocks.models.planning.resume;

import com.dalvetia.goldilocks.download.DownloadExecutor;
import com.dalvetia.goldilocks.models.flight.Flight;
import com.dalvetia.goldilocks.models.flight.FlightRepository;
import com.dalvetia.goldilocks.models.flight.Project;
import com.dalvetia.goldilocks.models.connection.ConnectionSegment;
import com.dalvetia.goldilocks.models.zone.CoverZone;
import com.dalvetia.goldilocks.models.zone.PolygonZone;

import java.util.ArrayList;
import java.util.List;

public class SegmentBuilder {
    private final FlightRepository store;
    private final Project origin;
    private final Flight target;


    public SegmentBuilder(FlightRepository store, Project origin, Flight flight) {
        this.store = store;
        this.origin = origin;
        this.target = flight;
    }

    public Flight build() {
        Flight.Split split = Flight.splitAt(target, target.getLastFlownWaypointIndex());

        // Nothing lies after the split, so no follow-up flight is made.
        if (split.nextWaypoint == null) {
            return null;
        }

        Flight newFlight = store.saveFlight(target, false);

        addLeadingItems(newFlight, split);

        if (split.offset >= 3) {
            addSplitItems(newFlight, split.nextWaypoint, split.offset);
        }

        addSelected(newFlight, split.passedWaypoints);

        store.setNote(newFlight, target.getId());
        store.copyFlight(target, newFlight);

        DownloadExecutor.buildFlightPath(origin, newFlight, false);

        return newFlight;
    }

    private void addSelected(Flight newFlight, List<ConnectionSegment> items) {
        CoverZone cz;
        for (ConnectionSegment zone : items) {
            cz = (CoverZone) zone.getAltitudeRule().copy();
            cz.setEnabled(true);
            store.attachPolygon(newFlight, cz);
        }
    }

    private void addLeadingItems(Flight newFlight, Flight.Split split) {
        // Iterates a copy so the removals do not disturb the loop.
        List<ConnectionSegment> newItems = new ArrayList<>(newFlight.getWaypoints());

        int index = target.indexOfWaypoint(split.nextWaypoint);

        // With an offset of 3 or more the split segment is removed too, since addSplitItems
        // rebuilds it; for example, a next waypoint at index 2 removes items 0 to 2 instead of 0
        // to 1.
        if (split.offset >= 3) {
            index++;
        }

        for (int i = 0; i < index && i < newItems.size(); i++) {
            store.removeSegment(newFlight, newItems.get(i));
        }
    }

    private void addSplitItems(Flight newFlight, ConnectionSegment cs, int offset) {
        SegmentSplitter splitter = new SegmentSplitter();
        PolygonZone polygon = ((PolygonZone) cs.getAltitudeRule());
        SegmentSplitter.SplitResult splitResult = splitter.split(offset, polygon, cs.getData().getWaypoints());

        for (PolygonZone p : splitResult.getMatched()) {
            store.attachPolygon(newFlight, p);
        }

        for (PolygonZone p : splitResult.getRest()) {
            // Each remaining part gets a unique name, is hidden and is added to the origin
            // project.
            p.setName(origin.generateUniqueName(polygon.getName()));
            p.setVisible(false);
            store.resolvePolygon(p);
            origin.addItem(p);
            ConnectionSegment nc = new ConnectionSegment(cs, newFlight);
            nc.setAltitudeConfig(p);
            store.attachSegment(newFlight, nc);
            // Moves the last segment to the front, so with rest parts p1 then p2 the flight starts
            // p2, p1.
            newFlight.moveWaypoint(newFlight.getWaypoints().size() - 1, 0);
        }
    }
}
