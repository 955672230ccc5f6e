/*
 * Shows the update prompt and, for direct installs, downloads and starts the APK install.
 * showUpdate picks a store dialog or an APK dialog; the APK dialog's download button starts an
 * OkHttp download whose network interceptor wraps the body in ProgressResponseBody. Progress,
 * errors and completion write shared fields on OkHttp threads and then post updateProgressView to
 * a main-thread Handler. Once the file is written, the dialog is dismissed and the APK goes to the
 * system installer only if FileHelper accepts its MD5 against the digest AppUpdater stored. One
 * dialog at a time is kept in the dialog field, which dismissDialog clears.
 */
package com.dalvetia.goldilocks.updater;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import com.delair.delairflightdeck.R;
import com.dalvetia.goldilocks.GoldilocksApplication;
import com.dalvetia.goldilocks.helpers.FileHelper;

import java.io.File;
import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import okio.BufferedSink;
import okio.Okio;

public class UpdateDialog {

    /**
     * Network callbacks run on OkHttp threads, so every view update is posted through this
     * main-looper Handler.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    private AlertDialog dialog;

    private int updateVersionCode = 0;

    private String versionName = "";

    private String downloadUrl = "";

    /**
     * True from resetProgress until the download either succeeds or fails; updateProgressView
     * turns the download button off while it is true.
     */
    private boolean downloading = false;

    /**
     * Floats, so the progress fraction is not cut down by integer division; they are written on
     * OkHttp threads and read on the main thread.
     */
    private float downloadedBytes = 0f;
    private float totalBytes = 0f;

    /**
     * Null means no error; set by onDownloadError and cleared by resetProgress.
     */
    private String errorMessage = null;

    public void showUpdate(AppCompatActivity activity, String name, int code, String url) {

        this.versionName = name;
        this.updateVersionCode = code;
        this.downloadUrl = url;

        // The store check comes first. For a non-store install with an empty URL, no dialog is
        // shown and the dialog field is left as it was.
        if (AppUpdater.isInstalledFromPlayStore(activity)) {
            showPlayStoreDialog(activity);
        } else if (!TextUtils.isEmpty(downloadUrl)) {
            showApkDialog(activity);
        }
    }

    void dismissDialog() {
        if (this.dialog != null) {
            this.dialog.dismiss();
            this.dialog = null;
        }
    }

    private void showPlayStoreDialog(AppCompatActivity activity) {

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setView(R.layout.dialog_app_update_playstore);

        // As a normal AlertDialog button, this opens the store listing and then lets the dialog
        // close.
        builder.setPositiveButton(R.string.update_playstore, (dialog, id) -> openPlayStore(dialog, id));
        builder.setNegativeButton(R.string.later, (dialog, id) -> ignoreClickOnClose(dialog, id));

        this.dialog = builder.create();
        // The dialog is shown before setDetailsText and the button lookups, because an
        // AlertDialog's views and buttons exist only once it has been created.
        this.dialog.show();

        // Set details text
        setDetailsText(this.dialog);
    }

    private void showApkDialog(AppCompatActivity activity) {

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setView(R.layout.dialog_app_update_apk);

        builder.setPositiveButton(R.string.start_download, (dialog, id) -> ignoreClick(dialog, id));
        builder.setNegativeButton(R.string.close, (dialog, id) -> dismissOnClick(dialog, id));
        // Back presses and outside touches cannot close it, so only the close button ends it.
        builder.setCancelable(false);

        this.dialog = builder.create();
        this.dialog.show();

        // Set download button click listener
        Button downloadBtn = this.dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        // The button's own listener is replaced after show(), so a click no longer runs
        // AlertDialog's handler, which would dismiss the dialog; the ignoreClick listener passed
        // to the builder never runs.
        downloadBtn.setOnClickListener(btn -> onDownloadClicked(btn));

        // Set details text
        setDetailsText(this.dialog);
    }

    private static void openPlayStore(DialogInterface dialog, int id) {
        openPlayStoreListing();
    }

    private static void ignoreClick(DialogInterface dialog, int id) {
        // ignore click to avoid dismissing the dialog
    }

