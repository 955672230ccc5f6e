package com.dalvetia.goldilocks.models.firmware;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import com.delair.delairflightdeck.R;
import com.dalvetia.goldilocks.GoldilocksApplication;
import com.dalvetia.goldilocks.helpers.FileHelper;
import com.dalvetia.goldilocks.helpers.GeoUtils;
import com.dalvetia.goldilocks.logging.LogManager;
import com.dalvetia.goldilocks.models.FlightConstants;
import com.dalvetia.goldilocks.models.maintenance.BaseMaintenanceUpdater.DownloadError;
import com.dalvetia.goldilocks.models.maintenance.BaseMaintenanceUpdater.DownloadListener;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import okio.BufferedSink;
import okio.Okio;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Gets firmware updates from the update server and updates the respective firmware files.
 */
public class FirmwareUpdater {

    // Read for each updater rather than once per process, so it follows the external storage the
    // app has when the updater is made (the folder can be missing while storage is unmounted).
    private final File cacheDir =
            GoldilocksApplication.getAppContext().getExternalCacheDir();
    private static final Object lock = new Object();
    private final Map<String, String> fileNames;
    private OkHttpClient httpClient;
    private boolean retried;
    private boolean wifiDeclined;
    private boolean wifiAllowed;
    private boolean linkPending, linkMPending;

    /**
     * Create a new updater with default values for all parameters. Check for
     * updates by calling {@link FirmwareUpdater#checkForUpdates(Activity)}.
     */
    public FirmwareUpdater() {
        fileNames = new HashMap<>();
        retried = false;
        linkPending = false;
        linkMPending = false;
        wifiDeclined = false;
        wifiAllowed = true;
        httpClient = new OkHttpClient.Builder().connectTimeout(10, TimeUnit.SECONDS).writeTimeout(10, TimeUnit.SECONDS).readTimeout(60,
                TimeUnit.SECONDS).build();

        fileNames.put("ux11-",
                "ux11-" + FlightConstants.appVersion.toString() + ".tgc");
        fileNames.put("ux11m-",
                "ux11m-" + FlightConstants.bootloaderVersion.toString() + ".tgc");
        fileNames.put("link-",
                "link-" + FlightConstants.ctuVersion.toString() + ".tgc");
        fileNames.put("linkm-",
                "linkm-" + FlightConstants.sensorVersion.toString() + ".tgc");
    }

    public File findCachedFile(final String prefix, final String version, final String extension) {

        synchronized (lock) {
            final File obbDir =
                    GoldilocksApplication.getAppContext().getObbDir();

            if (obbDir == null) {
                return null;
            }

            final File[] updateFolders = obbDir.listFiles();

            if (updateFolders != null && updateFolders.length > 0) {
                putBooleanPref("from_play_store", true);
                // if we installed the updates from playstore and have an extension file
                for (final File updateFolder : updateFolders) {
                    if (!unpackZip(updateFolder)) {
                        // when unpacking went wrong, delete the remaining files
                        final File[] unpackedFiles = obbDir.listFiles();

                        if (unpackedFiles != null) {
                            for (final File unpackedFile : unpackedFiles) {
                                unpackedFile.delete();
                            }
                        }
                    }

                    updateFolder.delete();
                }
            }

            // then move all the unpacked files to the cache dir for us to use
            final File[] unpackedFiles = obbDir.listFiles();

            if (unpackedFiles != null) {
                for (final File unpackedFile : unpackedFiles) {
                    // then move the file
                    final File destinationFile =
                            new File(cacheDir + "/" + unpackedFile.getName());

                    try {
                        FileHelper.copyFile(unpackedFile, destinationFile);
                        unpackedFile.delete();
                    } catch (Exception e) {
                        LogManager.getInstance().logCategories(
                                "SystemUpdatesDownloader", EnumSet.of(
                                        LogManager.LogCategory.UPDATE,
                                        LogManager.LogCategory.ERROR),
                                "Error to move unzipped file: " + unpackedFile + " > " +
                                        destinationFile);
                    }
                }
            }

            String counterparts = extension;

            final File[] files = FileHelper.listMatchingFiles(cacheDir, counterparts);

            for (final File file : files) {
                if (file.isFile()) {
                    if (file.getName().startsWith(prefix + version)) {
                        LogManager.getInstance().log(
                                "SystemUpdatesDownloader", LogManager.LogCategory.UPDATE,
                                "Found the updatefile in the cache " + file.getAbsolutePath());
                        return file;
                    }
                }
            }
        }

        return null;
    }

