package com.dalvetia.goldilocks.models.firmware;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.net.ConnectivityManager;

import com.dalvetia.goldilocks.GoldilocksApplication;
import com.dalvetia.goldilocks.helpers.FileHelper;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Firmware packages delivered as a Play Store expansion file are unpacked into the cache, and a
 * package is found there by its prefix, version and extension.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class FirmwareUpdaterTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void expansionPackagesAreUnpackedAndFoundByPrefixAndVersion() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Robolectric has no expansion-file folder, so the app context gets one.
        File obbDir = folder.newFolder("obb");
        Context withObb = new ContextWrapper(app) {
            @Override
            public File getObbDir() {
                return obbDir;
            }
        };
        // GoldilocksApplication.onCreate is not run here; the updater only needs its app context.
        Field context = GoldilocksApplication.class.getDeclaredField("appContext");
        context.setAccessible(true);
        context.set(null, withObb);
        FileHelper.getBaseDirectory(app);
        // LogManager logs the active network when it opens its first file; Robolectric's default
        // one has no type name, so the test runs without a network.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(null);

        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(obbDir, "main.1.obb")))) {
            for (String name : new String[]{"ux11-V6.1.4.9.tgc", "ux11m-V6.1.4.9.tgc"}) {
                zip.putNextEntry(new ZipEntry(name));
                zip.write(name.getBytes(StandardCharsets.US_ASCII));
                zip.closeEntry();
            }
        }
        // A package of an older version is already in the cache.
        File cacheDir = app.getExternalCacheDir();
        new FileOutputStream(new File(cacheDir, "ux11-V6.1.4.8.tgc")).close();

        FirmwareUpdater updater = new FirmwareUpdater();
        File found = updater.findCachedFile("ux11-", "V6.1.4.9", "tgc");

        assertEquals(new File(cacheDir, "ux11-V6.1.4.9.tgc"), found);
        assertEquals(0, obbDir.listFiles().length);
        assertTrue(new File(cacheDir, "ux11m-V6.1.4.9.tgc").isFile());
        assertEquals("ux11m-V6.1.4.9.tgc", updater.findCachedFile("ux11m-", "V6.1.4.9", "tgc").getName());
        assertNull(updater.findCachedFile("link-", "V6.1.4.9", "tgc"));
    }
}
