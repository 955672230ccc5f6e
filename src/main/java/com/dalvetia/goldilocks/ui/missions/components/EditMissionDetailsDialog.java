/*
 * Shows a dialog for entering a mission name and notes, used both to create a mission and to edit
 * an existing one. The factory methods put the title, the button label and the starting text into
 * the fragment arguments, and onCreateDialog reads them to build an AlertDialog around the
 * inflated layout. While the name is typed, a watcher validates it and turns the positive button
 * on or off, and a show listener sets the button's first state. A button press reports either the
 * trimmed text or a cancel to the Listener, and onDismiss reports a cancel only when the dialog
 * closes without a button press.
 */
package com.dalvetia.goldilocks.ui.missions.components;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatDialogFragment;

import com.delair.delairflightdeck.R;
import com.dalvetia.goldilocks.helpers.LocaleHelper;
import com.dalvetia.goldilocks.helpers.NameValidator;
import com.dalvetia.goldilocks.logging.LogManager;
import com.dalvetia.goldilocks.models.flight.Project;
import com.google.android.material.textfield.TextInputLayout;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;

public class EditMissionDetailsDialog extends AppCompatDialogFragment {

  private static final String TAG = "EditMissionDetailsDialog";
  /**
   * Argument keys under which the factory methods store the title and button string resource ids
   * and the starting name and notes, read back in onCreateDialog.
   */
  private static final String ARG_TITLE = "MissionDialog_ARG_TITLE";
  private static final String ARG_POSITIVE_BTN_STRING = "MissionDialog_ARG_POSITIVE_BTN_STRING";
  private static final String ARG_MISSION_NAME = "MissionDialog_ARG_MISSION_NAME";
  private static final String ARG_MISSION_NOTES = "MissionDialog_ARG_MISSION_NOTES";

  private EditMissionDetailsDialog.Listener listener;

  private EditText nameInput;
  private EditText notesInput;
  /**
   * Names the watcher checks to warn about a duplicate; setExistingNames replaces the list
   * reference, and it stays empty if that setter is never called.
   */
  private List<String> existingNames = new ArrayList<>();
  /**
   * Set by either button so that onDismiss, which also runs after a button closes the dialog, does
   * not report a second cancel; reset each time the dialog is built.
   */
  private boolean buttonClicked;

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    // Reads the values stored by createInstance or editInstance.
    final int dialogTitleStringId = getArguments().getInt(ARG_TITLE);
    final int positiveButtonStringId = getArguments().getInt(ARG_POSITIVE_BTN_STRING);
    final String missionName = getArguments().getString(ARG_MISSION_NAME);
    final String missionNotes = getArguments().getString(ARG_MISSION_NOTES);
    buttonClicked = false;

    View inflated = View.inflate(getActivity(), R.layout.dialog_mission, null);

    nameInput = inflated.findViewById(R.id.dialog_create_mission_name);
    nameInput.setHint(getString(R.string.name) + "*");

    notesInput = inflated.findViewById(R.id.dialog_create_mission_notes);

    nameInput.setText(missionName);
    notesInput.setText(missionNotes);

    final androidx.appcompat.app.AlertDialog dialog =
        buildDialog(dialogTitleStringId, inflated, positiveButtonStringId);

    // The watcher is attached after the starting text is set, so that text raises no error
    // message; the first button state comes from ShowListener instead.
    nameInput.addTextChangedListener(new NameWatcher(dialog,
        inflated.findViewById(R.id.dialog_input_layout_create_mission_name)));

    // AlertDialog buttons exist only once the dialog is shown, so the first enable state is set in
    // the show listener rather than here.
    dialog.setOnShowListener(new ShowListener(dialog));
    dialog.setCanceledOnTouchOutside(false);