    /**
     * The downloaded file is a zip package, unzip it!
     *
     * @param zipPackage is the zip file package that's holding the extracted files
     *
     * @return true or false, wether the zip could be unpacked or not
     */
    private boolean unpackZip(final File zipPackage) {
        try (final ZipFile zipFile = new ZipFile(zipPackage)) {
            final Enumeration<? extends ZipEntry> entries = zipFile.entries();

            while (entries.hasMoreElements()) {
                final ZipEntry entry = entries.nextElement();
                // use entry input stream:
                extractEntry(zipFile, entry, zipPackage.getParentFile().getPath() + "/");
            }

            final boolean result = unzipFile(zipPackage);
            LogManager.getInstance().log(
                    "SystemUpdatesDownloader", LogManager.LogCategory.UPDATE,
                    "Unpack done"
            );
            return result;
        } catch (Exception e) {
            LogManager.getInstance().log(
                    "SystemUpdatesDownloader", LogManager.LogCategory.UPDATE,
                    "Unpack failed"
            );
        }

        return false;
    }

    /**
     * Unzips the given file into its parent directory.
     *
     * @param zipFile is the zip file package that's holding the extracted files
     *
     * @return true or false on wether the unzipping was successful or not
     */
    private boolean unzipFile(final File zipFile) {
        ZipInputStream zipInputStream = null;
        FileOutputStream fileOutputStream = null;
        FileInputStream fileInputStream = null;
        boolean unzipReadyForDeleting = false;

        try {
            byte[] buffer = new byte[8192];
            int len;
            fileInputStream = new FileInputStream(zipFile);
            zipInputStream = new ZipInputStream(fileInputStream);
            ZipEntry zipEntry;

            while ((zipEntry = zipInputStream.getNextEntry()) != null) {
                LogManager.getInstance().log(
                        "SystemUpdatesDownloader",
                        LogManager.LogCategory.UPDATE, "Unzipping " + zipEntry.getName()
                );

                if (!zipEntry.isDirectory()) {
                    fileOutputStream =
                            new FileOutputStream(resolveEntryFile(zipFile.getParentFile(),
                                    zipEntry.getName()));

                    while ((len = zipInputStream.read(buffer)) != -1) {
                        fileOutputStream.write(buffer, 0, len);
                    }

                    fileOutputStream.close();
                    zipInputStream.closeEntry();
                }
            }

            unzipReadyForDeleting = true;
        } catch (Exception e) {
            //TODO handle this exception somehow
            LogManager.getInstance().log(
                    "SystemUpdatesDownloader", LogManager.LogCategory.UPDATE, "Unzip failed");
        } finally {
            // zip handlers
            if (zipInputStream != null) {
                try {
                    zipInputStream.close();
                } catch (IOException ignored) {
                    // we ignore closing issues when we reach this point
                }
            }

            if (fileOutputStream != null) {
                try {
                    fileOutputStream.close();
                } catch (IOException ignored) {
                    // we ignore closing issues when we reach this point
                }
            }

            if (fileInputStream != null) {
                try {
                    fileInputStream.close();
                } catch (IOException ignored) {
                    // we ignore closing issues when we reach this point
                }
            }
        }

        if (unzipReadyForDeleting) {
            return true;
        }

        return false;
    }

