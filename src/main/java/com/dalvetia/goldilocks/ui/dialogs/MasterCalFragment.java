/*
 * Runs an interactive calibration dialog around a LevelMonitor, with a start/stop button and a
 * close button that asks for confirmation while a run is active. Between onStart and onStop it is
 * registered on the EventBus for three event types: MonitorState events clear the pending start or
 * stop flags, SensorSample events store the latest correction coefficients, and ReadingSample
 * events are corrected with those coefficients, plotted on an xy and a yz view, and their status
 * bits drive the plot markers and one-time beeps. updateUi derives the info text and button state
 * from these flags, the monitor and the last status.
 */
package com.dalvetia.goldilocks.ui.dialogs;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.core.content.ContextCompat;

import com.delair.delairflightdeck.R;
import com.dalvetia.goldilocks.helpers.AlertSoundPlayer;
import com.dalvetia.goldilocks.logging.LogManager;
import com.dalvetia.goldilocks.models.msg.CaMessage;
import com.dalvetia.goldilocks.models.session.SessionManager;
import com.dalvetia.goldilocks.models.control.FlightParameters;
import com.dalvetia.goldilocks.models.control.LevelMonitor;
import com.dalvetia.goldilocks.ui.commons.MasterCalPlotView;

import java.util.EnumSet;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * MagCal to compute mag offset from built-in IMU
 */
public class MasterCalFragment extends AppCompatDialogFragment {

    /**
     * Created once per fragment and kept across onStop/onStart; its isRunning state decides the
     * close confirmation and the start/stop label.
     */
    private final LevelMonitor calibrator = new LevelMonitor();

    /**
     * Stays null until the first SensorSample arrives; until then readings update statuses but add
     * no plot points. It is not cleared in onStart.
     */
    private LevelMonitor.SensorSample calibrationData;
    /**
     * Last status received with a ReadingSample; updateUi reads it after its own state logic, so
     * it can override that text.
     */
    public CaMessage.Status status;
    private FlightParameters autopilot;

    private Button initButton;
    private Button closeButton;
    private MasterCalPlotView xyPlot;
    private MasterCalPlotView yzPlot;
    private TextView infoText;
    /**
     * Transitional flags set by toggleCalibration and cleared by the next STARTED or STOPPED event
     * or by onStart; while either is set the start/stop button is disabled.
     */
    private boolean calibrating;
    private boolean stopping;

    /**
     * One flag per side so each side's beep plays once per run; they are reset on every toggle and
     * in onStart.
     */
    private boolean landingNotifiedLeft;
    private boolean landingNotifiedRight;
    private boolean landingNotifiedFront;
    private boolean landingNotifiedBack;
    private AlertSoundPlayer beeper;

