/*
 * Deletes map tile database files and their journals from the maps folder on a background thread.
 * cleanUp returns at once; shutdown lets the queued deletion finish while refusing new tasks,
 * after which the thread ends.
 */
package com.dalvetia.goldilocks.helpers;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class MbtilesCleaner {
    private static final String[] tileFileSuffixes = {"mbtiles", "mbtiles-journal"};

    public void cleanUp() {
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(() -> deleteMbtilesFiles());
        executor.shutdown();
    }

    private static void deleteMbtilesFiles() {
        final File mapsDir = FileHelper.getMapsDirectory();
        File[] files = FileHelper.listMatchingFiles(mapsDir, tileFileSuffixes);
        for (File f : files)
            f.delete();
    }
}
