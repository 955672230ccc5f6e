package com.dalvetia.goldilocks.ui.dialogs;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.delair.delairflightdeck.R;
import com.dalvetia.goldilocks.logging.LogManager;

import java.util.EnumSet;

/**
 * Builds the Help dialog which is a simple alert dialog with no fancy features!
 */
public class HelpDialog {
    /**
     * Builds and shows the help dialog with an image.
     *
     * @param context   Context
     * @param title     Title
     * @param message   Message
     * @param imageRsc  Image resource which assists user with message
     */
    public static void show
    (Context context, String title, String message, int imageRsc) {
        // The message goes into the custom layout next to the image, not into the builder's own
        // message.
        View v = View.inflate(context, R.layout.help_layout, null);
        ImageView imageView = v.findViewById(R.id.help_image);
        imageView.setImageResource(imageRsc);
        TextView textView = v.findViewById(R.id.help_text);
        textView.setText(message);
        EnumSet<LogManager.LogCategory> tags = EnumSet.of(LogManager.LogCategory.UI, LogManager.LogCategory.DIALOG);
        // This variant logs the message body; the text-only variant logs the title instead.
        LogManager.getInstance().logCategories("HelpAlertDialog", tags, "'" + message + "'");
        new AlertDialog.Builder(context)
                .setView(v)
                .setNegativeButton(context.getString(R.string.close), null)
                .setTitle(title)
                .show();
    }

    /**
     * Resolves both string resources and delegates, so the layout and the log match the String
     * variant.
     */
    public static void show(Context context, int title, int message, int imageRsc) {
        show(context, context.getString(title), context.getString(message), imageRsc);
    }

    /**
     * Builds and shows the help dialog without an image.
     *
     * @param context Context
     * @param title   Title
     * @param message Message
     */
    public static void show(Context context, int title, int message) {
        // The message is a layout resource id: its layout is the dialog's content, and no image
        // view is added.
        EnumSet<LogManager.LogCategory> tags = EnumSet.of(LogManager.LogCategory.UI, LogManager.LogCategory.DIALOG);
        LogManager.getInstance().logCategories("HelpAlertDialog", tags, "'" + context.getString(title) + "'");
        new AlertDialog.Builder(context)
                .setView(message)
                .setNegativeButton(context.getString(R.string.close), null)
                .setTitle(title)
                .show();
    }
}
