/*
 * Reads a SAF JSON file into a SafDocument using a default Gson instance.
 */
package com.dalvetia.goldilocks.models.saf;

import com.google.gson.Gson;
import com.google.gson.stream.JsonReader;

import java.io.File;
import java.io.FileReader;

public final class GsonSafLoader implements SafLoader {
    @Override
    public SafDocument load(File file) {
        // A missing file returns null without any output, and a read or parse failure prints its
        // stack trace and also returns null, so callers cannot tell the two cases apart.
        if (file.exists()) {
            Gson gson = new Gson();
            try (JsonReader reader = new JsonReader(new FileReader(file))) {
                return gson.fromJson(reader, SafDocument.class);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        return null;
    }
}