    /**
     * Method to unpack zip files and read it to the cache folder
     *
     * @param zipFile   is the zip file package that's holding the extracted files
     * @param entry     is the entry file given from the zipFile
     * @param targetDir for unpacking the files
     *
     * @throws IOException if we have output/input problems
     */
    private void extractEntry(final ZipFile zipFile, final ZipEntry entry, String targetDir)
            throws IOException {
        if (entry.isDirectory()) {
            ensureDirectory(resolveEntryFile(new File(targetDir), entry.getName()));
            return;
        }

        final File targetFile = resolveEntryFile(new File(targetDir), entry.getName());

        if (!targetFile.getParentFile().exists()) {
            ensureDirectory(targetFile.getParentFile());
        }

        final BufferedInputStream bis = new BufferedInputStream(zipFile.getInputStream(entry));
        final BufferedOutputStream bos =
                new BufferedOutputStream(new FileOutputStream(targetFile));

        int readByte;
        byte[] buffer = new byte[1024];
        LogManager.getInstance().log(
                "SystemUpdatesDownloader",
                LogManager.LogCategory.UPDATE, "Preparing to unzip " + entry.getName()
        );

        try {
            while ((readByte = bis.read(buffer)) != -1) {
                bos.write(buffer, 0, readByte);
            }
        } catch (final IOException ioException) {
            // if anything went wrong, try to delete the target file
            targetFile.delete();
            LogManager.getInstance().log(
                    "SystemUpdatesDownloader", LogManager.LogCategory.UPDATE, "Unzip failed");
        } finally {
            // then close the streams
            bos.flush();
            bos.close();
            bis.close();
        }
    }

    /**
     * Resolves a zip entry name against the given directory, making sure the result stays
     * inside that directory.
     *
     * @param baseDir   is the directory the entry is unpacked into
     * @param entryName is the name of the zip entry
     *
     * @return the file the entry is unpacked to
     *
     * @throws IOException if the entry would be unpacked outside of the directory
     */
    private static File resolveEntryFile(final File baseDir, final String entryName)
            throws IOException {
        final File target = new File(baseDir, entryName);
        final String basePath = baseDir.getCanonicalPath();
        final String targetPath = target.getCanonicalPath();

        if (!targetPath.equals(basePath) && !targetPath.startsWith(basePath + File.separator)) {
            throw new IOException("Zip entry outside of target dir: " + entryName);
        }

        return target;
    }

    /**
     * Method to create new directories for new unzipped files
     *
     * @param fileDir represents the unpacked file
     */
    private void ensureDirectory(final File fileDir) {
        if (fileDir.exists()) {
            return;
        }

        if (!fileDir.mkdirs()) {
            throw new RuntimeException("Can not create dir " + fileDir);
        }
    }

    /**
     * Download an update for the type of updates set for this updater.
     *
     * @param prefix   is the prefix to the version of the update file
     * @param version  is the version of the update file
     * @param listener informs about download success.
     */
    public void startUpdate(

            final String prefix, final String version, final String extension,
            final DownloadListener listener, final Activity activity, final boolean allowWifi
    ) {
        final Context context =
                GoldilocksApplication.getAppContext();

        final WeakReference<Activity> activityRef = new WeakReference<>(activity);

        new Thread(new Runnable() {
            @Override
            public void run() {
                synchronized (lock) {
                    // check if there is already an update file
                    File updateFile = FirmwareUpdater.this.findCachedFile(
                            prefix,
                            version,
                            extension
                    );

                    String md5checksum = "";

                    if (updateFile != null) {
                        // if yes, compute the md5 checksum (we don't want to play with corrupted files)
                        md5checksum = FileHelper.computeMd5(
                                cacheDir + "/" + updateFile.getName());
                        String expectedMd5 = context.getSharedPreferences(
                                "app_updater", Context.MODE_PRIVATE).getString(
                                "md5" + prefix, "");
                        boolean playStoreUpdate = context.getSharedPreferences(
                                "app_updater", Context.MODE_PRIVATE).getBoolean(
                                "from_play_store", false);

                        if (!md5checksum.equals(expectedMd5) && !playStoreUpdate) {
                            LogManager.getInstance().logCategories(
                                    "SystemUpdatesDownloader", EnumSet.of(
                                            LogManager.LogCategory.UPDATE,
                                            LogManager.LogCategory.ERROR),
                                    "File " + updateFile.getName() + " has a md5 of " +
                                            md5checksum + " while we expected this to have a md5 of " +
                                            expectedMd5 + " so the file is deleted to be downloaded again"
                            );
                            // if it is wrong or not defined, delete the file, and get a new one!
                            updateFile.delete();
                            updateFile = null;
                        }
                    }

                    FirmwareUpdater.this.deleteOldFiles(prefix, version);

                    if (updateFile != null) {
                        // if there's a valid update file, we are ready to update
                        if (listener != null) {
                            listener.onSuccess();
                        }

                        FirmwareUpdater.this.putStringPref(
                                "md5" + prefix, md5checksum);
                    } else {
                        // start a download of the update file
                        FirmwareUpdater.this.fetchUpdate(prefix, listener, activityRef,
                                allowWifi);
                    }
                }
            }
        }).start();
    }

