/*
 * Writes two entries through the LogManager singleton, one tagged with two categories and one with
 * a single category. It then finds the file that received them by scanning every file under the
 * log directory for the first entry's text. The checks pin the file name pattern and tie the name
 * to its minute folder. They also confirm the entries appear in call order, with categories
 * rendered in brackets after the tag.
 */
package com.dalvetia.goldilocks.logging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.dalvetia.goldilocks.TestApplication;
import com.dalvetia.goldilocks.helpers.FileHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.EnumSet;

/** LogManager's general log: text entries land in the general file of the day, under LOGFILES. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class LogManagerTest {

    @Test
    public void textEntriesAreAppendedToTheGeneralLogOfTheDay() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        TestApplication.readyForLogging();

        LogManager.getInstance().logCategories("Probe", EnumSet.of(LogManager.LogCategory.UI, LogManager.LogCategory.ERROR), "first entry");
        LogManager.getInstance().log("Probe", LogManager.LogCategory.UAV, "second entry");

        File log = null;
        String content = "";
        for (File file : FileHelper.listAllFiles(FileHelper.getLogFilesDirectory())) {
            // ISO-8859-1 maps every byte to a char, so reading never fails on whatever bytes the
            // log holds.
            String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.ISO_8859_1);
            if (text.contains("Probe: [UI][Error] first entry")) {
                log = file;
                content = text;
            }
        }
        assertNotNull(log);
        // yyyy/MM_month/dd/<yyyy-MM-dd_HH.mm>/general_<yyyy-MM-dd_HH.mm>_DFD.log
        assertTrue(log.getName(), log.getName().matches("general_\\d{4}-\\d{2}-\\d{2}_\\d{2}\\.\\d{2}_DFD\\.log"));
        // The file name repeats its parent folder's minute stamp, so a log opened in one minute
        // sits in that same minute's folder.
        assertEquals("general_" + log.getParentFile().getName() + "_DFD.log", log.getName());
        // The second entry must come after the first; if it were missing, indexOf would give -1
        // and this would fail too.
        assertTrue(content, content.indexOf("Probe: [UAV] second entry") > content.indexOf("first entry"));
    }
}
