/*
 * Writes mission elements, which are polygon zones with ordered vertices, through the content
 * provider, and maps stored type ids back to element classes for MissionDao. Inserts and updates
 * each run as a single applyBatch call, so the element row and its vertices are submitted
 * together. Failures are printed and leave the method's default result. An id equal to
 * Zone.defaultId means the element was never stored, and update and delete then do nothing.
 */
package com.dalvetia.goldilocks.models.database.dao;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.Context;
import android.content.OperationApplicationException;
import android.net.Uri;
import android.os.RemoteException;

import com.dalvetia.goldilocks.models.database.MissionsProvider;
import com.dalvetia.goldilocks.models.flight.GeoPoint;
import com.dalvetia.goldilocks.models.zone.CoverZone;
import com.dalvetia.goldilocks.models.zone.FlightPlan;
import com.dalvetia.goldilocks.models.zone.NoFlyZone;
import com.dalvetia.goldilocks.models.zone.PolygonZone;
import com.dalvetia.goldilocks.models.zone.Zone;
import com.dalvetia.goldilocks.models.zone.ZoneType;

import java.util.ArrayList;

public class MissionElementDao {

    private Context context;

    public MissionElementDao(final Context context) {
        this.context = context;
    }

    /**
     * Inserts the given element and its points.
     *
     * @return the element's id in the database, -1 if it has failed
     */
    public long insertElements(final String missionId, final PolygonZone element) {
        // Stays -1 when the element has no points, in which case nothing is written, or when the
        // batch throws.
        long elementId = -1;

        //don't insert polygon without points
        if (element.pointCount() > 0) {
            ArrayList<ContentProviderOperation> operations = new ArrayList<>();
            // This insert must stay at index 0: every vertex insert takes id_mission_element from
            // result 0 through withValueBackReference, and the new id is read from results[0].
            operations.add(ContentProviderOperation.newInsert(MissionsProvider.MISSION_ELEMENTS_URI)
                    .withValue("id_mission", missionId)
                    .withValue("id_type", element.getType().getId())
                    .withValue("name", element.getName())
                    .withValue("is_frozen", element.isLocked() ? 1 : 0)
                    .withValue("user_hidden", element.isHidden() ? 1 : 0)
                    .withValue("id_original_element", element.getGroupId())
                    .build());

            //the points
            int index = 0;
            // Vertices get order_position 0, 1, 2, ... in the element's point order, which is the
            // order findMission sorts by when reading them back.
            for (GeoPoint p : element.toArray()) {
                operations.add(ContentProviderOperation.newInsert(MissionsProvider.MISSION_ELEMENT_VERTICES_URI)
                        .withValueBackReference("id_mission_element", 0)
                        .withValue("lat", p.getLat())
                        .withValue("lon", p.getLng())
                        .withValue("height_agl", p.getAlt())
                        .withValue("order_position", index)
                        .build());
                index++;
            }

            try {
                final ContentProviderResult[] results = context.getContentResolver().applyBatch("com.delair.delairflightdeck.MissionProvider", operations);
                // The inserted element's URI ends with its new row id; for example, a URI ending
                // in 42 returns 42.
                String zoneIdString = results[0].uri.getLastPathSegment();
                elementId = Long.valueOf(zoneIdString);
            } catch (OperationApplicationException | RemoteException ex) {
                ex.printStackTrace();
            }
        }
        return elementId;
    }

    public long deleteElement(PolygonZone zone) {
        long deletionResult = -1;
        if (zone.getId() != Zone.defaultId) {
            // Returns the provider's count of deleted rows, or -1 when the element was never
            // stored.
            deletionResult = context.getContentResolver().delete(Uri.withAppendedPath(MissionsProvider.MISSION_ELEMENTS_URI, zone.getId() + ""), null, null);
        }
        return deletionResult;
    }

    public void updateElement(final PolygonZone element) {
        if (element.getId() != Zone.defaultId) {
            // The batch deletes all stored vertices of the element, updates its row and then
            // reinserts every current point, so the stored list is replaced rather than merged;
            // id_mission is left unchanged.
            ArrayList<ContentProviderOperation> operations = new ArrayList<>();

            //delete the old points
            operations.add(ContentProviderOperation.newDelete(Uri.withAppendedPath(MissionsProvider.MISSION_ELEMENT_VERTICES_BY_ELEMENT_URI, element.getId() + "")).build());
            //update the main element
            operations.add(ContentProviderOperation.newUpdate(Uri.withAppendedPath(MissionsProvider.MISSION_ELEMENTS_URI, element.getId() + ""))
                    .withValue("id_type", element.getType().getId())
                    .withValue("name", element.getName())
                    .withValue("is_frozen", element.isLocked() ? 1 : 0)
                    .withValue("user_hidden", element.isHidden() ? 1 : 0)
                    .withValue("id_original_element", element.getGroupId())
                    .build());

            //add the updated points
            int index = 0;
            // The element id is already known here, so vertices reference it directly rather than
            // through a back reference.
            for (GeoPoint p : element.toArray()) {
                operations.add(ContentProviderOperation.newInsert(MissionsProvider.MISSION_ELEMENT_VERTICES_URI)
                        .withValue("id_mission_element", element.getId())
                        .withValue("lat", p.getLat())
                        .withValue("lon", p.getLng())
                        .withValue("height_agl", p.getAlt())
                        .withValue("order_position", index)
                        .build());
                index++;
            }
            try {
                context.getContentResolver().applyBatch("com.delair.delairflightdeck.MissionProvider", operations);
            } catch (OperationApplicationException | RemoteException ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Creates a new element instance for the given type id.
     */
    static PolygonZone createElementForType(String PolygonType) {
        PolygonZone zone;
        // OFFLINE_ZONE builds a FlightPlan, which findMission treats as the mission settings; any
        // type not listed falls back to CoverZone.
        switch (ZoneType.fromStringId(PolygonType)) {
            case COVER_ZONE:
                zone = new CoverZone();
                break;
            case NO_FLY_ZONE:
                zone = new NoFlyZone();
                break;
            case OFFLINE_ZONE:
                zone = new FlightPlan();
                break;
            default:
                zone = new CoverZone();
        }
        return zone;
    }
}
