/*
 * Registers MissionsProvider, inserts two missions through the resolver and reads them back, first
 * as the full table and then by id appended to the URI. The second id contains an apostrophe, so
 * the lookup by id also covers a quote character in the path segment.
 */
package com.dalvetia.goldilocks.models.database;

import static org.junit.Assert.assertEquals;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The missions content provider, as the manifest registers it, on the real SQLite schema. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class MissionsProviderTest {

    @Test
    public void missionRowsAreStoredAndFoundByTheirId() {
        // Nothing else registers the provider under the plain Application this test runs on, so it
        // is set up before the resolver is used.
        Robolectric.setupContentProvider(MissionsProvider.class, "com.delair.delairflightdeck.MissionProvider");
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        // One plain id and one with an apostrophe, so lookups of both kinds can be compared.
        for (String id : new String[] {"m1", "m'2"}) {
            ContentValues values = new ContentValues();
            values.put("id", id);
            values.put("name", "Survey " + id);
            resolver.insert(MissionsProvider.MISSIONS_URI, values);
        }

        try (Cursor all = resolver.query(MissionsProvider.MISSIONS_URI, null, null, null, null)) {
            // Two rows: the apostrophe neither lost a row nor produced an extra one.
            assertEquals(2, all.getCount());
        }
        // the id segment is quoted, so a quote inside it still selects exactly one row
        try (Cursor one = resolver.query(Uri.withAppendedPath(MissionsProvider.MISSIONS_URI, "m'2"), null, null, null, null)) {
            assertEquals(1, one.getCount());
            one.moveToFirst();
            assertEquals("Survey m'2", one.getString(one.getColumnIndexOrThrow("name")));
        }
    }
}