    public static MasterCalFragment newInstance() {
        return new MasterCalFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // No title and not cancelable, so the dialog can only close through the close button,
        // which calls dismiss.
        setStyle(STYLE_NO_TITLE, 0);
        setCancelable(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View v = inflater.inflate(R.layout.master_cal_layout, container, false);

        initButton = (Button) v.findViewById(R.id.master_cal_btn_init);
        initButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleCalibration();
            }
        });

        closeButton = (Button) v.findViewById(R.id.master_cal_close_btn);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // While a run is active, exiting needs confirmation; otherwise the dialog closes
                // at once.
                if (calibrator.isRunning()) {
                    EnumSet<LogManager.LogCategory> tags = EnumSet.of(LogManager.LogCategory.UI, LogManager.LogCategory.DIALOG);
                    LogManager.getInstance().logCategories("MasterCalDialog", tags, "'Exiting will stop the calibration. Are you sure you want to exit? Note: Stopping the calibration will not save the new values to the UAV.'");

                    new AlertDialog.Builder(getActivity())
                            .setIcon(R.drawable.ic_warning_white_24dp)
                            .setTitle(R.string.calibration_in_progress)
                            .setMessage(R.string.master_cal_dialog_exit_in_progress_msg)
                            .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    EnumSet<LogManager.LogCategory> tags = EnumSet.of(LogManager.LogCategory.UI, LogManager.LogCategory.DIALOG);
                                    LogManager.getInstance().logCategories("MasterCalDialog", tags, "Cancel has been clicked");
                                }
                            })
                            .setPositiveButton(R.string.exit, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    EnumSet<LogManager.LogCategory> tags = EnumSet.of(LogManager.LogCategory.UI, LogManager.LogCategory.DIALOG);
                                    LogManager.getInstance().logCategories("MasterCalDialog", tags, "Exit has been clicked");
                                    // Stopped before dismissing; onStop would also stop a
                                    // still-running calibrator.
                                    stopCalibration();
                                    exitCalibration();
                                }
                            })
                            .show();
                } else
                    exitCalibration();
            }
        });


        xyPlot = (MasterCalPlotView) v.findViewById(R.id.master_cal_plot_xy);
        yzPlot = (MasterCalPlotView) v.findViewById(R.id.master_cal_plot_yz);
        infoText = (TextView) v.findViewById(R.id.master_cal_tv_info);

        return v;
    }

    private void toggleCalibration() {

        // Reset on both start and stop, so a new run can beep again for every side.
        landingNotifiedLeft = false;
        landingNotifiedRight = false;
        landingNotifiedFront = false;
        landingNotifiedBack = false;

        // Starts only when nothing runs and no start is pending; any other state is treated as a
        // stop request.
        if (!calibrator.isRunning() && !calibrating) {
            EnumSet<LogManager.LogCategory> tags = EnumSet.of(LogManager.LogCategory.UI, LogManager.LogCategory.DIALOG);
            LogManager.getInstance().logCategories("MasterCalDialog", tags, "Magnetometer calibration start clicked");
            calibrating = true;
            // The current heights seed the run; when they are null, updateUi disables the button
            // and shows the init error.
            float[] heights = autopilot.getRawHeights();
            calibrator.start(heights);
            xyPlot.clearPoints();
            yzPlot.clearPoints();
            updateUi();
        } else {
            EnumSet<LogManager.LogCategory> tags = EnumSet.of(LogManager.LogCategory.UI, LogManager.LogCategory.DIALOG);
            LogManager.getInstance().logCategories("MasterCalDialog", tags, "Magnetometer calibration stop clicked");
            stopping = true;
            calibrator.stop();
            updateUi();
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // Fetched on every start, before updateUi, which dereferences it.
        autopilot = SessionManager.getInstance().getSensorState();

        // The guard avoids registering twice, which EventBus rejects.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }

        calibrating = false;
        stopping = false;

        landingNotifiedLeft = false;
        landingNotifiedRight = false;
        landingNotifiedFront = false;
        landingNotifiedBack = false;

        beeper = new AlertSoundPlayer(getActivity());

        xyPlot.clearPoints();
        yzPlot.clearPoints();

        // Uses the current heights before the first updateUi of this start.
        calibrator.computeTilt(autopilot.getRawHeights());

        updateUi();
    }

    @Override
    public void onStop() {

        // Leaving the screen stops an active run, then unregisters so no events reach the views
        // afterwards.
        if (calibrator.isRunning()) {
            stopCalibration();
        }

        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }

        // Released and nulled here; onStart creates a new player.
        if (beeper != null) {
            beeper.release();
            beeper = null;
        }

        super.onStop();
    }

    /**
     * STARTED and STOPPED both just clear the pending flags and refresh; any other state value is
     * ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(LevelMonitor.MonitorState state) {
        if (state == null)
            return;

        switch (state) {
            case STARTED:
                calibrating = false;
                stopping = false;
                updateUi();
                break;

            case STOPPED:
                calibrating = false;
                stopping = false;
                updateUi();
                break;
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(LevelMonitor.ReadingSample data) {
        if (data == null)
            return;
        if (calibrationData != null) {
            // Affine correction: accel entries on the diagonal, gyro entries as symmetric
            // off-diagonal terms, mag as offset. Example: accel {1,1,1}, gyro all 0, mag {2,0,0}
            // and sample (3,4,5) give (5,4,5).
            float xCal = calibrationData.accel[0] * data.sampleX + calibrationData.gyro[2] * data.sampleY + calibrationData.gyro[1] * data.sampleZ + calibrationData.mag[0];
            float yCal = calibrationData.gyro[2] * data.sampleX + calibrationData.accel[1] * data.sampleY + calibrationData.gyro[0] * data.sampleZ + calibrationData.mag[1];
            float zCal = calibrationData.gyro[1] * data.sampleX + calibrationData.gyro[0] * data.sampleY + calibrationData.accel[2] * data.sampleZ + calibrationData.mag[2];

            // The xy plot receives (x, y) and the yz plot (y, z) of the same corrected point.
            xyPlot.addPoint(xCal, yCal);
            yzPlot.addPoint(yCal, zCal);
        }

        // Statuses are updated even before coefficients arrive.
        status = data.status;

        // status bits 0 to 3 belong to the xy plot, bits 4 to 7 to the yz plot
        xyPlot.setStatuses(status.isBitSet(1), status.isBitSet(3),
                status.isBitSet(2), status.isBitSet(0));
        yzPlot.setStatuses(status.isBitSet(5), status.isBitSet(7),
                status.isBitSet(6), status.isBitSet(4));

        // Left needs bits 3 and 2, front bits 1 and 0, right bits 5 and 7, back bits 6 and 4; each
        // beeps once until its flag is reset.
        if (!landingNotifiedLeft && status.isBitSet(3) && status.isBitSet(2)) {
            beeper.playSound(AlertSoundPlayer.Alarm.LANDING_NOTIFICATION_BEEP, true);
            landingNotifiedLeft = true;
        }
        if (!landingNotifiedFront && status.isBitSet(1) && status.isBitSet(0)) {
            beeper.playSound(AlertSoundPlayer.Alarm.LANDING_NOTIFICATION_BEEP, true);
            landingNotifiedFront = true;
        }
        if (!landingNotifiedRight && status.isBitSet(5) && status.isBitSet(7)) {
            beeper.playSound(AlertSoundPlayer.Alarm.LANDING_NOTIFICATION_BEEP, true);
            landingNotifiedRight = true;
        }
        if (!landingNotifiedBack && status.isBitSet(6) && status.isBitSet(4)) {
            beeper.playSound(AlertSoundPlayer.Alarm.LANDING_NOTIFICATION_BEEP, true);
            landingNotifiedBack = true;
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(LevelMonitor.SensorSample data) {
        if (data == null)
            return;
        // The stored coefficients apply to every later reading until replaced.
        calibrationData = data;
        updateUi();
    }

    /**
     * Precedence: null heights first, then pending start, pending stop, running, idle; the status
     * block below then may replace the text and color. Example: bit 8 set with level 0 shows
     * success whatever the earlier branch wrote.
     */
    private void updateUi() {
        if (autopilot.getRawHeights() == null) {
            infoText.setText(R.string.master_cal_error_msg_init_autopilot);
            infoText.setTextColor(ContextCompat.getColor(getContext(), R.color.error_icon_checklist));
            initButton.setEnabled(false);
        } else {
            infoText.setTextColor(ContextCompat.getColor(getContext(), R.color.black));
            if (calibrating) {
                infoText.setText(R.string.calibration_starting);
                initButton.setEnabled(false);
            } else if (stopping) {
                infoText.setText(R.string.calibration_stopping);
                initButton.setEnabled(false);
                initButton.setText(R.string.calibration_stopping);

            } else if (calibrator.isRunning()) {
                infoText.setText(R.string.calibration_in_progress);
                initButton.setText(R.string.stop);
                initButton.setEnabled(true);
            } else {
                initButton.setText(getString(R.string.start));
                infoText.setText(R.string.calibration_click_start);
                initButton.setEnabled(true);
            }
        }

        // All four axes share one magnitude, so both plots use the same scale.
        float magnitude = (float) calibrator.getMagnitude();
        xyPlot.setRangeX(magnitude);
        xyPlot.setRangeY(magnitude);
        yzPlot.setRangeX(magnitude);
        yzPlot.setRangeY(magnitude);
        if (status != null) {
            // bit 8 marks a finished calibration, a non-zero level an environment warning or an error code
            if (status.isBitSet(8) && status.getLevel() != 0) {
                infoText.setText(getContext().getString(
                        R.string.master_cal_warning_msg_environment));
                infoText.setTextColor(ContextCompat.getColor(getContext(), R.color.orange_darker_full));
            } else if (status.isBitSet(8)) {
                infoText.setText(getContext().getString(R.string.calibration_successful));
                infoText.setTextColor(ContextCompat.getColor(getContext(), R.color.black));
            } else if (status.getLevel() != 0) {
                // Only levels 1 and 2 produce an error text; any other non-zero level without bit
                // 8 keeps the earlier text.
                if (status.getLevel() == 1) {
                    infoText.setText(getString(R.string.error) + " 0x1. " +
                            getString(R.string.please_try_again));
                    infoText.setTextColor(ContextCompat.getColor(getContext(), R.color.error_icon_checklist));
                } else if (status.getLevel() == 2) {
                    infoText.setText(getString(R.string.error) + " 0x2. " +
                            getString(R.string.please_try_again));
                    infoText.setTextColor(ContextCompat.getColor(getContext(), R.color.error_icon_checklist));
                }
            }
        }
    }

    /**
     * Stopping here does not set the stopping flag, unlike the stop path of toggleCalibration.
     */
    private void stopCalibration() {
        calibrator.stop();
    }

    private void exitCalibration() {
        dismiss();
    }

}
