/*
 * Requests Android runtime permissions for an Activity and reports the outcome as a
 * PermissionResult posted on the event bus with the caller's request code. requestPermissions
 * posts granted at once below API 23, or when nothing is left to ask and no request is open.
 * Otherwise it asks the system, and the Activity must forward its permission callback to
 * onPermissionsResult, which posts the result. A permission that is already granted causes no
 * request.
 */
package com.dalvetia.goldilocks.helpers;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.dalvetia.goldilocks.logging.LogManager;

import java.util.ArrayList;

public class PermissionsHelper {

    private static final String TAG = "AppWidePermissionsHelper";

    public static final String[] requiredPermissions = {
            android.Manifest.permission.ACCESS_FINE_LOCATION,
            android.Manifest.permission.WRITE_EXTERNAL_STORAGE
    };


    private final Activity activity;

    public PermissionsHelper(Activity activity) {
        this.activity = activity;
    }

    public void requestPermissions(PermissionRequest request) {
        ArrayList<String> permissionsNeeded = new ArrayList<>();
        boolean requestPending = false;

        // Permissions are only required for android API >= 23 (6.0 Marshmallow)
        if (Build.VERSION.SDK_INT < 23) {
            EventBusHelper.post(new PermissionResult(request.requestCode).setGranted(true));
            return;
        }

        // Each permission falls into one of three cases. An already granted permission is skipped.
        // A denied one with no rationale to show is requested at once, alone. A denied one with a
        // rationale is collected and requested after the loop.
        for (String permission : request.permissions) {
            // Check the permission
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                // If no explanation should be shown
                if (!ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
                    // Request permission
                    ActivityCompat.requestPermissions(activity, new String[] {permission}, request.requestCode);
                    // This records that a system answer is still outstanding, which later prevents
                    // an immediate granted post.
                    requestPending = true;
                }
            }

            // If permission is still not granted and an explanation should be shown
            int check = ContextCompat.checkSelfPermission(activity, permission);
            // A check value of 0 is PackageManager.PERMISSION_GRANTED.
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permission) && check != 0) {
                // Add it to the permissions needed list
                permissionsNeeded.add(permission);
                LogManager.getInstance().log(TAG, LogManager.LogCategory.NONE,
                        "App permission " + permission +" not granted.");
            }
        }

        // An empty list posts granted only when no request from the loop is still open. Their
        // answers come later through onPermissionsResult with the same request code.
        if (permissionsNeeded.isEmpty()) {
            if (!requestPending) {
                EventBusHelper.post(new PermissionResult(request.requestCode).setGranted(true));
            }
        } else {
            // The collected permissions go out together in one array, so their answers arrive in
            // one onPermissionsResult call.
            ActivityCompat.requestPermissions(activity, permissionsNeeded.toArray(
                    new String[permissionsNeeded.size()]), request.requestCode);
        }

    }

    public void onPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        PermissionResult result = new PermissionResult(requestCode);

        // An empty grant array means the request was interrupted. It is reported as cancelled, and
        // granted stays false.
        if (grantResults.length < 1) {
            result.cancelled = true;
        } else {
            result.granted = true;

            for (int grantResult : grantResults) {
                // The non-short-circuit AND covers every entry, so a single denial makes the
                // result false: grant results {GRANTED, DENIED} give granted false.
                result.granted = (grantResult == PackageManager.PERMISSION_GRANTED) & result.granted;
            }

        }

        EventBusHelper.post(result);
    }

    /**
     * The request code is copied into the posted PermissionResult, so subscribers can match each
     * reply to its request.
     */
    public static class PermissionRequest {
        public String[] permissions;
        public int requestCode;

        public PermissionRequest(String[] permissions, int requestCode) {
            this.permissions = permissions;
            this.requestCode = requestCode;
        }
    }

    /**
     * cancelled false together with granted false means at least one permission in the reply was
     * denied.
     */
    public static class PermissionResult {
        public boolean cancelled;
        public boolean granted;
        public int requestCode;

        PermissionResult(int requestCode) {
            this.requestCode = requestCode;
        }

        PermissionResult setGranted(boolean granted) {
            this.granted = granted;
            return this;
        }

    }

}
