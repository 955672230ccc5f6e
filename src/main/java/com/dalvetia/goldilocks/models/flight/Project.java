/*
 * Holds a project's zones, landing strips, takeoff points and flights in memory. It keeps a cached
 * bounding box covering the footprints of the zones, strips and takeoffs, and pushes that box into
 * the flight plan settings and to one change listener. Adding an item unions its footprint into
 * the cache. Removing one clears the cache, rebuilds it from every remaining zone, strip and
 * takeoff, then refreshes the settings. Removing a zone also deletes polygon zones from storage,
 * ungroups zones pointing at it and drops each flight's waypoint that references it.
 */
package com.dalvetia.goldilocks.models.flight;

import android.content.Context;
import android.database.Cursor;

import com.dalvetia.goldilocks.GoldilocksApplication;
import com.dalvetia.goldilocks.download.DownloadExecutor;
import com.dalvetia.goldilocks.helpers.PerimeterHelper;
import com.dalvetia.goldilocks.models.database.dao.FlightAreaStore;
import com.dalvetia.goldilocks.models.database.dao.FlightDao;
import com.dalvetia.goldilocks.models.database.dao.MissionElementDao;
import com.dalvetia.goldilocks.models.connection.ConnectionSegment;
import com.dalvetia.goldilocks.models.zone.FlightPlan;
import com.dalvetia.goldilocks.models.zone.LandingStrip;
import com.dalvetia.goldilocks.models.zone.NoFlyZone;
import com.dalvetia.goldilocks.models.zone.PolygonZone;
import com.dalvetia.goldilocks.models.zone.Takeoff;
import com.dalvetia.goldilocks.models.zone.Zone;
import com.dalvetia.goldilocks.models.gis.GeoTiffRaster;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.UUID;

public class Project {

    /**
     * Matches a space, a parenthesised part and everything after it, greedily, so "Site (1) (2)"
     * splits to "Site". If the whole name matches, split returns an empty array, which is why
     * callers fall back to the full name.
     */
    private static final String REMOVE_MASK_REGEX = " \\(.*\\)";

    private String uuid;

    private String name;

    private String notes;

    private Date dateCreated;

    private Date dateLastModified;

    /**
     * Zones of every kind; the NoFlyZone entries among them serve as the groups used by getGroups
     * and the intersection checks.
     */
    private List<Zone> items;
    private List<LandingStrip> measurements;
    private List<Takeoff> labels;
    private List<Flight> pages;
    private FlightPlan settings;

    /**
     * At most one listener; it receives the result of getSummary after changes.
     */
    private ProjectChangeListener listener = null;
    /**
     * Union of the footprints merged so far; null means nothing has been merged since creation or
     * the last invalidation, and then getSummary returns null.
     */
    private BoundingBox summary = null;

    /**
     * Gives every field a value (random UUID, empty strings, current dates, empty lists, new
     * FlightPlan) so the public constructors, which call this first, leave nothing null.
     */
    private Project() {

        this.uuid = UUID.randomUUID().toString();
        this.name = "";
        this.notes = "";
        this.dateCreated = new Date();
        this.dateLastModified = new Date();
        this.items = new ArrayList<>();
        this.measurements = new ArrayList<>();
        this.labels = new ArrayList<>();
        this.pages = new ArrayList<>();
        this.settings = new FlightPlan();
    }

    /**
     * Reads columns id, name, user_notes, date_created and date_last_modified, with dates stored
     * as epoch milliseconds; getColumnIndexOrThrow throws if a column is absent. The child lists
     * start empty.
     */
    public Project(Cursor c) {

        this();
        uuid = c.getString(c.getColumnIndexOrThrow("id"));
        name = c.getString(c.getColumnIndexOrThrow("name"));
        notes = c.getString(c.getColumnIndexOrThrow("user_notes"));
        dateCreated = new Date(c.getLong(c.getColumnIndexOrThrow("date_created")));
        dateLastModified = new Date(c.getLong(c.getColumnIndexOrThrow("date_last_modified")));
    }

    public Project(String n, String nt) {

        this();
        name = n;
        notes = nt;
    }

    /**
     * Copies name, notes and dates into new Date objects but keeps the fresh UUID and empty lists
     * from this(), so the copy is unequal to p and has no zones or flights.
     */
    private Project(Project p) {

        this();
        name = p.getName();
        notes = p.getNotes();
        dateCreated = new Date(p.getDateCreated().getTime());
        dateLastModified = new Date(p.getDateLastModified().getTime());
    }