    private static void ignoreClickOnClose(DialogInterface dialog, int id) {
        // ignore click simply to let the dialog be dismissed
    }

    /**
     * Closes the APK dialog, even while a download is still running.
     */
    private static void dismissOnClick(DialogInterface dialog, int id) {
        dialog.dismiss();
    }

    private void onDownloadClicked(View view) {
        startDownload();
    }

    /**
     * Runs on the main thread through the handler. It does nothing once the dialog is gone or a
     * view is missing, for example after a progress post arrives late.
     */
    private void updateProgressView() {

        if (this.dialog != null && this.dialog.isShowing()) {
            ProgressBar progress = this.dialog.findViewById(R.id.busy_bar);
            TextView progressText = this.dialog.findViewById(R.id.download_progress);
            Button positiveButton = this.dialog.getButton(DialogInterface.BUTTON_POSITIVE);
            if (progress == null || progressText == null || positiveButton == null) {
                return;
            }

            Resources resources = progressText.getResources();

            // With 512000 of 2048000 bytes, the fraction is 0.25 and the bar is set to 25.
            float fraction = this.downloadedBytes / this.totalBytes;
            progress.setProgress((int) (fraction * 100));

            // An error message takes priority over any progress text.
            if (this.errorMessage != null) {
                progressText.setTextColor(resources.getColor(R.color.red_darker_full));
                progressText.setText(resources.getString(R.string.error_plus_code, this.errorMessage));

            } else if (this.totalBytes > 0f && this.downloadedBytes > 0f) {
                progressText.setTextColor(resources.getColor(R.color.black));
                // Shows kilobytes: 512000 and 2048000 bytes become 500.0 and 2000.0.
                progressText.setText(resources.getString(R.string.update_speed_value, this.downloadedBytes / 1024, this.totalBytes / 1024));

            } else {
                progressText.setTextColor(resources.getColor(R.color.black));
                // Shown before the first bytes arrive, or when the length is unknown (-1), since
                // totalBytes must then be positive for the line above.
                progressText.setText(R.string.popup_update_connecting);
            }

            // Allow download button only when not already running
            positiveButton.setEnabled(!downloading);
        }
    }

    private void startDownload() {
        // resetProgress sets downloading to true first, so the posted refresh turns the button off
        // before the download starts.
        resetProgress();

        downloadApk();
    }

