package com.dalvetia.goldilocks.ui.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialogFragment;

import com.delair.delairflightdeck.R;
import com.dalvetia.goldilocks.logging.LogManager;

import java.util.EnumSet;

/**
 * Dialog to edit floats
 */
public class EditFloatDialog extends AppCompatDialogFragment {

    /**
     * These are plain instance fields and are not written to any Bundle, so configure must run on
     * this instance before it is shown.
     */
    private FloatListener listener;
    private String title;
    private String message;
    private float minValue;
    private float maxValue;
    private String description;
    private String hint;
    /**
     * Kept as text, so the field shows exactly what the caller passed.
     */
    private String value;

    /**
     * Configures this dialog.
     * @param title Displays in the title
     * @param message User friendly instructions
     * @param hint Hint associated with the configuration
     * @param value Default value
     * @param listener To be updated when the float was edited
     * @param min The minimum achievable value
     * @param max The maximum achievable value
     * @param description Description related to the configuration
     */
    public void configure(String title, String message, String hint, String value, FloatListener listener, float min, float max, String description) {
        // Must run before the dialog is created. The upper bound is only checked when the value is
        // not below the minimum.
        this.title = title;
        this.hint = hint;
        this.message = message;
        this.value = value;
        this.listener = listener;
        this.minValue = min;
        this.maxValue = max;
        this.description = description;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    /**
     * Configures the view for creating the AlertDialog.
     *
     * @param savedInstanceState savedInstanceState
     * @return Configured AlertDialog
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        EnumSet<LogManager.LogCategory> tags = EnumSet.of(LogManager.LogCategory.UI, LogManager.LogCategory.DIALOG);
        LogManager.getInstance().logCategories("EditFloatDialog", tags, "'" + description + "'");

        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        View v = View.inflate(getActivity(), R.layout.edit_text_dialog_layout, null);
        builder.setView(v);
        final EditText editText = (EditText) v.findViewById(R.id.edit1);
        // A sign key is offered only when the minimum is negative. With a minimum of 0 or more,
        // the keyboard has no minus.
        if (minValue < 0) {
            editText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL
                    | InputType.TYPE_NUMBER_FLAG_SIGNED);
        } else {
            editText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        }
        editText.setHint(hint);
        editText.setText(value);
        builder.setTitle(title);
        builder.setMessage(message);
        // The lambda captures editText, so onOk reads the text as it is at click time.
        builder.setPositiveButton(R.string.ok, (dialog, id) -> onOk(editText, dialog, id));
        builder.setNegativeButton(R.string.cancel, EditFloatDialog::onCancel);
        AlertDialog alertDialog = builder.create();

        // Attached after building, because the handler needs the built dialog to reach its
        // positive button.
        editText.setOnEditorActionListener((v1, actionId, event) -> onEditorAction(alertDialog, v1, actionId, event));

        // Create the AlertDialog object and return it
        return alertDialog;

    }

    /**
     * Is triggered when "Ok" button is clicked
     * @param editText EditText to read the float from
     * @param dialog AlertDialog used to show the EditText
     * @param id id of the click (not used)
     */
    private void onOk(EditText editText, DialogInterface dialog, int id) {
        // With no listener, OK does nothing with the input.
        if (listener != null) {
            // Empty text is ignored rather than read as zero.
            if (!"".equals(editText.getText().toString())) {
                float value;
                try {
                    // A parse failure returns without calling the listener.
                    value = Float.valueOf(editText.getText().toString());
                } catch (NumberFormatException e) {
                    // input that is not a number, such as a lone "-" or "."
                    return;
                }
                // Out-of-range input is clamped, not rejected. With a range of 0 to 10, "12.5"
                // reports 10 and "-3" reports 0.
                if(value < minValue)
                    value = minValue;
                else if(value > maxValue)
                    value = maxValue;
                EnumSet<LogManager.LogCategory> tags = EnumSet.of(LogManager.LogCategory.UI, LogManager.LogCategory.DIALOG);
                LogManager.getInstance().logCategories("EditFloatDialog", tags, "OK has been clicked for value " + value);

                listener.onFloatSet(value);
            }
        }
    }

    private static void onCancel(DialogInterface dialog, int id) {
        // nothing to do on cancel
    }

    /**
     * If "Done" button is clicked on virtual keyboard, clicks the positive button
     * @param alertDialog AlertDialog used to show the EditText
     * @param textView TextView of the variable
     * @param actionId Id related to the action
     * @param keyEvent KeyEvent
     * @return always false, so the event is not consumed
     */
    private static boolean onEditorAction(AlertDialog alertDialog, TextView textView, int actionId, KeyEvent keyEvent) {
        // Only the Done action is forwarded, so Done runs the same path as tapping OK.
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        }
        return false;
    }

    @Override
    public void onPause() {
        dismiss();
        super.onPause();
    }

    /**
     * helper interface which listens to float updates
     */
    public interface FloatListener {
        /**
         * Receives the value already clamped to the configured range. It is never called for empty
         * or unparsable input.
         */
        void onFloatSet(float value);
    }
}