    /**
     * Starts the update process for each of the possible update types. Since there may be multiple
     * background operations, this function only shows a warning on the fly if there are
     * problems.
     *
     * @param activity For the warning message.
     */
    public void checkForUpdates(final Activity activity) {
        if (!(linkPending || linkMPending)) {
            final WeakReference<Activity> activityRef = new WeakReference<>(activity);

            // while downloads are pending, we don't want to start them again
            linkPending = true;
            linkMPending = true;

            if (!GeoUtils.isLinkingDisabled()) {
                // update listener for link downloads
                DownloadListener linkListener = new DownloadListener() {
                    @Override
                    public void onSuccess() {
                        FirmwareUpdater.this.clearLinkPending();
                    }

                    @Override
                    public void onCancelled() {
                        FirmwareUpdater.this.clearLinkPending();
                    }

                    @Override
                    public void onFailure(DownloadError error) {
                        if (!FirmwareUpdater.this.retried) {
                            FirmwareUpdater.this.retried = true;
                            FirmwareUpdater.this.showUpdateWarning(activityRef);
                        } else {
                            FirmwareUpdater.this.retried = false;
                        }

                        FirmwareUpdater.this.clearLinkPending();
                    }
                };

                FirmwareUpdater.this.startUpdate(
                        "linkm-",
                        FlightConstants.sensorVersion.toString(),
                        "tgc",
                        null,
                        activity,
                        false
                );

                FirmwareUpdater.this.startUpdate(
                        "link-",
                        FlightConstants.ctuVersion.toString(),
                        "tgc",
                        linkListener,
                        activity,
                        false
                );

                // update listener for UX11 downloads
                DownloadListener uxListener = new DownloadListener() {
                    @Override
                    public void onSuccess() {
                        FirmwareUpdater.this.clearLinkMPending();
                    }

                    @Override
                    public void onCancelled() {
                        FirmwareUpdater.this.clearLinkMPending();
                    }

                    @Override
                    public void onFailure(DownloadError error) {
                        if (!FirmwareUpdater.this.retried) {
                            FirmwareUpdater.this.retried = true;
                            FirmwareUpdater.this.showUpdateWarning(activityRef);
                        } else {
                            FirmwareUpdater.this.retried = false;
                        }

                        FirmwareUpdater.this.clearLinkMPending();
                    }
                };

                FirmwareUpdater.this.startUpdate(
                        "ux11m-",
                        FlightConstants.bootloaderVersion.toString(),
                        "tgc",
                        null,
                        activity,
                        false
                );

                FirmwareUpdater.this.startUpdate(
                        "ux11-",
                        FlightConstants.appVersion.toString(),
                        "tgc",
                        uxListener,
                        activity,
                        true
                );
            }
        }
    }

