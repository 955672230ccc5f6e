/*
 * Builds a warning dialog around an inflated layout with one action button whose click is
 * forwarded to an AutoPilot. The dialog is only created, not shown, and the button click does not
 * close it, so the caller decides when it appears and disappears.
 */
package com.dalvetia.goldilocks.ui.dialogs;

import android.content.Context;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialog;

import com.delair.delairflightdeck.R;
import com.dalvetia.goldilocks.logging.LogManager;
import com.dalvetia.goldilocks.models.control.AutoPilot;

import java.util.EnumSet;

public class FtsDialogBuilder {
    /** for keeping reference to the context */
    private Context context;
    /** notified when the FTS button is pressed */
    private AutoPilot listener;

    /**
     * Both references are kept for the builder's lifetime; each create call reuses them.
     */
    public FtsDialogBuilder(Context context, AutoPilot listener) {
        this.context = context;
        this.listener = listener;
    }

    /**
     * creates a styled dialog with specified specs of the application.
     *
     * @return AlertDialog
     */
    public AppCompatDialog create() {
        // Inflated with no parent so it can be handed to the dialog as its whole content view.
        View view = View.inflate(context, R.layout.dialog_trigger_fts, null);
        final Button btnTriggerFts = (Button) view.findViewById(R.id.btn_trigger_fts);
        EnumSet<LogManager.LogCategory> tags = EnumSet.of(LogManager.LogCategory.UI, LogManager.LogCategory.DIALOG);
        // Logged when the dialog is built, before it is shown or any button is pressed.
        LogManager.getInstance().logCategories("FtsDialogBuilder", tags, "FTS button has been clicked, creating dialog with 'Confirm FTS?'");

        final AlertDialog dialog = new AlertDialog.Builder(context)
                .setTitle(R.string.fts_dialog_title)
                .setIcon(R.drawable.ic_warning_24dp)
                .setView(view)
                .create();
        // The listener is attached after create so it can sit on the custom button; this click
        // does not dismiss the dialog.
        btnTriggerFts.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EnumSet<LogManager.LogCategory> tags = EnumSet.of(LogManager.LogCategory.UI, LogManager.LogCategory.DIALOG);
                LogManager.getInstance().logCategories("FtsDialogBuilder", tags, "OK has been clicked: FTS has been requested");
                // The only effect of the button is this call on the AutoPilot given to the
                // constructor.
                listener.requestHomePoint();
            }
        });
        // Returned unshown; the caller must call show.
        return dialog;
    }
}
