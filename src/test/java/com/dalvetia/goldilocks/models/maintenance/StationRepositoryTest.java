package com.dalvetia.goldilocks.models.maintenance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Application;

import com.dalvetia.goldilocks.TestApplication;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;

/**
 * Station log files named in the station's manifest are only fetched when they have a checksum and
 * land inside the flight's log folder; the others are skipped without a request.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class StationRepositoryTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void filesOutsideTheLogFolderOrStillBeingWrittenAreSkipped() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        TestApplication.readyForLogging();
        StationRepository repository = new StationRepository(app);
        File logs = folder.newFolder("logs");
        int[] calls = new int[2];
        StationRepository.LogDownloadCallback callback = new StationRepository.LogDownloadCallback() {
            @Override
            public void onSuccess() {
                calls[0]++;
            }

            @Override
            public void onRetry() {
                calls[1]++;
            }
        };

        repository.downloadLogFile("../escaped.log", logs, "0123456789abcdef", callback);
        repository.downloadLogFile("current.log", logs, "", callback);

        // Both count as handled, so the manifest's download chain moves on.
        assertEquals(2, calls[0]);
        assertEquals(0, calls[1]);
        assertFalse(new File(folder.getRoot(), "escaped.log").exists());
        assertFalse(new File(logs, "current.log").exists());
    }
}
