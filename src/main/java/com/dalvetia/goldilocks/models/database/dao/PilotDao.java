/*
 * Lists, looks up and saves pilots, each held as a NamedEntity, through the content provider's
 * pilots URI. savePilot chooses between insert and update from the entity's id and writes back the
 * id the provider assigns.
 */
package com.dalvetia.goldilocks.models.database.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.dalvetia.goldilocks.models.database.MissionsProvider;
import com.dalvetia.goldilocks.models.flight.NamedEntity;

import java.util.ArrayList;
import java.util.List;

public class PilotDao {
    private Context context;

    public PilotDao(final Context context) {
        // Keeping only the application context means a long-held DAO does not keep an Activity
        // alive.
        this.context = context.getApplicationContext();
    }

    public List<NamedEntity> listPilots() {
        List<NamedEntity> returnList = new ArrayList<>();
        Cursor cursor = context.getContentResolver().query(MissionsProvider.PILOTS_URI, null, null, null, null);
        if (cursor != null && cursor.moveToFirst()) {
            while (!cursor.isAfterLast()) {
                final NamedEntity namedEntity = new NamedEntity(cursor);
                returnList.add(namedEntity);
                cursor.moveToNext();
            }
        }
        if (cursor != null) {
            cursor.close();
        }

        return returnList;
    }


    /**
     * Returns null when no pilot row has this id.
     */
    NamedEntity findPilot(final long identifier) {
        NamedEntity result = null;
        final Cursor cursor = context.getContentResolver().query(Uri.withAppendedPath(MissionsProvider.PILOTS_URI, "" + identifier), null, null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                result = new NamedEntity(cursor);
            }
            cursor.close();
        }
        return result;
    }


    public long savePilot(final NamedEntity entity) {
        final ContentValues values = entity.toContentValues();
        long id = entity.getId();

        // An id of zero or less marks an unsaved pilot. On insert the id is the last segment of
        // the returned URI, e.g. 7 for a URI ending in 7. If the provider returns null, the
        // original id is returned and the entity is not changed.
        if (id <= 0) {
            final Uri result = context.getContentResolver().insert(MissionsProvider.PILOTS_URI, values);
            if (result != null) {
                id = Long.valueOf(result.getLastPathSegment());
                entity.setId(id);
            }

        } else {
            context.getContentResolver().update(Uri.withAppendedPath(MissionsProvider.PILOTS_URI, Long.toString(entity.getId())), values, null, null);
        }
        return id;
    }

}