    /**
     * Resets the linking pending indicator flag.
     */
    private void clearLinkPending() {
        linkPending = false;
    }

    /**
     * Resets the linkM pending indicator flag.
     */
    private void clearLinkMPending() {
        linkMPending = false;
    }

    /**
     * Shows a warning to the user that an update has defects.
     *
     * @param activityRef Maybe empty weak reference to the activity that shall take the resemponsibility.
     */
    private void showUpdateWarning(final WeakReference<Activity> activityRef) {
        if (activityRef.get() == null) {
            return;
        }

        activityRef.get().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Activity activity = activityRef.get();
                if (activity != null) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    builder.setView(
                            android.view.View.inflate(activity, R.layout.dialog_update_device, null));
                    builder.setIcon(R.drawable.ic_warning_24dp);
                    builder.setTitle(R.string.warning);

                    if (activity.isFinishing() || activity.isDestroyed()) {
                        return;
                    }

                    AlertDialog dialog = builder.create();
                    dialog.setCancelable(true);
                    dialog.show();
                }
            }
        });
    }

    /**
     * Deletes files whose versions are different from the current version. *
     *
     * @param prefix  is the prefix of each new download file
     * @param version defines the uas version for each new download file
     */
    private void deleteOldFiles(final String prefix, final String version) {
        if (cacheDir == null) {
            return;
        }

        final File[] files = cacheDir.listFiles();

        if (files != null) {
            for (int ii = 0; ii < files.length; ++ii) {
                final String name = files[ii].getName();

                if (name.startsWith(prefix) && !name.contains(version)) {
                    files[ii].delete();
                }
            }
        }
    }

    /**
     * Contacts the update server and downloads the list of updates.
     *
     * @param prefix   is the prefix of the file and later on of the stored file in the cache dir
     * @param listener is to be informed about the success.
     */
    private void fetchUpdate(final String prefix, final DownloadListener listener,
                             WeakReference<Activity> activity, boolean wifi) {
        HashMap<String, UpdateEntry> updates = this.parseUpdateList(this.fetchUpdateList());

        if (updates == null || updates.isEmpty()) {
            // inform the listener about the connection failure.
            LogManager.getInstance().logCategories(
                    "SystemUpdatesDownloader",
                    EnumSet.of(
                            LogManager.LogCategory.UPDATE,
                            LogManager.LogCategory.ERROR),
                    "Cannot download update list"
            );

            if (listener != null) {
                listener.onFailure(DownloadError.NO_CONNECTION);
            }

            this.wifiAllowed = wifi;
            return;
        }

        // get the designated update file.
        UpdateEntry entry = updates.get(prefix);

        // we didn't find it, just return.
        if (entry == null) {
            LogManager.getInstance().logCategories(
                    "SystemUpdatesDownloader",
                    EnumSet.of(
                            LogManager.LogCategory.UPDATE,
                            LogManager.LogCategory.ERROR),
                    "Cannot find any update file with prefix: " + prefix
            );

            if (listener != null) {
                listener.onFailure(DownloadError.NO_CONNECTION);
            }
        } else {
            // and if we found the one we need, start the download.
            if (this.fileNames.get(prefix).equals(entry.fileName)) {
                this.checkNetworkAndDownload(prefix, entry, activity, listener);
            }
        }

        this.wifiAllowed = wifi;
    }

    /**
     * Checks if the system is on cellular network. If yes, it warns the user and give him/her the
     * option to download it now without wifi or to not download it.
     *
     * @param prefix   is the prefix of the file and later on of the stored file in the cache dir
     * @param entry    is the UpdateEntry that was noticed from the tgc-servers for the given
     *                 firmwaretype
     * @param activity holds the activity that must launch this warning
     * @param listener is to be informed about the success.
     */
    private void checkNetworkAndDownload(final String prefix, final UpdateEntry entry,
                                         final WeakReference<Activity> activity,
                                         final DownloadListener listener) {
        final Activity activeActivity =
                activity.get();

        if (activeActivity == null) {
            if (listener != null) {
                listener.onCancelled();
            }
            return;
        }

        final ConnectivityManager connectivityManager =
                (ConnectivityManager) activeActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = null;

        if (connectivityManager != null) {
            activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        }

        // download the file if the device is on Wifi or if there is no connection info.
        if (activeNetworkInfo == null || !activeNetworkInfo.isConnected() ||
                activeNetworkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
            this.downloadFile(prefix, entry, listener);
            return;
        }

        final Handler handler = new Handler(Looper.getMainLooper());

        // if the system is on measured network, only download if the user allows it.
        Runnable bgPositiveAction = new Runnable() {
            public void run() {
                synchronized (FirmwareUpdater.this) {
                    if (FirmwareUpdater.this.wifiAllowed) {
                        FirmwareUpdater.this.wifiAllowed = false;

                        final Activity innerActivity = activity.get();

                        if (innerActivity != null) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(innerActivity);

                            builder.setMessage(
                                    innerActivity.getString(R.string.maintenance_update_download_no_wifi));
                            builder.setPositiveButton(
                                    R.string.yes,
                                    (dialog, which) -> proceedWithDownload(prefix, entry, listener, dialog, which)
                            );
                            builder.setNegativeButton(
                                    R.string.no,
                                    (dialog, which) -> declineDownload(listener, dialog, which)
                            );
                            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(final DialogInterface di) {
                                    FirmwareUpdater.this.wifiDeclined = false;
                                    if (listener != null) {
                                        listener.onCancelled();
                                    }
                                }
                            });

                            if (innerActivity.isFinishing() || innerActivity.isDestroyed()) {
                                return;
                            }

                            AlertDialog dialog = builder.create();
                            dialog.show();
                        }
                    } else {
                        if (FirmwareUpdater.this.wifiDeclined) {
                            FirmwareUpdater.this.downloadFile(prefix, entry, listener);
                        }
                    }
                }
            }

            private void proceedWithDownload(
                    String prefix,
                    UpdateEntry entry,
                    DownloadListener listener, DialogInterface dialog, int which
            ) {
                FirmwareUpdater.this.downloadFile(prefix, entry, listener);
                FirmwareUpdater.this.wifiDeclined = true;
            }

            private void declineDownload(
                    DownloadListener listener, DialogInterface dialog, int which
            ) {
                FirmwareUpdater.this.wifiDeclined = false;
                if (listener != null) {
                    listener.onCancelled();
                }
            }
        };

        handler.post(bgPositiveAction);

    }

    private void downloadFile(final String prefix, final UpdateEntry entry,
                              final DownloadListener listener) {
        new Thread() {
            @Override
            public void run() {
                synchronized (lock) {
                    // see if the file already exists.
                    File file = new File(cacheDir, FirmwareUpdater.this.fileNames.get(prefix));

                    if (file.exists()) {
                        LogManager.getInstance().logCategories(
                                "SystemUpdatesDownloader", EnumSet.of(
                                        LogManager.LogCategory.UPDATE,
                                        LogManager.LogCategory.ERROR),
                                "Trying to download file " + file.getName() + " that already exists"
                        );

                        if (listener != null) {
                            listener.onSuccess();
                        }

                        FirmwareUpdater.this.putStringPref(
                                "md5" + prefix, entry.digest);
                        return;
                    }

                    LogManager.getInstance().log(
                            "SystemUpdatesDownloader",
                            LogManager.LogCategory.UPDATE, "Downloading " + file.getName()
                    );

                    String url = entry.url;

                    if (!url.startsWith("/")) {
                        url = "/" + url;
                    }

                    // Create request for remote resource. The system property lets a run or
                    // test point the firmware server at another host.
                    Request request = new Request.Builder().url(
                            System.getProperty("goldilocks.firmware.url", "https://download.updates.example") + url).build();

                    ResponseBody body = null;
                    BufferedSink sink = null;
                    Response response;

                    try {
                        response = FirmwareUpdater.this.httpClient.newCall(request).execute();

                        try {
                            // open the stream to the remote resource.
                            if (response.isSuccessful()) {
                                body = response.body();
                            } else {
                                LogManager.getInstance().logCategories(
                                        "SystemUpdatesDownloader",
                                        EnumSet.of(
                                                LogManager.LogCategory.UPDATE,
                                                LogManager.LogCategory.ERROR
                                        ),
                                        "Download error on calling the httpclient of file " +
                                                file.getName() + ": " + response
                                );

                                if (listener != null) {
                                    listener.onFailure(DownloadError.NO_CONNECTION);
                                }

                                response.close();
                                return;
                            }

                            if (body != null) {
                                // create the destination file.
                                sink = Okio.buffer(Okio.sink(file));
                                // copy the content to the destination file.
                                sink.writeAll(body.source());
                                sink.flush();

                                // scan the file.
                                FileHelper.scanFile(file);

                                // read the md5 checksum of the file.
                                String md5checksum =
                                        FileHelper.computeMd5(
                                                cacheDir + "/" + entry.fileName);

                                // is the md5 checksum correct?
                                if (!md5checksum.equals(entry.digest)) {
                                    LogManager.getInstance().log(
                                            "SystemUpdatesDownloader", LogManager.LogCategory.UPDATE, "The md5 encryption is wrong: " +
                                                    md5checksum + " while " + "we expect it to be " +
                                                    entry.digest + " for the file " + entry.fileName
                                    );

                                    // if it is wrong or not defined, delete the file.
                                    if (listener != null) {
                                        listener.onFailure(DownloadError.INVALID_FILE);
                                    }

                                    file.delete();
                                } else {
                                    // if all is correct, inform the log and the listener.
                                    LogManager.getInstance().log(
                                            "SystemUpdatesDownloader", LogManager.LogCategory.UPDATE, "The firmware update file " +
                                                            entry.fileName + " has been successfully " +
                                                            "downloaded. It was " + file.length() + " bytes"
                                    );

                                    if (listener != null) {
                                        listener.onSuccess();
                                    }

                                    FirmwareUpdater.this.putStringPref(
                                            "md5" + prefix, entry.digest);

                                    FirmwareUpdater.this.putBooleanPref("from_play_store", false);
                                }
                            }
                        } catch (Throwable bodyThrowable) {
                            if (response != null) {
                                try {
                                    response.close();
                                } catch (Throwable responseThrowable) {
                                    bodyThrowable.addSuppressed(responseThrowable);
                                }
                            }
                            throw bodyThrowable;
                        }

                        if (response != null) {
                            response.close();
                        }
                    } catch (Exception e) {
                        LogManager.getInstance().logCategories(
                                "SystemUpdatesDownloader",
                                EnumSet.of(
                                        LogManager.LogCategory.UPDATE,
                                        LogManager.LogCategory.ERROR
                                ),
                                "Download exception on the download of file " + file.getName() +
                                        ": " + e.getMessage()
                        );
                        e.printStackTrace();

                        // inform the listener too.
                        if (listener != null) {
                            listener.onFailure(DownloadError.NO_CONNECTION);
                        }

                    } finally {

                        if (body != null) {
                            body.close();
                        }

                        if (sink != null) {
                            try {
                                sink.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }
        }.start();
    }

    /**
     * Access the tgc update server and downloads the list of all tgc updates.
     *
     * @return Returns the list of all updates or null if the list could not be fetched (most likely because of connection
     * failure).
     */
    private JSONArray fetchUpdateList() {
        // create a GET request to the path with JSON return format (server as in downloadFile).
        Request request = new Request.Builder().url(
                System.getProperty("goldilocks.firmware.url", "https://download.updates.example") + "/?dir=uas_bin").addHeader("Accept", "application/json").build();

        ResponseBody body = null;
        Response response;

        try {
            response = this.httpClient.newCall(request).execute();

            try {
                // fetch the JSON payload from the response.
                if (!response.isSuccessful()) {
                    throw new IOException("Unexpected response: " + response);
                }

                body = response.body();

                if (body != null) {
                    String jsonPayload = body.string();
                    JSONObject json = new JSONObject(jsonPayload);
                    JSONArray data = json.getJSONArray("data");
                    response.close();

                    return data;
                } else {
                    response.close();
                    return null;
                }
            } catch (Throwable responseThrowable) {
                if (response != null) {
                    try {
                        response.close();
                    } catch (Throwable bodyThrowable) {
                        responseThrowable.addSuppressed(bodyThrowable);
                    }
                }
                throw responseThrowable;
            }
        } catch (IOException | JSONException e) {
            LogManager.getInstance().logCategories(
                    "SystemUpdatesDownloader",

                    EnumSet.of(LogManager.LogCategory.UPDATE, LogManager.LogCategory.ERROR),
                    "Failed to download updates: " + e.getMessage()
            );

            e.printStackTrace();
        } finally {
            if (body != null) {
                body.close();
            }
        }

        return null;
    }

    /**
     * Parses the list of updates received from the update server as JSON. The update list must
     * contain information about all file names, urls, etc.
     *
     * @param array Raw JSON data to be parsed.
     *
     * @return The list of update entries, mapped to the prefixes of their file names. The map
     * is empty if no update list is given.
     */
    private HashMap<String, UpdateEntry> parseUpdateList(JSONArray array) {
        HashMap<String, UpdateEntry> result = new HashMap<>();

        if (array == null) {
            return result;
        }

        ArrayList<UpdateEntry> updates = new ArrayList<>(array.length());

        // parse all array items into update array objects.
        for (int ii = 0; ii < array.length(); ++ii) {
            try {
                updates.add(new UpdateEntry(array.getJSONObject(ii)));
            } catch (JSONException e) {
                LogManager.getInstance().logCategories(
                        "SystemUpdatesDownloader",
                        EnumSet.of(
                                LogManager.LogCategory.UPDATE,
                                LogManager.LogCategory.ERROR),
                        "JSON Parsing error on a system update: " + e.getMessage() +
                                " on the data: " + array.toString()
                );
            }
        }

        // sort the received updates into the HashMap
        for (UpdateEntry entry : updates) {
            if (entry.fileName == null || entry.digest == null || entry.url == null) {
                // check if entry is valid.
                continue;
            }

            for (String type : this.fileNames.keySet()) {
                // add the update if it is of the required type.
                if (entry.fileName.equals(this.fileNames.get(type))) {
                    result.put(type, entry);
                    break;
                }
            }
        }

        return result;
    }

    /**
     * Helper method to easily write values to the app updater preferences.
     *
     * @param key   Key of the entry.
     * @param value Value of the entry.
     */
    private void putStringPref(String key, String value) {
        GoldilocksApplication.getAppContext()
                .getSharedPreferences("app_updater", Context.MODE_PRIVATE).edit().putString(key,
                value).apply();
    }

    /**
     * Helper method to easily write values to the app updater preferences.
     *
     * @param key   Key of the entry.
     * @param value Value of the entry.
     */
    private void putBooleanPref(String key, boolean value) {
        GoldilocksApplication.getAppContext()
                .getSharedPreferences("app_updater", Context.MODE_PRIVATE).edit().putBoolean(key,
                value).apply();
    }

    /**
     * Data type containing information about an update as fetched from the JSON list.
     */
    private static class UpdateEntry {
        final String fileName;
        final String digest;
        public final String url;

        /**
         * Parses JSON object into the data type.
         *
         * @param json JSONObject with the update data.
         *
         * @throws JSONException if parsing failed.
         */
        UpdateEntry(JSONObject json) throws JSONException {
            this.fileName = json.getString("filename");
            this.digest = json.getString("digest");
            this.url = json.getString("url");
        }
    }


}
