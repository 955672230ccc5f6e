/*
 * Checks a release server for newer builds of the app and later offers them through UpdateDialog.
 * checkForUpdates sends an asynchronous OkHttp request and parses the JSON release list with Gson.
 * For the matching asset with the highest build number, it stores the build, version label,
 * download URL and digest in the "app_updater" shared preferences. showUpdateDialog later reads
 * those preferences and shows the dialog if the stored build is newer than the installed version
 * code. isInstalledFromPlayStore lets UpdateDialog choose between a store prompt and a direct APK
 * download.
 */
package com.dalvetia.goldilocks.updater;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import com.dalvetia.goldilocks.GoldilocksApplication;
import com.dalvetia.goldilocks.logging.LogManager;
import com.dalvetia.goldilocks.models.release.ReleaseAsset;
import com.dalvetia.goldilocks.models.release.ReleaseResponse;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.io.IOException;
import java.util.regex.Pattern;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class AppUpdater {

    /**
     * The first group captures the version part and the second the trailing build number;
     * "exampleapp-android-1.2-345.apk" gives "1.2" and "345".
     */
    public static final Pattern APK_NAME_PATTERN = Pattern.compile("exampleapp-android-(.*)-(\\d+)\\.apk");

    private final UpdateDialog updateDialog = new UpdateDialog();

    /**
     * Set once a dialog has been requested and never reset, so later calls on the same instance
     * return at once.
     */
    private boolean updateShown = false;

    public void checkForUpdates() {

        // Taken from the static application context, which is null before
        // GoldilocksApplication.onCreate sets it.
        final Context context = GoldilocksApplication.getAppContext();

        OkHttpClient client = new OkHttpClient();

        // The system property lets a run or test point the check at another server.
        Request request = new Request.Builder()
                .url(System.getProperty("goldilocks.update.url", "https://download.examplevendor.example"))
                .addHeader("Accept", "application/json")
                .build();

        LogManager.getInstance().log("AppUpdater", LogManager.LogCategory.APPLICATION,
                "Check new ExampleApp updates from examplevendor...");
        // enqueue runs the callback on an OkHttp worker thread, so this code only writes
        // preferences and logs and does not touch views.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                LogManager.getInstance().logException("AppUpdater", e, "Failed to retrieve ExampleApp last releases.");
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                ResponseBody responseBody = response.body();
                // A failed status or a missing body returns before the clear below, so the release
                // info stored earlier is kept.
                if (!response.isSuccessful() || responseBody == null) {
                    if (responseBody != null) {
                        responseBody.close();
                    }
                    return;
                }

                // clear the stored release info before reading the new releases
                context.getSharedPreferences("app_updater", Context.MODE_PRIVATE)
                        .edit()
                        .remove("last_build")
                        .remove("last_version_name")
                        .remove("last_build_url")
                        .remove("digest")
                        .apply();

                // The keys were cleared just above, and apply() changes the in-memory preferences
                // at once, so last_build reads 0 for the first matching asset. The loop then keeps
                // the highest build: builds 12, 15 and 14 leave 15 stored.
                try {
                    ReleaseResponse releasesResponse = new Gson().fromJson(responseBody.string(), ReleaseResponse.class);
                    for (ReleaseAsset asset : releasesResponse.getAssets()) {

                        // Assets for which matchesVersion() is false are never stored.
                        if (!asset.matchesVersion()) {
                            continue;
                        }
                        if (context.getSharedPreferences("app_updater", Context.MODE_PRIVATE).getInt("last_build", 0) < asset.getBuildNumber()) {

                            context.getSharedPreferences("app_updater", Context.MODE_PRIVATE)
                                    .edit()
                                    .putString("last_version_name", asset.getVersionLabel())
                                    .putInt("last_build", asset.getBuildNumber())
                                    .putString("last_build_url", asset.getDownloadUrl())
                                    .putString("digest", asset.getDigest())
                                    .apply();
                        }
                    }
                } catch (JsonSyntaxException | NumberFormatException e) {
                    // Both malformed JSON and a NumberFormatException end up here; assets stored
                    // before the error stay stored, since each one is applied on its own.
                    LogManager.getInstance().logException("AppUpdater", e, "Failed to retrieve ExampleApp last releases.");
                }
            }
        });
    }

    /**
     * Reads only what checkForUpdates stored; if that check has not finished or found nothing, the
     * build reads 0 and no dialog appears.
     */
    public void showUpdateDialog(AppCompatActivity activity) {
        if (updateShown) {
            return;
        }
        SharedPreferences prefs = GoldilocksApplication.getAppContext().getSharedPreferences("app_updater", Context.MODE_PRIVATE);

        String versionName = prefs.getString("last_version_name", "");
        int versionCode = prefs.getInt("last_build", 0);
        String downloadUrl = prefs.getString("last_build_url", "");

        // With 120 stored and 118 installed, the dialog is shown; an equal or lower build shows
        // nothing and leaves updateShown false, so a later call can try again.
        if (versionCode > getInstalledVersionCode()) {
            updateDialog.showUpdate(activity, versionName, versionCode, downloadUrl);
            // Set even when UpdateDialog shows nothing, which happens when the app is not a store
            // install and the stored URL is empty.
            updateShown = true;
        }
    }

    public void dismissUpdateDialog() {
        updateDialog.dismissDialog();
    }

    /**
     * Returns 0 when the package lookup fails, which makes any stored build above 0 count as
     * newer.
     */
    private static int getInstalledVersionCode() {
        Context context = GoldilocksApplication.getAppContext();
        int version = 0;
        try {
            version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("AppUpdater", "Failed to retrieve app version code.", e);
        }
        return version;
    }

    /**
     * Check if the app was installed by a store.
     *
     * @param context context used to api calls
     * @return true, if an installer other than a package installer or adb is recorded, otherwise false.
     */
    /* package */ static boolean isInstalledFromPlayStore(Context context) {

        if (context == null) {
            return false;
        }
        try {
            String installer = context.getPackageManager()
                    .getInstallerPackageName(context.getPackageName());
            LogManager.getInstance().log("AppUpdater", LogManager.LogCategory.APPLICATION, "Checking if the app is installed via google play store, this is the installer: " + installer);
            // A null or empty installer name counts as not installed from a store.
            if (TextUtils.isEmpty(installer)) {
                return false;
            }
            // Any other non-empty installer name is treated as a store unless one of the checks
            // below clears it.
            boolean isFromPlayStore = true;

            try {
                //Android N - 7.0 and above
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    // These platform package installer names mark a manual APK install only on API
                    // 24 and later; on older versions they still count as a store.
                    if (TextUtils.equals(installer, "com.google.android.packageinstaller")
                            || TextUtils.equals(installer, "com.android.packageinstaller")) {
                        isFromPlayStore = false;
                    }
                }
            } catch (Throwable e) {
                // A failure while checking the version or the names counts as a store install.
                return true;
            }
            try {
                // An install through adb is never treated as a store install.
                if (TextUtils.equals(installer, "adb")) {
                    isFromPlayStore = false;
                }
            } catch (Throwable e) {
                // ignored
            }

            return isFromPlayStore;
        } catch (Throwable e) {
            // ignored
        }
        // Reached only when reading the installer name or logging it throws.
        return false;
    }
}