    /**
     * Identity rests on the UUID alone, matching equals.
     */
    @Override
    public int hashCode() {
        return uuid.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null || getClass() != obj.getClass())
            return false;
        Project other = (Project) obj;
        return uuid.equals(other.uuid);
    }

    /**
     * Example: ref named "Site (1)" with fnames ["Site (1)", "Site (2)"] strips to "Site" and
     * yields "Site (3)". Both dates are then set to now; because the copy holds its own Date
     * objects, ref's dates stay unchanged.
     */
    public static Project duplicate(Project ref, List<String> fnames) {

        Project p = new Project(ref);

        String[] parts = p.getName().split(REMOVE_MASK_REGEX);
        String stripped = parts.length >= 1 ? parts[0] : p.getName();
        int counter = 1;
        String next = stripped + " (" + counter + ")";
        while (containsName(next, fnames)) {
            counter++;
            next = stripped + " (" + counter + ")";
        }
        p.name = next;
        long now = System.currentTimeMillis();
        p.getDateCreated().setTime(now);
        p.getDateLastModified().setTime(now);
        return p;
    }

    /**
     * Exact, case-sensitive linear match; equals is called on each list entry, so a null entry
     * throws.
     */
    public static boolean containsName(String s, List<String> names) {

        for (String name : names) {
            if (name.equals(s)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Flights still holding waypoints after the removal get their connections rebuilt, areas
     * synced and path rebuilt; flights left empty skip these steps. The summary is rebuilt last so
     * the listener and settings see the reduced extent.
     */
    public void removeItem(Context ctx, Zone item) {

        MissionElementDao db = new MissionElementDao(ctx);
        if (item instanceof PolygonZone) {
            db.deleteElement((PolygonZone) item);
        }
        items.remove(item);
        for( Zone g : items ) {
            // Zones whose group id equals the removed zone's id are reset to -1 and saved.
            if( g.getGroupId() == item.getId() ) {
                g.setGroupId(-1L);
                db.updateElement((PolygonZone) g);
            }
        }
        for (Flight flight : pages) {
            ConnectionSegment cs = flight.findWaypoint(item);
            if (cs != null) {
                flight.removeWaypoint(cs);
                FlightRepository fr = FlightRepository.getInstance(ctx, getId());
                fr.unlinkSegments(flight, (Object) cs);
                if (!flight.getWaypoints().isEmpty()) {
                    flight.rebuildConnections();
                    FlightAreaStore.syncAreas(flight);
                    DownloadExecutor.buildFlightPath(this, flight, true);
                }
            }
        }
        invalidateSummary();
    }

    /**
     * Puts update at item's list position and re-points each flight's matching waypoint at it;
     * unlike add and remove, it neither touches the summary nor notifies the listener.
     */
    public void replaceItem(Zone item, Zone update) {

        int index = items.indexOf(item);
        items.set(index, update);

        for (Flight flight : pages) {
            ConnectionSegment cs = flight.findWaypoint(item);
            if (cs != null) {
                cs.setAltitudeConfig((PolygonZone) update);
            }
        }
    }

    /**
     * Compares altitude rules by reference, not equals, and keeps scanning after a match because
     * the result is OR-ed.
     */
    public boolean isReferenced(Zone item) {

        boolean referenced = false;

        for (Flight flight : pages) {
            for (ConnectionSegment cs : flight.getWaypoints()) {
                referenced |= cs.getAltitudeRule() == item;
            }
        }
        return referenced;
    }

    public Zone findItemById(long id) {

        for (Zone item : items) {
            if (item.getId() == id) {
                return item;
            }
        }
        return null;
    }

    /**
     * Each flight whose parent id equals the given flight's id has its parent cleared and is saved
     * through a FlightDao on the application context.
     */
    public void unlinkPage(Flight flight) {

        for (Flight p : pages) {
            if (flight.getId().equals(p.getParentFlightId())) {
                p.setParentFlightId(null);
                FlightDao fd = new FlightDao(GoldilocksApplication.getAppContext());
                fd.updateFlight(p);
            }
        }
    }

    /**
     * Selects flights whose DEM name equals the raster's name exactly.
     */
    List<Flight> pagesForLayer(GeoTiffRaster l) {

        List<Flight> result = new ArrayList<>();

        for (Flight f : pages) {
            if (l.getName().equals(f.getDemToUse())) {
                result.add(f);
            }
        }
        return result;
    }

    /**
     * getGroups rebuilds the NoFlyZone list on every call.
     */
    public boolean isItemInGroup(Zone target) {

        for (NoFlyZone group : getGroups()) {
            if (group.intersects(target)) {
                return true;
            }
        }
        return false;
    }

    /**
     * A path matches a group when its line crosses the group, or when any point flagged as
     * elevator lies near the group's corners as judged by PerimeterHelper. The first hit returns.
     */
    public boolean hasMatchingGroup(List<GeoPoint> points) {

        List<GeoPosition> coordinates = GeoPoint.toCoordinates(points);

        for (NoFlyZone group : getGroups()) {

            if (group.intersectsPath(coordinates, false)) {
                return true;
            }
            List<GeoPoint> corners = group.getPoints();

            for (GeoPoint next : points) {
                if (!next.isElevator()) continue;
                if (PerimeterHelper.isNearPerimeter(next, corners)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Landing, takeoff and path results are OR-ed without short-circuiting, so all three checks
     * run; this one takes points from collectPathPoints(true), the next from getPathPoints.
     */
    boolean checkPageMatches(Flight target) {

        boolean has_match = false;
        has_match |= isItemInGroup(target.getLanding());
        has_match |= isItemInGroup(target.getTakeoff());
        has_match |= hasMatchingGroup(target.collectPathPoints(true));
        return has_match;
    }

    boolean checkPageMatchesAll(Flight target) {

        boolean has_match = false;
        has_match |= isItemInGroup(target.getLanding());
        has_match |= isItemInGroup(target.getTakeoff());
        has_match |= hasMatchingGroup(target.getPathPoints());
        return has_match;
    }

    public List<NoFlyZone> getGroups() {

        List<NoFlyZone> groups = new ArrayList<>();

        for (Zone item : items) {
            if (item instanceof NoFlyZone) {
                groups.add((NoFlyZone) item);
            }
        }
        return groups;
    }

    /**
     * A non-null listener immediately gets every footprint merged into the summary again and one
     * onChange call; passing null detaches without notifying.
     */
    public void setListener(ProjectChangeListener pcl) {

        listener = pcl;

        if (listener != null) {
            notifyAllChanged();
        }
    }

    public String getId() {
        return uuid;
    }

    public String getName() {
        return name;
    }

    public String getNotes() {
        return notes;
    }

    public Date getDateCreated() {
        return dateCreated;
    }

    public Date getDateLastModified() {
        return dateLastModified;
    }

    /**
     * Read-only views over the live lists, so later changes show through; getLabels returns the
     * list itself.
     */
    public List<Zone> getItems() {
        return Collections.unmodifiableList(items);
    }

    /**
     * Merges the footprint and notifies before pushing bounds, so settings receive the enlarged
     * box.
     */
    public void addItem(Zone item) {

        items.add(item);
        onItemChanged(item, true);
        refreshSettings();
    }

    public void setSettings(FlightPlan s) {
        settings = s;
    }

    public List<LandingStrip> getMeasurements() {
        return Collections.unmodifiableList(measurements);
    }

    /**
     * Merges each footprint silently and notifies once at the end; settings bounds are not
     * refreshed here.
     */
    public void addMeasurements(List<LandingStrip> values) {
        measurements.addAll(values);
        notifyListChanged(values);
    }

    public List<Takeoff> getLabels() {
        return labels;
    }

    public void addLabels(List<Takeoff> values) {
        labels.addAll(values);
        notifyListChanged(values);
    }

    public List<Flight> getPages() {
        return Collections.unmodifiableList(pages);
    }

    /**
     * Flights carry no footprint here, so nothing is merged or notified.
     */
    public void addPages(List<Flight> values) {
        pages.addAll(values);
    }

    /*
     * Returns a label for the supplied item based on its name or, if it has
     * none, on its type. An integer is then appended, counting up from 1
     * until the label is not used by another item.
     */
    public String generateItemName(Context ctx, Zone item) {

        String prefix;

        if (item.getName() == null || item.getName().isEmpty()) {
            // A null or empty name falls back to the localized string for the zone's type.
            prefix = ctx.getString(item.getType().getDisplayStringResId());
        } else {
            prefix = item.getName();
        }
        int counter = 1;
        String next = prefix + " " + counter;
        List<String> fnames = getItemNames();
        // Example: prefix "Area" with zones named "Area 1" and "Area 2" yields "Area 3".
        while (nameExists(next, fnames)) {
            next = prefix + " " + ++counter;
        }
        return next;
    }

    /*
     * Appends the suffix " (n)" to the supplied name, where n is the smallest
     * integer > 0 that produces an un-used name.
     */
    public String generateUniqueName(String name) {

        // An existing counter is stripped first, so "Plot (4)" restarts from "Plot (1)"; each bump
        // rescans all names until a full pass finds no clash.
        String base = stripCopySuffix(name);

        int cnt = 1;
        String next = base + " (" + cnt + ")";
        List<String> names = getItemNames();
        boolean dupe = true;

        while (dupe) {
            dupe = false;
            for (String str : names) {
                if (next.equals(str)) {
                    next = base + " (" + ++cnt + ")";
                    dupe = true;
                    break;
                }
            }
        }
        return next;
    }

    /**
     * Clearing before notifyAllChanged matters because that method only merges; without it,
     * removed footprints would stay in the union.
     */
    public void invalidateSummary() {

        summary = null;
        notifyAllChanged();
        refreshSettings();
    }

    /**
     * Builds a new BoundingBox from the cache and 0.005, so callers never hold the cached
     * instance.
     */
    public BoundingBox getSummary() {

        if (summary == null) {
            return null;
        } else {
            return new BoundingBox(summary, 0.005);
        }
    }

    /**
     * Compares the argument against each flight's id.
     */
    public Flight findPageByName(String id) {

        for (Flight p : pages) {
            if (p.getId().equals(id)) {
                return p;
            }
        }
        return null;
    }

    /**
     * Applies the flight's aircraft profile to every strip and takeoff, aligns a fixed-heading
     * landing with the wind direction and resets its altitude, then removes each waypoint that has
     * no altitude rule through the repository.
     */
    public void unlinkConnection(Flight flight, FlightRepository repository) {

        for (LandingStrip strip : measurements) {
            strip.applySettings(flight.getDroneModel().getAircraftProfile());
        }
        for (Takeoff label : labels) {
            label.applyDefaults(flight.getDroneModel().getAircraftProfile());
        }
        LandingStrip em = flight.getLanding();

        if (em != null) {
            if (em.isFixedHeading()) {
                em.setHeading(flight.getWindDirection());
            }
            flight.resetAltitude(em);
        }
        for (ConnectionSegment oc : flight.getWaypoints()) {
            if (oc.getAltitudeRule() == null) {
                repository.removeSegment(flight, oc);
            }
        }
    }

    public FlightPlan getSettings() {

        // A plan with points but an invalid footprint triggers a rebuild of the summary and bounds
        // before it is returned.
        if (settings.pointCount() != 0) {
            if( !settings.getFootprint().isValid() ) {
                invalidateSummary();
                refreshSettings();
            }
        }
        return settings;
    }

    private List<String> getItemNames() {

        List<String> names = new ArrayList<>();

        for (Zone z : items) {
            names.add(z.getName());
        }
        return names;
    }

    private boolean nameExists(String name, List<String> fnames) {

        return fnames.contains(name);
    }

    /**
     * Passes null while the summary is null.
     */
    private void refreshSettings() {
        settings.setBounds(getSummary());
    }

    /**
     * Merges into the existing summary without clearing it, so a fresh extent requires setting
     * summary to null first.
     */
    private void notifyAllChanged() {

        List<Zone> union = new ArrayList<>(items);
        union.addAll(measurements);
        union.addAll(labels);
        notifyListChanged(union);
    }

    /**
     * Batch callers pass false to defer the listener to a single call.
     */
    private void onItemChanged(Zone item, boolean refresh_flag) {

        mergeSummary(item.getFootprint());

        if (listener != null && refresh_flag) {
            listener.onChange(getSummary());
        }
    }

    private void notifyListChanged(List<? extends Zone> list) {

        for (Zone item : list) {
            onItemChanged(item, false);
        }

        if (listener != null) {
            listener.onChange(getSummary());
        }
    }

    /**
     * The first footprint becomes the cache as is; later ones replace it with the union.
     */
    private void mergeSummary(BoundingBox updated) {

        if (summary == null) {
            summary = updated;
        } else {
            summary = summary.unionWith(updated);
        }
    }

    private String stripCopySuffix(String name) {

        String[] parts = name.split(REMOVE_MASK_REGEX);
        return (parts.length >= 1 ? parts[0] : name);
    }

    /**
     * Page changes leave the summary untouched; strip and takeoff changes update it as zones do.
     */
    void addPage(Flight page) {
        pages.add(page);
    }

    void removePage(Flight page) {
        pages.remove(page);
    }

    void addMeasurement(LandingStrip item) {

        measurements.add(item);
        onItemChanged(item, true);
        refreshSettings();
    }

    /**
     * A union cannot be shrunk one item at a time, so removal rebuilds the summary from scratch.
     */
    void removeMeasurement(LandingStrip item) {

        measurements.remove(item);
        invalidateSummary();
    }

    void addLabel(Takeoff tl) {

        labels.add(tl);
        onItemChanged(tl, true);
        refreshSettings();
    }

    void removeLabel(Takeoff tl) {

        labels.remove(tl);
        invalidateSummary();
    }
}
