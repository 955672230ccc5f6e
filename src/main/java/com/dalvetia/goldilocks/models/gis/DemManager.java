/*
 * Holds one process-wide DigitalElevationModel behind a lazily created singleton. getInstance is
 * synchronized, so concurrent first calls still create a single manager. withDefaultDirectory and
 * loadDirectory fill the model with tiles and return this, so calls can be chained.
 */
package com.dalvetia.goldilocks.models.gis;

import com.dalvetia.goldilocks.helpers.FileHelper;

import java.io.File;

public class DemManager {
    private static DemManager instance;
    private final DigitalElevationModel dem;

    public static synchronized DemManager getInstance() {
        if (instance == null) {
            instance = new DemManager();
        }

        return instance;
    }

    protected DemManager() {
        dem = new DigitalElevationModel();
    }

    public synchronized DemManager withDefaultDirectory() {
        return loadDirectory(FileHelper.getMapsDirectory());
    }

    synchronized DemManager loadDirectory(File directory) {
        dem.loadTiles(directory);
        return this;
    }

    public DigitalElevationModel getDem() {
        return dem;
    }
}