    private void downloadApk() {

        final Context context = GoldilocksApplication.getAppContext();

        // Each download builds a new client whose interceptor sends progress to
        // onDownloadProgress.
        OkHttpClient client = this.createClient((bytesRead, contentLength, done) -> {
            onDownloadProgress(bytesRead, contentLength, done);
        });

        // A leading slash is added when missing, so "builds/app.apk" becomes "/builds/app.apk"
        // before it is joined to the base URL.
        String path = this.downloadUrl.startsWith("/") ? this.downloadUrl : "/" + this.downloadUrl;
        // The update server is the one AppUpdater asked (setting goldilocks.update.url, as there).
        HttpUrl url = HttpUrl.parse(System.getProperty("goldilocks.update.url", "https://download.examplevendor.example") + path);

        // HttpUrl.parse returns null for a URL it cannot parse; the error is reported only when a
        // dialog exists to show it.
        if (url == null) {
            if (this.dialog != null) {
                onDownloadError(this.dialog.getContext().getString(R.string.popup_update_error_url_malformed));
            }
            return;
        }

        client.newCall(new Request.Builder().url(url).build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                onDownloadError(e.getLocalizedMessage());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                final ResponseBody responseBody = response.body();
                if (!response.isSuccessful() || responseBody == null) {
                    response.close();
                    // The HTTP status code becomes the error text, for example "404".
                    onDownloadError(new StringBuilder("").append(response.code()).toString());
                    return;
                }

                // The file has a fixed name in the public Downloads directory; any earlier copy is
                // deleted first, so old content is never left in place.
                final File updateFile = new File(Environment.getExternalStoragePublicDirectory(
                        Environment.DIRECTORY_DOWNLOADS), "exampleapp-update.apk");
                updateFile.delete();
                try (final BufferedSink sink = Okio.buffer(Okio.sink(updateFile))) {
                    // Writing the body drives the reads of ProgressResponseBody, so the progress
                    // callbacks fire while this loop runs.
                    sink.writeAll(response.body().source());
                } catch (IOException e) {
                    onDownloadError(e.getLocalizedMessage());
                    return;
                } finally {
                    // Runs on both the success path and the error path, so the response is always
                    // closed here.
                    response.close();
                }

                // The dismissal and the install check are both posted to the main thread and run
                // in that order.
                downloading = false;
                handler.post(() -> dismiss());
                handler.post(() -> installIfVerified(context, updateFile));
            }

            private void dismiss() {

                dismissDialog();
            }

            // Installs only when the file is not empty and FileHelper.checkMd5 accepts the digest
            // stored by AppUpdater.
            private static void installIfVerified(Context context, File updateFile) {
                SharedPreferences prefs = context.getSharedPreferences("app_updater", Context.MODE_PRIVATE);
                String digest = prefs.getString("digest", "");
                if (updateFile.length() > 0 && FileHelper.checkMd5(digest, updateFile.getPath())) {
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                        installApkLegacy(updateFile);
                    } else {
                        installApk(updateFile);
                    }
                }
            }
        });
    }

    /**
     * Called on the OkHttp thread for every read, and each call posts its own refresh to the main
     * thread.
     */
    private void onDownloadProgress(long bytesRead, long contentLength, boolean done) {
        this.downloadedBytes = bytesRead;
        this.totalBytes = contentLength;

        handler.post(() -> updateProgressView());
    }

    private void setDetailsText(AlertDialog dialog) {
        TextView details = dialog.findViewById(R.id.text);
        if (details != null) {
            Resources resources = details.getResources();
            // Fills the layout's text view with the version name and code saved by showUpdate.
            String text = resources.getString(R.string.popup_update_details, versionName, updateVersionCode);
            details.setText(text);
        }
    }

    private void resetProgress() {
        this.errorMessage = null;
        this.downloadedBytes = 0f;
        this.totalBytes = 0f;
        this.downloading = true;

        handler.post(() -> updateProgressView());
    }

    private void onDownloadError(String errorMessage) {
        this.errorMessage = errorMessage;
        this.downloading = false;

        handler.post(() -> updateProgressView());
    }

    //region static helpers

    private static OkHttpClient createClient(ProgressListener progressListener) {

        // A network interceptor sees the response as it comes off the network, so the wrapper
        // counts bytes as they arrive.
        return new OkHttpClient.Builder()
                .addNetworkInterceptor(chain -> intercept(progressListener, chain))
                .build();
    }

    private static Response intercept(ProgressListener progressListener, Interceptor.Chain chain) throws IOException {
        Response originalResponse = chain.proceed(chain.request());
        // Only the body is replaced with the counting wrapper; every other part of the response is
        // kept.
        return originalResponse.newBuilder()
                .body(new ProgressResponseBody(originalResponse.body(), progressListener))
                .build();
    }

    //#region open play store

    /**
     * Open the application page in the Google Play Store.
     */
    private static void openPlayStoreListing() {

        Context context = GoldilocksApplication.getAppContext();

        String appPackageName = context.getPackageName();
        try {
            Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName));
            // NEW_TASK is needed because the activity is started from the application context, not
            // from an activity.
            view.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(view);
        } catch (ActivityNotFoundException anfe) {
            Intent view = new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName));
            view.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(view);
        }
    }

    //#endregion

    //#region installation

    private static void installApkLegacy(File updateFile) {

        Context context = GoldilocksApplication.getAppContext();

        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(updateFile), "application/vnd.android.package-archive");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    private static void installApk(File updateFile) {

        Context context = GoldilocksApplication.getAppContext();

        Intent intent = new Intent(Intent.ACTION_VIEW);
        // getUriForFile throws IllegalArgumentException unless a provider with this authority
        // covers the file's path.
        Uri uri = androidx.core.content.FileProvider.getUriForFile(
                context,
                context.getApplicationContext().getPackageName() + ".file.provider",
                updateFile);
        intent.setDataAndType(uri, "application/vnd.android.package-archive");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION); // adds read permission to uri
        context.startActivity(intent);
    }

    //#endregion

    //#endregion
}
