/*
 * Dialog fragment for trimming the left and right surfaces with up and down buttons, plus a
 * factory reset behind a confirmation dialog. While resumed, it listens on EventBus and keeps the
 * TrimController running. ParamResult events on the main thread switch between the error text, a
 * loading indicator and the controls, depending on the result and on whether the controller is
 * ready. Trim buttons call adjustSurface. A confirmed reset calls sendFactoryReset, and the
 * confirmation closes only when a FACTORY_RESET result arrives.
 */
package com.dalvetia.goldilocks.ui.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialogFragment;

import com.delair.delairflightdeck.R;
import com.dalvetia.goldilocks.logging.LogManager;
import com.dalvetia.goldilocks.models.control.TrimController;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class TrimDialog extends AppCompatDialogFragment {

    private AlertDialog dialog;
    private AlertDialog resetDialog;
    private TextView errorText;
    private ImageView droneImage;
    private ProgressBar progressBar;
    private TextView progressText;
    /**
     * One controller per dialog instance; it is started in onResume and stopped in onPause.
     */
    private TrimController trimModel = new TrimController();
    /**
     * Filled by bindTrimButton; showLoading and showTrimControls toggle these buttons as a group.
     */
    private final List<ImageButton> trimButtons = new ArrayList<>();

    public static TrimDialog newInstance() {
        return new TrimDialog();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View view = View.inflate(getContext(), R.layout.dialog_trim, null);
        errorText = view.findViewById(R.id.tv_trim_error);
        // The text is built once here; the view is only made visible on PARAM_ERROR.
        errorText.setText(getString(R.string.trim_error_msg) + " " + getString(R.string.please_contact_support));
        progressBar = view.findViewById(R.id.progress_bar_trim);
        progressText = view.findViewById(R.id.tv_trim_progress);
        droneImage = view.findViewById(R.id.img_trim_drone);

        // Setup controls
        bindTrimButton(view, R.id.btn_trim_elevon_left_up, TrimController.Surface.AILERON_LEFT, TrimController.Direction.UP);
        // Each call pairs a layout button with a surface and direction; an id not found in the
        // layout is skipped.
        bindTrimButton(view, R.id.btn_trim_elevon_left_down, TrimController.Surface.AILERON_LEFT, TrimController.Direction.DOWN);
        bindTrimButton(view, R.id.btn_trim_elevon_right_up, TrimController.Surface.AILERON_RIGHT, TrimController.Direction.UP);
        bindTrimButton(view, R.id.btn_trim_elevon_right_down, TrimController.Surface.AILERON_RIGHT, TrimController.Direction.DOWN);

        //noinspection ConstantConditions
        dialog = new AlertDialog.Builder(getContext())
                .setTitle(R.string.trim_dialog_title)
                .setView(view)
                .setNegativeButton(R.string.close, TrimDialog::onCloseClicked)
                .setNeutralButton(R.string.trim_btn_factory_reset, null)
                .create();
        return dialog;
    }

    @Override
    public void onStart() {
        super.onStart();
        // getButton returns the button only once the dialog is shown, hence onStart. A plain View
        // listener replaces the builder's, so clicking reset does not dismiss the trim dialog.
        Button btnReset = dialog.getButton(Dialog.BUTTON_NEUTRAL);
        btnReset.setOnClickListener(this::onResetButtonClicked);
    }

    private void onResetButtonClicked(View v) {
        showResetConfirmation();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Loading is shown first, so the controls stay hidden until an event reports readiness.
        // Registering before start lets results posted once the controller starts reach this
        // dialog.
        queryParameters();
        EventBus.getDefault().register(this);
        trimModel.start();
    }

    @Override
    public void onPause() {
        // Reverse of onResume: the controller stops before the dialog stops receiving its events.
        trimModel.stop();
        EventBus.getDefault().unregister(this);
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        // The confirmation is a separate AlertDialog, so it is dismissed here to keep it from
        // outliving the fragment's view.
        if (resetDialog != null) {
            resetDialog.dismiss();
            resetDialog = null;
        }
        super.onDestroyView();
    }

    /**
     * MAIN delivery keeps all view updates on the UI thread.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(TrimController.ParamResult result) {
        if (result == null) return;

        // An error only reveals the message and leaves the loading or control views as they were.
        if (result == TrimController.ParamResult.PARAM_ERROR) {
            LogManager.getInstance().log("TrimDialog", LogManager.LogCategory.UI, "Trim error displayed");
            errorText.setVisibility(View.VISIBLE);
        } else {
            errorText.setVisibility(View.GONE);

            // The reset is confirmed by this result, not by the click, so the confirmation stays
            // open until the controller reports it.
            if (result == TrimController.ParamResult.FACTORY_RESET) {
                // default has been set. Dismiss confirm dialog
                if (resetDialog != null) {
                    resetDialog.dismiss();
                }
            }
            // Every result other than an error shows the controls once the controller is ready,
            // otherwise the loading state.
            if (trimModel.isReady()) {
                showTrimControls();
            } else {
                if (!trimModel.isReady()) {
                    // keep waiting
                    showLoading(R.string.trim_querying_parameters);
                }
            }
        }
    }

    /**
     * surface and dir are captured by the click lambda, one pair per button.
     */
    private void bindTrimButton(View parent, int btnId, final TrimController.Surface surface, final TrimController.Direction dir) {
        final ImageButton btn = parent.findViewById(btnId);
        if (btn != null) {
            trimButtons.add(btn);
            btn.setOnClickListener(view -> onTrimButtonClicked(surface, dir, view));
        }
    }

    private void onTrimButtonClicked(TrimController.Surface surface, TrimController.Direction dir, View view) {
        trimModel.adjustSurface(surface, dir);
    }

    private void queryParameters() {
        showLoading(R.string.trim_querying_parameters);
    }

    private void showLoading(int textId) {
        progressBar.setVisibility(View.VISIBLE);
        progressText.setVisibility(View.VISIBLE);
        progressText.setText(textId);
        // The drone image is made INVISIBLE and keeps its layout space, while the buttons are
        // removed with GONE.
        droneImage.setVisibility(View.INVISIBLE);
        for (ImageButton button : trimButtons) {
            button.setVisibility(View.GONE);
        }
    }

    private void showTrimControls() {
        progressBar.setVisibility(View.GONE);
        progressText.setVisibility(View.GONE);
        droneImage.setVisibility(View.VISIBLE);
        for (ImageButton button : trimButtons) {
            button.setVisibility(View.VISIBLE);
        }
    }

    private void showResetConfirmation() {
        LogManager.getInstance().log("TrimDialog", LogManager.LogCategory.UI, "Factory reset clicked");
        // The positive button gets no builder listener; its listener is set after show, so
        // confirming does not dismiss the dialog before the reset result arrives.
        resetDialog = new AlertDialog.Builder(getActivity())
                .setIcon(R.drawable.ic_warning_24dp)
                .setTitle(R.string.trim_factory_reset_confirm_title)
                .setMessage(R.string.trim_factory_reset_confirm_msg)
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.reset, null)
                .create();
        resetDialog.show();
        Button confirmBtn = resetDialog.getButton(Dialog.BUTTON_POSITIVE);
        // getButton is called after show because it returns the button only once the dialog is
        // shown.
        confirmBtn.setOnClickListener(this::onResetConfirmed);
    }

    private void onResetConfirmed(View v) {
        LogManager.getInstance().log("TrimDialog", LogManager.LogCategory.UI, "Confirm reset parameters to factory clicked");
        trimModel.sendFactoryReset();
    }

    private static void onCloseClicked(DialogInterface dialog, int which) {
        // dismiss dialog
    }
}
