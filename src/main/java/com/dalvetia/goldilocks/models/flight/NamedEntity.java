/*
 * A named record with a database row id, built from a cursor row or from a bare name and written
 * back as content values.
 */
package com.dalvetia.goldilocks.models.flight;

import android.content.ContentValues;
import android.database.Cursor;

import java.util.List;

public class NamedEntity {
    private final String name;
    private long id;

    /**
     * Throws IllegalArgumentException when the cursor has no id or name column.
     */
    public NamedEntity(Cursor cursor) {
        id = cursor.getLong(cursor.getColumnIndexOrThrow("id"));
        name = cursor.getString(cursor.getColumnIndexOrThrow("name"));
    }

    /**
     * Id 0 marks an entity not yet stored; attachNamedEntity replaces it with the id from
     * savePilot.
     */
    public NamedEntity(String name) {
        this.name = name;
        id = 0;
    }

    /**
     * Returns the first entry whose name matches exactly, with case counted, or null when none
     * does.
     */
    public static NamedEntity findByName(List<NamedEntity> groups, String name) {
        for (NamedEntity entry : groups) {
            if (entry.getName().equals(name)) {
                return entry;
            }
        }
        return null;
    }

    public String getName() {
        return name;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    /**
     * Holds only the name; the id is not written.
     */
    public ContentValues toContentValues() {
        ContentValues values = new ContentValues();
        values.put("name", name);
        return values;
    }
}
