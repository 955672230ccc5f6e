/*
 * Moves five settings columns (gsd, height_agl, forward_overlap, side_overlap, margins) from
 * flights_components_settings onto the flights table, then rebuilds flights_components_settings
 * without them. migrate runs three steps in a fixed order: the columns must exist on flights
 * before values are copied into them, and the copy must read the old settings table before the
 * rebuild throws those columns away. Each flight takes its values from the first flight component
 * its query returns and from that component's first settings row. A flight with no component, or
 * whose first component has no settings row, keeps NULL in all five new columns.
 */
package com.dalvetia.goldilocks.models.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class FlightSettingsMigration {

    /**
     * Order matters: reversing copyFlightSettings and recreateSettingsTable would leave nothing to
     * copy, and running this twice fails because the ALTER TABLE statements would add columns that
     * already exist.
     */
    public void migrate(SQLiteDatabase db) {
        addSettingsColumns(db);
        copyFlightSettings(db);
        recreateSettingsTable(db);
    }

    private void addSettingsColumns(SQLiteDatabase db) {
        // These are added with no DEFAULT, so every existing flight holds NULL here until
        // copyFlightSettings fills it in.
        db.execSQL("ALTER TABLE flights ADD gsd REAL;");
        db.execSQL("ALTER TABLE flights ADD height_agl REAL;");
        db.execSQL("ALTER TABLE flights ADD forward_overlap INTEGER;");
        db.execSQL("ALTER TABLE flights ADD side_overlap INTEGER;");
        db.execSQL("ALTER TABLE flights ADD margins REAL;");
    }

    // Each flight takes the settings of its first flight component
    private void copyFlightSettings(SQLiteDatabase db) {
        // Two cursors are open at once: the outer one walks every flight and an inner one is
        // opened and closed for each flight.
        Cursor flightsCursor = queryFlightIds(db);
        while (flightsCursor.moveToNext()) {
            String flightId = flightsCursor.getString(flightsCursor.getColumnIndex("id"));
            Cursor flightsComponentsCursor = queryFlightComponents(db, flightId);
            // Only the first row is used; the query has no ORDER BY, so the component counted as
            // first is whichever row SQLite returns first.
            if (flightsComponentsCursor.moveToNext()) {
                long flightsComponentId = flightsComponentsCursor.getLong(flightsComponentsCursor.getColumnIndex("id"));
                copyComponentSettings(db, flightsComponentId, flightId);
            }
            flightsComponentsCursor.close();
        }
        flightsCursor.close();
    }

    /**
     * Reads one settings row for the component and writes its values onto the flight row with the
     * given id.
     */
    private void copyComponentSettings(SQLiteDatabase db, long flightsComponentId, String flightId) {
        Cursor flightsComponentsSettingsCursor = db.query("flights_components_settings", new String[]{
                        "gsd",
                        "height_agl",
                        "forward_overlap",
                        "side_overlap",
                        "margins"
                },
                "id_flight_component=?",
                new String[]{flightsComponentId + ""}, null, null, null);
        // If the component has no settings row, the flight is left untouched and its new columns
        // stay NULL.
        if (flightsComponentsSettingsCursor.moveToNext()) {
            float gsd = flightsComponentsSettingsCursor.getFloat(flightsComponentsSettingsCursor.getColumnIndex("gsd"));
            float heightAGL = flightsComponentsSettingsCursor.getFloat(flightsComponentsSettingsCursor.getColumnIndex("height_agl"));
            // Overlaps are read as floats and scaled, so 0.8 becomes 80; the int cast truncates,
            // so 0.755 becomes 75.
            float forwardOverlap = flightsComponentsSettingsCursor.getFloat(flightsComponentsSettingsCursor.getColumnIndex("forward_overlap"));
            float sideOverlap = flightsComponentsSettingsCursor.getFloat(flightsComponentsSettingsCursor.getColumnIndex("side_overlap"));
            float margin = flightsComponentsSettingsCursor.getFloat(flightsComponentsSettingsCursor.getColumnIndex("margins"));
            ContentValues values = new ContentValues();
            values.put("gsd", gsd);
            values.put("height_agl", heightAGL);
            // Overlaps are stored as integer percentages
            values.put("forward_overlap", (int) (forwardOverlap * 100));
            values.put("side_overlap", (int) (sideOverlap * 100));
            values.put("margins", margin);
            // Android's getFloat returns 0 for a NULL field, so without this loop a missing
            // setting would be written as 0 (or 0 percent). putNull overwrites those keys so NULL
            // carries over; it works because the selected column names match the flights column
            // names exactly.
            for (String column : flightsComponentsSettingsCursor.getColumnNames()) {
                if (flightsComponentsSettingsCursor.isNull(flightsComponentsSettingsCursor.getColumnIndex(column))) {
                    values.putNull(column);
                }
            }
            // Only the flight whose id matches is updated; if none matches, nothing changes.
            db.update("flights", values, "id=?", new String[]{flightId + ""});
        }
        flightsComponentsSettingsCursor.close();
    }

    private void recreateSettingsTable(SQLiteDatabase db) {
        // The backup has untyped columns and holds only the four columns being kept, so the five
        // moved settings columns are dropped here.
        db.execSQL("CREATE TEMPORARY TABLE t1_backup(id, idFlightComp, heading, windLink)");
        db.execSQL("INSERT INTO t1_backup SELECT id, id_flight_component, heading, wind_link FROM flights_components_settings");
        // Dropping and recreating is how the old settings columns are removed; the data survives
        // only in t1_backup until the insert below.
        db.execSQL("DROP TABLE flights_components_settings");
        // The new definition matches the one onCreate uses, so upgraded and freshly created
        // databases end with the same table.
        db.execSQL(
                "CREATE TABLE flights_components_settings (" +
                        " id INTEGER PRIMARY KEY," +
                        "id_flight_component INTEGER NOT NULL," +
                        "heading INTEGER," +
                        "wind_link INTEGER," +
                        "FOREIGN KEY(id_flight_component) REFERENCES flights_components(id) ON DELETE CASCADE" +
                        ");"
        );
        // Row ids are copied unchanged, so anything that refers to a settings row by id still
        // finds it.
        db.execSQL("INSERT INTO flights_components_settings SELECT id, idFlightComp, heading, windLink FROM t1_backup");
        db.execSQL("DROP TABLE t1_backup");
    }

    private Cursor queryFlightIds(SQLiteDatabase db) {
        return db.query("flights", new String[]{"id"}, null, null, null, null, null);
    }

    private Cursor queryFlightComponents(SQLiteDatabase db, String flightId) {
        return db.query("flights_components", new String[]{
                        "id"
                },
                "id_flight=?",
                new String[]{flightId}, null, null, null);
    }
}
