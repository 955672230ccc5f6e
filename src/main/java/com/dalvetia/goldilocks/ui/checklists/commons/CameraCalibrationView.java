/*
 * A vertical panel for a camera calibration step. It holds start and stop buttons, a status line,
 * a "calibration done" checkbox row, a help button and a picture preview set to calibration mode.
 * The owner wires actions through the listener setters and drives the controls by passing each
 * CalibrationController.State to setState. setState enables one of start or stop and picks the
 * status text. Every constructor calls initViews, because all the setters use the fields it fills.
 */
package com.dalvetia.goldilocks.ui.checklists.commons;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.delair.delairflightdeck.R;
import com.dalvetia.goldilocks.models.camera.CalibrationController;
import com.dalvetia.goldilocks.models.picture.StoredPicture;
import com.dalvetia.goldilocks.ui.dialogs.HelpDialog;
import com.dalvetia.goldilocks.ui.monitoring.photo.preview.PicturePreviewLayout;

import java.util.List;

public class CameraCalibrationView extends LinearLayout {

    private Button btnStart;
    private Button btnStop;
    private TextView textViewState;
    private ChecklistCheckboxItemView checkboxCalibDone;
    private PicturePreviewLayout picturePreviewLayout;

    // region Constructors

    public CameraCalibrationView(Context context) {
        super(context);
        initViews();
    }

    public CameraCalibrationView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public CameraCalibrationView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    public CameraCalibrationView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initViews();
    }

    // endregion

    private void initViews() {
        // Inflating with this view as root attaches the layout's children directly, so the
        // findViewById calls below find them on this view.
        inflate(getContext(), R.layout.camera_calibration_view, this);
        setOrientation(LinearLayout.VERTICAL);

        btnStart = findViewById(R.id.btn_start);
        btnStop = findViewById(R.id.btn_stop);
        textViewState = findViewById(R.id.text_view_calibration_state);
        checkboxCalibDone = findViewById(R.id.checkbox_item_calibration_done);

        ImageButton helpButton = findViewById(R.id.btn_help);
        helpButton.setOnClickListener(this::onHelpClicked);

        // The checkbox row is reused with only its first line, so the second line is hidden
        // entirely (GONE) rather than left empty.
        checkboxCalibDone.getLine1Text().setText(R.string.calibration_done);
        checkboxCalibDone.getLine2Text().setVisibility(View.GONE);

        picturePreviewLayout = findViewById(R.id.picture_preview);
        picturePreviewLayout.setInCalibrationMode(true);
    }

    private void onHelpClicked(View view) {
        HelpDialog.show(getContext(), R.string.checklist_camera_calibration_title, R.layout.dialog_camera_calibration_help);
    }

    public void setOnStartClickListener(View.OnClickListener listener) {
        btnStart.setOnClickListener(listener);
    }

    public void setOnStopClickListener(View.OnClickListener listener) {
        btnStop.setOnClickListener(listener);
    }

    public void setOnCheckBoxCheckListener(CompoundButton.OnCheckedChangeListener listener) {
        checkboxCalibDone.setOnCheckChangeListener(listener);
    }

    public void setPictureList(List<StoredPicture> pictureList) {
        picturePreviewLayout.setPictureList(pictureList);
    }

    public void setState(CalibrationController.State newState) {
        // In IDLE, start is on and stop is off. The three WAIT_ACK_START states and CALIBRATING
        // allow only stop and differ only in their text. The two stop-acknowledgement states
        // re-enable start while showing "stopping". A state not listed leaves the controls as they
        // were, and a null newState throws NullPointerException from the switch.
        switch (newState) {
            case IDLE:
                btnStart.setEnabled(true);
                btnStop.setEnabled(false);
                // Idle clears the status text instead of showing a message.
                textViewState.setText("");
                break;
            case WAIT_ACK_START_CALIB_MODE:
            case WAIT_ACK_START_RGB_PREVIEW_MODE:
            // Preview and picture start acknowledgements count as "starting" just like the
            // calibration mode one.
            case WAIT_ACK_START_PICTURE:
                btnStart.setEnabled(false);
                btnStop.setEnabled(true);
                textViewState.setText(R.string.calibration_starting);
                break;
            case CALIBRATING:
                btnStart.setEnabled(false);
                btnStop.setEnabled(true);
                textViewState.setText(R.string.calibration_in_progress);
                break;
            case WAIT_ACK_STOP_PICTURE:
            case WAIT_ACK_STOP_CALIB_MODE:
                btnStart.setEnabled(true);
                // Start comes back on as soon as stopping begins, before the stop is acknowledged.
                btnStop.setEnabled(false);
                textViewState.setText(R.string.calibration_stopping);
                break;
        }
    }

    public ChecklistCheckboxItemView getCheckboxCalibDone() {
        return checkboxCalibDone;
    }

    /**
     * This overrides only the start button, and the next setState call sets it again from the
     * state.
     */
    public void setStartBtnEnabled(boolean enabled) {
        btnStart.setEnabled(enabled);
    }
}
