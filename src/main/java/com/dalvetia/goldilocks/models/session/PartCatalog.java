/*
 * Holds a fixed, lazily built list of two drone parts, each pairing an ID and a PartNumber with a
 * camera model and the flight profile looked up for that number. Every static lookup goes through
 * getCatalog, which fills the list on first use under the class lock. Lookups by ID or by number
 * fall back to the first entry when nothing matches, so with the two hard-coded entries they never
 * return null. A part's index is its position in the list of part number names, which follows
 * catalog order.
 */
package com.dalvetia.goldilocks.models.session;

import com.dalvetia.goldilocks.models.camera.CameraModel;
import com.dalvetia.goldilocks.models.profile.FlightTelemetry;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Catalogs information about a drone part.
 */
public class PartCatalog {
   private final FlightTelemetry aircraftProfile;
   private final PartNumber partNumber;
   private final CameraModel sensorModel;
    private final String partId;

    /**
     * Shared by all static methods; stays null until the first getCatalog call fills it.
     */
    private static List<PartCatalog> partCatalog;

    /**
     * Creates a new PartCatalog with provided ID, partNumber, and sensor model.
     */
    private PartCatalog(String id, PartNumber partNumber, CameraModel sensorModel) {
        this.partId = id;
        this.partNumber = partNumber;
        // The profile is derived from the part number here rather than passed in, so two entries
        // with the same number get the same kind of profile.
        aircraftProfile = FlightTelemetry.forPartNumber(partNumber);
        this.sensorModel = sensorModel;
    }

    public static String[] getPartNames() {
        // Names come out in catalog order, so position i in this array names the part that
        // getPartAt(i) returns.
        return getPartNumberNames().toArray(new String[0]);
    }

    /**
     * Retrieves the part at provided index.
     */
    public static PartCatalog getPartAt(int index) {
        return getCatalog().get(index);
    }

    /**
     * Locates a part with provided ID.
     */
    public static PartCatalog findPart(String id) {
        PartCatalog result = null;
        Iterator<PartCatalog> iter = getCatalog().iterator();
        // The loop stops at the first match, so if two entries shared an ID the earlier one would
        // win.
        while (iter.hasNext() && result == null) {
            PartCatalog test = iter.next();
            if (test.partId.equals(id)) {
                result = test;
            }
        }
        if (result == null) {
            // Unknown IDs fall back to the first entry; for example, findPart("9") returns the
            // UX11 part with ID "1".
            result = getCatalog().get(0);
        }
        return result;
    }

    public static PartCatalog getDefaultPart() {
        // UX11 is also the first entry, so the default part and the fallback of both finders are
        // the same object.
        return findPartByNumber(PartNumber.UX11);
    }

    /**
     * Locates a part with provided part number.
     */
    public static PartCatalog findPartByNumber(PartNumber number) {
        PartCatalog result = null;
        Iterator<PartCatalog> iter = getCatalog().iterator();
        while (iter.hasNext() && result == null) {
            PartCatalog test = iter.next();
            if (test.partNumber.equals(number)) {
                result = test;
            }
        }
        if (result == null) {
            result = getCatalog().get(0);
        }
        return result;
    }

    /**
     * Retrieves the part index.
     */
    public int getPartIndex() {
        // Returns the position of the first entry whose part number name matches; for the two
        // current entries this gives 0 and 1.
        return getPartNumberNames().indexOf(getPartNumberName());
    }

    public String getId() {
        return partId;
    }

    /**
     * Retrieves the part number name.
     */
    public String getPartNumberName() {
        return partNumber.getPartNumber();
    }

    public CameraModel getSensorModel() {
        return sensorModel;
    }

    public FlightTelemetry getAircraftProfile() {
        return aircraftProfile;
    }

    public float getMaxHeight() {
        return aircraftProfile.getMaxHeight();
    }

    public PartNumber getPartNumber() {
        return partNumber;
    }

    /**
     * Populates the catalog.
     */
    private static void populate() {
        partCatalog = new ArrayList<>();

        // hard code parts that we know about
        partCatalog.add(new PartCatalog("1", PartNumber.UX11, CameraModel.UX11_3B));
        partCatalog.add(new PartCatalog("2", PartNumber.UX11AG, CameraModel.UX11_RedEdge_M));
    }

    /**
     * Retrieves a list of part number names.
     */
    private static List<String> getPartNumberNames() {
        List<String> result = new ArrayList<>();
        for (PartCatalog next : getCatalog()) {
            result.add(next.getPartNumberName());
        }
        return result;
    }

    /**
     * Retrieves the current part catalog.
     */
    private static synchronized List<PartCatalog> getCatalog() {
        // Because the method is synchronized, concurrent first calls still run populate only once.
        if (partCatalog == null) {
            populate();
        }
        return partCatalog;
    }
}
