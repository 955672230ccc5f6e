package com.dalvetia.goldilocks.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * An offline download is complete only when the tiles are in and a requested DEM has reported;
 * the DEM weighs 1 % of the progress.
 */
public class DownloadProgressTest {

    @Test
    public void requestedDemKeepsTheDownloadOpenUntilItReports() {
        DownloadProgress progress = new DownloadProgress();
        progress.requestDem();
        progress.setTileCount(200);
        progress.setTileProgress(100);
        assertEquals(0.495f, progress.getProgress(), 1e-6f);

        progress.setTileProgress(200);
        assertFalse(progress.isComplete());

        progress.setDemResult(DemDownloadResult.failedTooBig());
        assertTrue(progress.isComplete());
        assertTrue(progress.getDem().isTooBig());
        assertEquals(1.0f, progress.getProgress(), 1e-6f);
    }
}
