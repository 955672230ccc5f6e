/*
 * Checks two LogCleaner duties against real files under the log directory. cleanOldLogs must
 * remove general logs past the retention limit and keep younger ones. storeRecords, given flight
 * records built from a cursor row, must remove those flights' logs. Both tests poll with awaitGone
 * instead of asserting right after the call, because the files disappear some time later.
 */
package com.dalvetia.goldilocks.logging;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.database.MatrixCursor;

import com.dalvetia.goldilocks.TestApplication;
import com.dalvetia.goldilocks.helpers.FileHelper;
import com.dalvetia.goldilocks.models.flight.BasicFlightData;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

/** Log retention (60 days) and removal of the logs of deleted flights. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class LogCleanerTest {

    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Runs before every test, before any cleaner is built or any FileHelper log path is
        // resolved.
        TestApplication.readyForLogging();
    }

    @Test
    public void generalLogsOlderThanSixtyDaysAreDeleted() throws Exception {
        // 61 and 59 days sit one day on either side of the 60-day limit, so the cutoff is pinned
        // without depending on the current hour.
        File expired = generalLog(61);
        File kept = generalLog(59);

        new LogCleaner(app).cleanOldLogs();

        // The emptied day folder of the expired log goes last, once the whole pass is done.
        awaitGone(expired.getParentFile().getParentFile());
        assertTrue(kept.exists());
    }

    @Test
    public void storedRecordsRemoveTheLogsOfTheirFlights() throws Exception {
        // Three days back keeps this flight well inside retention, so only the record-driven
        // removal can delete its logs.
        long takeoff = System.currentTimeMillis() - TimeUnit.DAYS.toMillis(3);
        File flightDir = new File(FileHelper.buildLogDirectoryPath("SN42", takeoff, "North field"));
        File log = new File(flightDir, "SN42_DFD.log");
        // A station log in a nested folder shows that removal reaches below the flight folder, not
        // just its top-level file.
        File stationLog = new File(flightDir, "stationlogs/LINK7_1.log");
        // The && chain stops at the first false, so a failure here means one of the folders or
        // files was not created.
        assertTrue(stationLog.getParentFile().mkdirs() && log.createNewFile() && stationLog.createNewFile());

        // The cursor must sit on its single row before fromCursor reads it, hence moveToFirst.
        MatrixCursor row = new MatrixCursor(new String[]{"id", "name", "drone_serial", "takeoff_timestamp_utc"});
        row.addRow(new Object[]{"f1", "North field", "SN42", takeoff});
        row.moveToFirst();
        new LogCleaner(app).storeRecords(Collections.singletonList(BasicFlightData.fromCursor(row)));

        awaitGone(log);
        awaitGone(stationLog);
    }

    /** Creates a general log the way LogManager names it, dated the given number of days back. */
    private static File generalLog(int daysAgo) throws Exception {
        Date date = new Date(System.currentTimeMillis() - TimeUnit.DAYS.toMillis(daysAgo));
        // The day part is year/month-number_month-name/day, lowercased below, followed by a
        // minute-stamped folder; UTC keeps the date from shifting with the machine's zone.
        SimpleDateFormat days = new SimpleDateFormat("yyyy/MM_MMMM/dd/", Locale.US);
        SimpleDateFormat minutes = new SimpleDateFormat("yyyy-MM-dd_HH.mm", Locale.US);
        days.setTimeZone(TimeZone.getTimeZone("UTC"));
        minutes.setTimeZone(TimeZone.getTimeZone("UTC"));
        File dir = new File(FileHelper.getLogFilesDirectory(),
                days.format(date).toLowerCase(Locale.US) + minutes.format(date));
        File file = new File(dir, "general_" + minutes.format(date) + "_DFD.log");
        // mkdirs returns false if the folder already exists, so two logs in the same minute would
        // fail here; the 61- and 59-day logs never share a folder.
        assertTrue(dir.mkdirs() && file.createNewFile());
        return file;
    }

    private static void awaitGone(File file) throws InterruptedException {
        // Polls up to 100 times at 50 ms, about five seconds, then fails with the path in the
        // message.
        for (int i = 0; i < 100 && file.exists(); i++) {
            Thread.sleep(50);
        }
        assertFalse(file + " still exists", file.exists());
    }
}
