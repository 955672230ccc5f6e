/*
 * Asks the user to turn on device location through a dialog that back presses and outside touches
 * cannot dismiss. The positive button passes the stored context to GeoUtils.enableLocation, and
 * the negative button only logs the choice.
 */
package com.dalvetia.goldilocks.ui.dialogs;

import android.content.Context;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import com.delair.delairflightdeck.R;
import com.dalvetia.goldilocks.helpers.GeoUtils;
import com.dalvetia.goldilocks.logging.LogManager;

public final class EnableGpsDialog {

    /**
     * Used both to build the dialog and later by onOk, so it must still be usable when the user
     * answers.
     */
    private final Context context;

    public EnableGpsDialog(Context context) {
        this.context = context;
    }

    /**
     * Builds and shows a dialog which allows user to enable device location.
     */
    public void show() {
        LogManager.getInstance().log("EnableGpsDialog", LogManager.LogCategory.UI, "Requesting user to enable device location");
        // Built and shown in one chain; no reference is kept, so callers cannot dismiss it
        // themselves.
        new AlertDialog.Builder(context)
                .setCancelable(false)
                .setMessage(R.string.dialog_enable_gps_message)
                .setNegativeButton(R.string.cancel, EnableGpsDialog::onCancel)
                .setPositiveButton(R.string.dialog_enable_gps_ok_btn, this::onOk)
                .show();
    }

    private static void onCancel(DialogInterface dialogInterface, int i) {
        LogManager.getInstance().log("EnableGpsDialog", LogManager.LogCategory.UI, "Cancel clicked");
    }

    private void onOk(DialogInterface dialogInterface, int i){
        LogManager.getInstance().log("EnableGpsDialog", LogManager.LogCategory.UI, "OK clicked");
        GeoUtils.enableLocation(context);
    }
}