    return dialog;
  }

  private androidx.appcompat.app.AlertDialog buildDialog(final int title, final View dialogView,
                                                         final int positiveButtonStringId) {
    // Resolves the title through a context that LocaleHelper builds for Locale.US, so the log line
    // does not use the device language.
    LogManager.getInstance().logCategories(TAG,
        EnumSet.of(LogManager.LogCategory.UI, LogManager.LogCategory.DIALOG),
        "'" + LocaleHelper.getLocalizedContext(getContext(), Locale.US).getString(title) + "'");

    androidx.appcompat.app.AlertDialog.Builder builder =
        new androidx.appcompat.app.AlertDialog.Builder(getContext())
        .setTitle(title)
        .setView(dialogView)
        .setPositiveButton(positiveButtonStringId, this::onPositiveClicked)
        .setNegativeButton(R.string.cancel, this::onNegativeClicked);

    return builder.create();
  }

  /**
   * Both handlers set the flag before notifying, so the dismissal that follows the button press
   * does not also call onCancel.
   */
  private void onPositiveClicked(DialogInterface dialog, int which) {
    buttonClicked = true;
    submit();
  }

  private void onNegativeClicked(DialogInterface dialog, int which) {
    buttonClicked = true;
    cancel();
  }

  /**
   * Runs on every dismissal, but notifies the listener only when no button has already done so.
   */
  @Override
  public void onDismiss(DialogInterface dialog) {
    super.onDismiss(dialog);
    if (listener != null && !buttonClicked) {
      listener.onCancel();
    }
  }

  /**
   * Starts with an empty name, so ShowListener leaves the positive button disabled until a name is
   * typed.
   */
  public static EditMissionDetailsDialog createInstance() {
    EditMissionDetailsDialog fragment = new EditMissionDetailsDialog();

    Bundle args = new Bundle();
    args.putInt(ARG_TITLE, R.string.dialog_mission_title_create);
    args.putInt(ARG_POSITIVE_BTN_STRING, R.string.create);
    args.putString(ARG_MISSION_NAME, "");
    args.putString(ARG_MISSION_NOTES, "");

    fragment.setArguments(args);
    return fragment;
  }

  /**
   * Unlike createInstance, this marks the fragment not cancelable, so the back key cannot close it
   * and only the two buttons end an edit.
   */
  public static EditMissionDetailsDialog editInstance(final String originalName,
                                                      final String originalNotes) {
    EditMissionDetailsDialog fragment = new EditMissionDetailsDialog();

    Bundle args = new Bundle();
    args.putInt(ARG_TITLE, R.string.dialog_mission_title_edit);
    args.putInt(ARG_POSITIVE_BTN_STRING, R.string.save);
    args.putString(ARG_MISSION_NAME, originalName);
    args.putString(ARG_MISSION_NOTES, originalNotes);

    fragment.setCancelable(false);
    fragment.setArguments(args);
    return fragment;
  }

  /**
   * Both setters return this so they can be chained after a factory call.
   */
  public EditMissionDetailsDialog setExistingNames(final List<String> names) {
    existingNames = names;
    return this;
  }

  public EditMissionDetailsDialog setListener(final Listener listener) {
    this.listener = listener;
    return this;
  }

  private void submit() {
    LogManager.getInstance().logCategories(TAG,
        EnumSet.of(LogManager.LogCategory.UI, LogManager.LogCategory.DIALOG),
        "OK has been clicked");

    if (listener != null) {
      // Both values are trimmed, so spaces typed around the name or notes are not passed on.
      listener.onSubmit(nameInput.getText().toString().trim(),
          notesInput.getText().toString().trim());
    }
  }

  private void cancel() {
    LogManager.getInstance().logCategories(TAG,
        EnumSet.of(LogManager.LogCategory.UI, LogManager.LogCategory.DIALOG),
        "Cancel has been clicked");

    if (listener != null) {
      listener.onCancel();
    }
  }

  /**
   * Receives the dialog's result: onSubmit with the trimmed name and notes, and onCancel for the
   * cancel button or for a dismissal without any button press.
   */
  interface Listener {
    void onSubmit(String name, String notes);

    void onCancel();
  }

  private class ShowListener implements DialogInterface.OnShowListener {
    private final androidx.appcompat.app.AlertDialog dialog;

    ShowListener(androidx.appcompat.app.AlertDialog dialog) {
      this.dialog = dialog;
    }

    @Override
    public void onShow(DialogInterface dialogInterface) {
      // Enables the button only when the name field holds any text, so an edit dialog opened with
      // a name starts enabled.
      dialog.getButton(Dialog.BUTTON_POSITIVE)
          .setEnabled(!nameInput.getText().toString().isEmpty());
    }
  }

  private class NameWatcher implements TextWatcher {

    private final androidx.appcompat.app.AlertDialog dialog;
    private final TextInputLayout inputLayout;

    NameWatcher(androidx.appcompat.app.AlertDialog dialog, TextInputLayout inputLayout) {
      this.dialog = dialog;
      this.inputLayout = inputLayout;
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
      // The tests run in order on the trimmed text: empty, rejected by NameValidator, already
      // used, or acceptable; only the first two disable the positive button.
      final String input = s.toString().trim();
      if (input.isEmpty()) {
        dialog.getButton(Dialog.BUTTON_POSITIVE).setEnabled(false);
        inputLayout.setError(getString(R.string.warning_empty_mission_name));

      } else if (!NameValidator.isValidName(input)) {
        dialog.getButton(Dialog.BUTTON_POSITIVE).setEnabled(false);
        inputLayout.setError(getString(R.string.warning_incorrect_name));

      } else if (Project.containsName(input, existingNames)) {
        // create is allowed (mission name does not need to be unique)
        dialog.getButton(Dialog.BUTTON_POSITIVE).setEnabled(true);
        // The message shows as a warning while the button stays enabled.
        inputLayout.setError(getString(R.string.warning_existing_mission_name));

      } else {
        dialog.getButton(Dialog.BUTTON_POSITIVE).setEnabled(true);
        // Clearing the error removes any message left by an earlier branch.
        inputLayout.setError(null);
      }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void afterTextChanged(Editable s) {
    }
  }
}
