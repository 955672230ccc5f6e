package com.dalvetia.goldilocks.receivers;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.SystemClock;

import com.dalvetia.goldilocks.TestApplication;
import com.dalvetia.goldilocks.helpers.FileHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Job 46: while a screen is shown, the alarm every 3 s makes LogReceiver write the battery level
 * and the network status into the log that LogManager keeps.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestApplication.class)
public class LogReceiverTest {

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The receiver's tick counter and alarm flag are static: start from the first tick.
        LogReceiver.tickCount = 0;
        LogReceiver.alarmActive = true;
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        // The system keeps the last battery broadcast sticky.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 42));
    }

    @After
    public void tearDown() {
        new LogReceiver().cancelAlarm(app);
    }

    @Test
    public void alarmTickLogsBatteryAndNetworkAndSchedulesTheNextTick() throws Exception {
        // As BaseActivity.onResume does
        new LogReceiver().scheduleAlarm(app);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertNotNull(alarm);

        // The alarm goes off: the system sends its broadcast.
        alarms.getScheduledAlarms().clear();
        alarm.operation.send();
        ShadowLooper.idleMainLooper();

        String log = readLogs();
        assertTrue(log.contains("LogReceiver: [Battery] 42%"));
        // TestApplication's device is on a connected mobile network.
        assertTrue(log.contains("LogReceiver: [ConnectionStatus] Status MOBILE"));
        ShadowAlarmManager.ScheduledAlarm next = alarms.getNextScheduledAlarm();
        assertNotNull("the receiver keeps itself running", next);
        assertTrue(next.triggerAtTime > SystemClock.elapsedRealtime() + 2000);
    }

    /** All the log files LogManager has written, as text. */
    private static String readLogs() throws Exception {
        StringBuilder text = new StringBuilder();
        for (File file : FileHelper.listAllFiles(FileHelper.getLogFilesDirectory())) {
            text.append(new String(Files.readAllBytes(file.toPath()), StandardCharsets.ISO_8859_1));
        }
        return text.toString();
    }
}
