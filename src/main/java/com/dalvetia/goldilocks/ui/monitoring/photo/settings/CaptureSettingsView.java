/*
 * Lets the user view and change a camera sensor's exposure compensation, shutter speed, ISO gain
 * and smart mode through three horizontal wheels and a switch, and plots histogram readings. While
 * attached to a window, the view subscribes to the EventBus and hands the session's input state to
 * a SensorTracker. The tracker's SensorEvents decide which controls are visible and, while
 * followSensor is set, move the wheels and the switch to the reported values. A user change marks
 * that setting UPLOADING, spins its sync icon and starts a PeriodicSender that repeats the
 * settings message. The sender runs until a sensor event reports a matching value, which stops it
 * and returns the setting to SYNC.
 */
package com.dalvetia.goldilocks.ui.monitoring.photo.settings;

import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import antistatic.spinnerwheel.AbstractWheel;
import antistatic.spinnerwheel.OnWheelScrollListener;
import antistatic.spinnerwheel.WheelHorizontalView;
import antistatic.spinnerwheel.adapters.ArrayWheelAdapter;

import com.delair.delairflightdeck.R;
import com.dalvetia.goldilocks.comm.PeriodicSender;
import com.dalvetia.goldilocks.logging.LogManager;
import com.dalvetia.goldilocks.models.msg.ControlChannelsMsg;
import com.dalvetia.goldilocks.models.msg.HgMessage;
import com.dalvetia.goldilocks.models.queue.QueuedMessage;
import com.dalvetia.goldilocks.models.session.SessionManager;
import com.dalvetia.goldilocks.models.camera.CtuModel;
import com.dalvetia.goldilocks.models.camera.SensorSettings;

import java.util.EnumSet;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class CaptureSettingsView extends LinearLayout {


    /**
     * SYNC means the wheel mirrors sensor reports; UPLOADING means a user value is being resent,
     * and reports leave the wheel alone until one matches it.
     */
    private enum SyncState {SYNC, UPLOADING}

    private ImageView exposureSyncIcon;
    private WheelHorizontalView exposureWheel;


    private ImageView shutterSyncIcon;
    private WheelHorizontalView shutterWheel;

    private ImageView isoSyncIcon;
    private WheelHorizontalView isoWheel;

    private Switch smartModeSwitch;
    private LinearLayout exposureTitleLayout;
    private LinearLayout shutterTitleLayout;
    private LinearLayout isoTitleLayout;


    private HistogramView histogramView;

    private TextView retrievingDataText;

    private SensorTracker sensorTracker;
    private SyncState exposureState;
    private SyncState shutterState;
    private SyncState isoState;

    private Animation syncAnimation;

    /**
     * One Handler per PeriodicSender; startSync replaces all four on every attach.
     */
    private Handler exposureHandler = new Handler();
    private Handler shutterHandler = new Handler();
    private Handler isoHandler = new Handler();
    private Handler smartModeHandler = new Handler();

    /**
     * After cancelling, the three value senders are stopped but kept, while smartModeRequest is
     * also set to null, so a non-null smartModeRequest means a smart-mode change is still
     * unconfirmed.
     */
    private PeriodicSender exposureRequest;
    private PeriodicSender shutterRequest;
    private PeriodicSender isoRequest;
    private PeriodicSender smartModeRequest;
    /**
     * True between startSync and stopSync; the wheel scroll listeners send nothing while it is
     * false.
     */
    private boolean attached;
    /**
     * EV stops are 0.3 to 0.4 apart, so the 0.14 tolerance used against them matches at most one
     * entry.
     */
    private final static String[] exposureStops = new String[]{"-2", "-1.7", "-1.3", "-1", "-0.7", "-0.3", "0", "0.3", "0.7", "1", "1.3", "1.7", "2"};

    /**
     * Fastest to slowest; denominators are at least 100 apart, so the tolerance of 5 used against
     * them matches at most one entry.
     */
    private final static String[] shutterSpeeds = new String[]{
            "1/10000",
            "1/8000",
            "1/6400",
            "1/5000",
            "1/4000",
            "1/3200",
            "1/2500",
            "1/2000",
            "1/1600",
            "1/1250",
            "1/1000",
            "1/800",
            "1/640",
            "1/500",
            "1/400"
    };


    /**
     * Labels shown on the ISO wheel; the value sent and compared is the isoValuesAlt entry at the
     * same index, e.g. the label 1200 sends 1248.
     */
    private final static String[] isoValues = new String[]{"100", "125", "160", "200", "250", "320", "400", "500", "640", "800", "1000", "1200", "1600", "2000", "2500", "3200", "4000", "5000", "6400"};

    // sensor ISO gain values, index-aligned with isoValues
    private final static String[] isoValuesAlt = new String[]{"100", "124", "160", "200", "248", "320", "400", "496", "640", "800", "992", "1248", "1600", "1984", "2464", "3232", "4000", "4896", "6464"};


    /**
     * With only this constructor the view cannot be inflated from layout XML, which needs a
     * (Context, AttributeSet) constructor.
     */
    public CaptureSettingsView(Context context) {
        super(context);
        initViews();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Each attach restarts tracking: controls stay behind the retrieving-data text until the
        // tracker's first SensorEvent with a camera arrives.
        startSync();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        // Stops the three value senders and the smart-mode sender, and drops the tracker's active
        // camera.
        stopSync();
    }

    private void initViews() {

        inflate(getContext(), R.layout.capture_settings_layout, this);

        setOrientation(VERTICAL);

        sensorTracker = new SensorTracker();


        smartModeSwitch = findViewById(R.id.capture_settings_switch_smart_sensor);
        exposureWheel = findViewById(R.id.spinner_capture_settings_exposure);
        shutterWheel = findViewById(R.id.spinner_capture_settings_shutter);
        isoWheel = findViewById(R.id.spinner_capture_settings_iso);
        exposureTitleLayout = findViewById(R.id.capture_settings_exposure_title_ll);
        shutterTitleLayout = findViewById(R.id.capture_settings_shutter_title_ll);
        isoTitleLayout = findViewById(R.id.capture_settings_iso_title_ll);
        retrievingDataText = findViewById(R.id.capture_settings_retrieving_data_tv);

        histogramView = findViewById(R.id.graph_histogram);

        exposureSyncIcon = findViewById(R.id.capture_settings_syncing_exposure_img);
        shutterSyncIcon = findViewById(R.id.capture_settings_syncing_shutter_img);
        isoSyncIcon = findViewById(R.id.capture_settings_syncing_iso_img);

        // All three start in SYNC so the first sensor report can position the wheels.
        exposureState = SyncState.SYNC;
        shutterState = SyncState.SYNC;
        isoState = SyncState.SYNC;
        syncAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.sync_rotate_clockwise);
        // Sync icons stay hidden until a value is uploaded.
        stopSyncAnimation(exposureSyncIcon);
        stopSyncAnimation(shutterSyncIcon);
        stopSyncAnimation(isoSyncIcon);
        initExposureWheel();
        initShutterWheel();
        initIsoWheel();
        // Only a SensorEvent with a camera shows the controls that camera supports.
        hideAllControls();


        smartModeSwitch.setOnCheckedChangeListener(new SmartModeListener());

    }

    private void initExposureWheel() {
        ArrayWheelAdapter<String> exposureAdapter = new ArrayWheelAdapter<>(getContext(), exposureStops);
        exposureAdapter.setItemResource(R.layout.wheel_text_centered_light_large);
        exposureAdapter.setItemTextResource(R.id.text);

        exposureWheel.setViewAdapter(exposureAdapter);
        // Item 6 is the "0" stop.
        exposureWheel.setCurrentItem(6);
        exposureWheel.addScrollingListener(new OnWheelScrollListener() {
            @Override
            public void onScrollingStarted(AbstractWheel wheel) {

            }

            @Override
            public void onScrollingFinished(AbstractWheel wheel) {
                // Only a finished scroll sends a value, and only while attached, so intermediate
                // positions send nothing.
                if (attached)
                    onExposureWheelChanged();
            }
        });
    }

    private void initShutterWheel() {

        ArrayWheelAdapter<String> shutterAdapter = new ArrayWheelAdapter<>(getContext(), shutterSpeeds);
        shutterAdapter.setItemResource(R.layout.wheel_text_centered_light_large);
        shutterAdapter.setItemTextResource(R.id.text);

        shutterWheel.setViewAdapter(shutterAdapter);
        // Item 11 is "1/800".
        shutterWheel.setCurrentItem(11);
        shutterWheel.addScrollingListener(new OnWheelScrollListener() {
            @Override
            public void onScrollingStarted(AbstractWheel wheel) {

            }

            @Override
            public void onScrollingFinished(AbstractWheel wheel) {
                if (attached)
                    onShutterWheelChanged();
            }
        });
    }

    private void initIsoWheel() {

        ArrayWheelAdapter<String> isoAdapter = new ArrayWheelAdapter<>(getContext(), isoValues);
        isoAdapter.setItemResource(R.layout.wheel_text_centered_light_large);
        isoAdapter.setItemTextResource(R.id.text);

        isoWheel.setViewAdapter(isoAdapter);
        // Item 0 is ISO 100.
        isoWheel.setCurrentItem(0);
        isoWheel.addScrollingListener(new OnWheelScrollListener() {
            @Override
            public void onScrollingStarted(AbstractWheel wheel) {

            }

            @Override
            public void onScrollingFinished(AbstractWheel wheel) {
                if (attached)
                    onIsoWheelChanged();
            }
        });
    }

    /**
     * While true, SYNC reports move the wheels to the sensor's values. Set on attach and on a
     * smart-mode toggle, cleared after the next sensor event once no smart-mode change is being
     * sent, and cleared by any user wheel change.
     */
    private boolean followSensor = false;

    /**
     * Clearing followSensor stops later SYNC reports from repositioning any wheel after the user
     * has picked a value.
     */
    private void onExposureWheelChanged() {
        followSensor = false;
        // The label is parsed as the EV, e.g. item 8 gives 0.7.
        float ev = Float.valueOf(exposureStops[exposureWheel.getCurrentItem()]);
        setExposure(ev);
    }


    private void onShutterWheelChanged() {
        followSensor = false;
        float shutter = getCurrentShutter();
        setShutter(shutter);
    }

    private float getCurrentShutter() {
        int index = shutterWheel.getCurrentItem();
        return parseShutterSpeed(index);
    }

    /**
     * Returns 1000 times the fraction, e.g. "1/800" gives 1.25 and "1/10000" gives 0.1; this is
     * the scale the sensor reports shutter in, as applyShutter compares them directly.
     */
    private float parseShutterSpeed(int index) {
        String[] parts = shutterSpeeds[index].split("/");

        float numerator = Float.valueOf(parts[0]);
        float denominator = Float.valueOf(parts[1]);

        return numerator / denominator * 1000;
    }


    private void onIsoWheelChanged() {
        followSensor = false;
        // Sends the sensor gain, not the wheel label.
        float iso = Float.valueOf(isoValuesAlt[isoWheel.getCurrentItem()]);
        setIso(iso);
    }

    /**
     * With no active camera (before the first tracker result or after detach) nothing is sent and
     * the state stays unchanged.
     */
    private void setExposure(float ev) {
        SensorSettings sensor = sensorTracker.getActiveCamera();
        if (sensor == null) return;

        // Converts the stop to the exposure time the sensor reports, e.g. -1 gives 15 and 0.7
        // gives about 48.7.
        float expoTime = evToShutterTime(ev);

        LogManager.getInstance().log("CaptureSettingsLayout",
                LogManager.LogCategory.PICTURE, "Setting exposure of " + ev + " which is converted " + expoTime + " for sensor " + sensor.toString());
        exposureState = SyncState.UPLOADING;
        startSyncAnimation(exposureSyncIcon);

        ControlChannelsMsg exposureMsg = sensor.newSettingsBuilder()
                .setExposureTime(expoTime)
                .build();

        // Stopping the previous sender first means only the newest value keeps being repeated.
        cancelExposureRequest();
        // Repeats the message, with an interval argument of 1000, until applyExposure or stopSync
        // stops it.
        exposureRequest = new PeriodicSender(new QueuedMessage(exposureMsg, false), exposureHandler, 1000);
        exposureRequest.start();
    }

    private void setShutter(float shutter) {
        SensorSettings sensor = sensorTracker.getActiveCamera();
        if (sensor == null) return;

        LogManager.getInstance().log("CaptureSettingsLayout",
                LogManager.LogCategory.PICTURE, "Setting shutter of " + shutter + " for sensor " + sensor.toString());
        shutterState = SyncState.UPLOADING;
        startSyncAnimation(shutterSyncIcon);

        ControlChannelsMsg shutterMsg = sensor.newSettingsBuilder()
                .setShutter(shutter)
                .build();
        // Replaces any sender still repeating an older shutter value.
        cancelShutterRequest();

        shutterRequest = new PeriodicSender(new QueuedMessage(shutterMsg, false), shutterHandler, 1000);
        shutterRequest.start();
    }

    private void setIso(float iso) {
        SensorSettings sensor = sensorTracker.getActiveCamera();
        if (sensor == null) return;

        LogManager.getInstance().log("CaptureSettingsLayout",
                LogManager.LogCategory.PICTURE, "Setting iso gain of " + iso + " for sensor " + sensor.toString());
        isoState = SyncState.UPLOADING;
        startSyncAnimation(isoSyncIcon);

        ControlChannelsMsg isoMsg = sensor.newSettingsBuilder()
                .setIsoGain(iso)
                .build();
        // Replaces any sender still repeating an older ISO value.
        cancelIsoRequest();

        isoRequest = new PeriodicSender(new QueuedMessage(isoMsg, false), isoHandler, 1000);
        isoRequest.start();
    }

    /**
     * No sync state or icon here. A sensor event reporting this value stops this sender in
     * applySmartModeState.
     */
    private void setSmartMode(boolean smartMode) {
        SensorSettings sensor = sensorTracker.getActiveCamera();
        if (sensor == null) return;

        LogManager.getInstance().log("CaptureSettingsLayout",
                LogManager.LogCategory.PICTURE, "Setting smartmode to " + smartMode + " for sensor " + sensor.toString());

        ControlChannelsMsg smartMsg = sensor.newSettingsBuilder()
                .setSmartMode(smartMode)
                .build();
        // cancelSmartModeRequest nulls the field, and the assignment below makes it non-null
        // again, marking the change as pending.
        cancelSmartModeRequest();

        smartModeRequest = new PeriodicSender(new QueuedMessage(smartMsg, false), smartModeHandler, 1000);
        smartModeRequest.start();
    }


    private void startSync() {
        // New handlers are bound to the looper of the thread running onAttachedToWindow.
        exposureHandler = new Handler();
        shutterHandler = new Handler();
        isoHandler = new Handler();
        smartModeHandler = new Handler();
        attached = true;
        // Registered before setCameraList, which posts the first SensorEvent, so that event can
        // reach this view.
        EventBus.getDefault().register(this);
        showRetrievingData();
        // Set before the tracker posts, so the first report positions the wheels and the switch.
        followSensor = true;
        // With no session input state, the view keeps showing the retrieving-data text.
        if (getCTU() != null) {
            sensorTracker.setCameraList(getCTU());
        }
    }

    /**
     * After this, setExposure, setShutter, setIso and setSmartMode return early, because the
     * tracker has no active camera, until the next attach.
     */
    private void stopSync() {
        cancelExposureRequest();
        cancelShutterRequest();
        cancelIsoRequest();
        cancelSmartModeRequest();
        sensorTracker.detach();
        attached = false;
        EventBus.getDefault().unregister(this);
    }

    private void hideAllControls() {
        hideExposureControls();
        hideShutterControls();
        hideIsoControls();
        hideSmartModeSwitch();
    }


    /**
     * In smart mode only the exposure is applied, otherwise only shutter and ISO. followSensor is
     * cleared afterwards, unless a smart-mode change is still being sent, so only this first event
     * repositions the wheels.
     */
    private void applySensorEvent(SensorTracker.SensorEvent evt) {
        // This must run first: it nulls smartModeRequest once the reported mode matches the
        // switch, so the event that confirms a smart-mode change still repositions the wheels
        // before followSensor is cleared below.
        applySmartModeState(evt.camera);
        updateControlVisibility(evt);

        if (evt.camera.isSmartMode()) {
            applyExposure(evt.camera.getExposureTime());
        } else {
            applyShutter(evt.camera.getShutter());
            applyIso(evt.camera.getIsoGain());
        }

        if (followSensor && smartModeRequest == null) {
            followSensor = false;
        }
    }

    /**
     * If a smart-mode change is unconfirmed and the sensor still reports the other mode, it
     * returns without touching the sender or the switch, so the change keeps being resent.
     */
    private void applySmartModeState(SensorSettings camera) {

        LogManager.getInstance().log("CaptureSettingsLayout",
                EnumSet.of(LogManager.LogCategory.UI, LogManager.LogCategory.PICTURE), "Updating auto setting to " + camera.isSmartMode() + " since shutter is on " + camera.getShutterMode() + " and iso gain is on " + camera.getIsoGainMode());

        if (smartModeRequest != null && camera.isSmartMode() != smartModeSwitch.isChecked()) {
            return;
        }

        // Any other report ends the smart-mode sender and marks no change as pending.
        cancelSmartModeRequest();

        if (followSensor) {

            // The listener is removed because setChecked notifies it, and SmartModeListener would
            // resend the mode and set followSensor again, keeping it from being cleared.
            smartModeSwitch.setOnCheckedChangeListener(null);

            smartModeSwitch.setChecked(camera.isSmartMode());

            smartModeSwitch.setOnCheckedChangeListener(new SmartModeListener());
        }
    }

    private void applyExposure(float ev) {
        // The argument is the reported exposure time, not an EV, e.g. 60 converts to 1.0.
        float evConverted = shutterTimeToEv(ev);

        LogManager.getInstance().log("CaptureSettingsLayout",
                EnumSet.of(LogManager.LogCategory.UI, LogManager.LogCategory.PICTURE), "Updating exposure to " + ev + " which is converted " + evConverted + " and state is " + exposureState);

        // -1 only stops the sender; the wheel, state and sync icon are left as they are.
        if (ev == -1) {
            cancelExposureRequest();
            return;
        }

        switch (exposureState) {

            case SYNC:
                // The wheel moves only while followSensor is set, but the sender is stopped in
                // either case.
                setExposurePosition(evConverted);
                cancelExposureRequest();
                break;
            case UPLOADING:
                // Confirms the upload when the reported stop is within 0.14 of the wheel's stop,
                // e.g. 48.5 converts to about 0.69, which confirms 0.7.
                float valueToCheck = Float.valueOf(exposureStops[exposureWheel.getCurrentItem()]);

                if (Math.abs(evConverted - valueToCheck) < 0.14) {
                    exposureState = SyncState.SYNC;

                    cancelExposureRequest();
                    stopSyncAnimation(exposureSyncIcon);
                }
                break;
        }
    }

    /**
     * A report between stops, e.g. 0.15, is 0.15 from both 0 and 0.3, matches nothing and leaves
     * the wheel where it is.
     */
    private void setExposurePosition(float evConverted) {
        int index = 0;
        if (followSensor) {
            for (String exposure : exposureStops) {
                if (Math.abs(Float.valueOf(exposure) - evConverted) < 0.14) {
                    exposureWheel.setCurrentItem(index);

                    return;
                }

                index++;
            }
        }
    }


    /**
     * 0 EV gives 30, and each stop doubles or halves it, e.g. -2 gives 7.5.
     */
    private float evToShutterTime(float ev) {
        return (float) (30 * Math.pow(2, ev));
    }


    /**
     * Inverse of evToShutterTime, e.g. 120 gives 2; zero or negative times give -Infinity or NaN,
     * which fail every tolerance check.
     */
    private float shutterTimeToEv(float exposureTime) {
        return (float) ((Math.log(exposureTime) - Math.log(30)) / Math.log(2));
    }

    /**
     * Inverse of parseShutterSpeed for "1/n" entries, e.g. 1.25 gives 800.
     */
    private float getShutterFromExposureTime(float evTime) {
        return (1 / evTime) * 1000;
    }

    private void applyShutter(float shutter) {
        LogManager.getInstance().log("CaptureSettingsLayout",
                EnumSet.of(LogManager.LogCategory.UI, LogManager.LogCategory.PICTURE), "Updating shutter to " + shutter + " while state is " + shutterState);

        // -1 only stops the sender; the wheel, state and sync icon are left as they are.
        if (shutter == -1) {
            cancelShutterRequest();
            return;
        }

        switch (shutterState) {

            case SYNC:
                // The sender is stopped before setShutterPosition, because that method may start a
                // new one when no entry matches, and a later cancel would stop it.
                cancelShutterRequest();
                setShutterPosition(shutter);
                break;
            case UPLOADING:
                float currentShutter = getCurrentShutter();

                // The report is compared on the speed denominator, e.g. 1.25 becomes 800 for
                // "1/800".
                if (Math.abs(getShutterFromExposureTime(shutter) - getShutterFromExposureTime(currentShutter)) < 5) {
                    shutterState = SyncState.SYNC;
                    cancelShutterRequest();
                    stopSyncAnimation(shutterSyncIcon);
                }
                break;
        }
    }

    /**
     * Only while followSensor is set: snaps to the speed within 5 of the report, or else picks and
     * sends the nearest slower entry.
     */
    private void setShutterPosition(float shutter) {
        int index = 0;
        if (followSensor) {
            // For example, a report of 1.4 gives about 714.
            float sensorValue = getShutterFromExposureTime(shutter);

            // close match on the speed denominator
            for (String shutterValue : shutterSpeeds) {
                String[] shutterSpeedParts = shutterValue.split("/");
                float lValue = Float.valueOf(shutterSpeedParts[1]);
                if (Math.abs(lValue - sensorValue) < 5) {
                    shutterWheel.setCurrentItem(index);

                    return;
                }

                index++;
            }

            index = 0;

            // no close match: pick the first slower speed and send it
            for (String shutterValue : shutterSpeeds) {
                // A smaller denominator is a slower speed, e.g. for 714, 800 is skipped and 640
                // (index 12) is chosen.
                if ((Float.valueOf(shutterValue.split("/")[1]) - sensorValue) < 0) {
                    shutterWheel.setCurrentItem(index);
                    break;
                }

                index++;
            }

            // If no denominator is below the reported one, e.g. a report of 3 (about 333), the
            // loop ends at 15 without moving the wheel, and this clamps the index to 14, "1/400".
            index = index == shutterSpeeds.length ? index - 1 : index;

            // Sending the chosen speed marks the shutter UPLOADING, so later reports are compared
            // with it instead of moving the wheel.
            setShutter(parseShutterSpeed(index));
        }
    }


    private void applyIso(float isoGain) {
        LogManager.getInstance().log("CaptureSettingsLayout",
                EnumSet.of(LogManager.LogCategory.UI, LogManager.LogCategory.PICTURE), "Updating ISO gain to " + isoGain + " while state is " + isoState);

        // -1 only stops the sender; the wheel, state and sync icon are left as they are.
        if (isoGain == -1) {
            cancelIsoRequest();
            return;
        }

        switch (isoState) {

            case SYNC:
                // Stopped before setIsoPosition for the same reason as in applyShutter: that
                // method may start a new sender.
                cancelIsoRequest();
                setIsoPosition(isoGain);
                break;
            case UPLOADING:
                // Compared on the sensor gain, not the wheel label; the 0.1 tolerance amounts to
                // an exact match.
                float currentIso = Float.valueOf(isoValuesAlt[isoWheel.getCurrentItem()]);

                if (Math.abs(isoGain - currentIso) < 0.1) {
                    isoState = SyncState.SYNC;
                    cancelIsoRequest();
                    stopSyncAnimation(isoSyncIcon);
                }
                break;
        }
    }

    /**
     * For example, a gain of 150 matches no entry, so the first higher value, 160 at index 2, is
     * selected and sent.
     */
    private void setIsoPosition(float isoGain) {
        if (followSensor) {
            int index = 0;
            for (String isoAltValue : isoValuesAlt) {
                if (Math.abs(Float.valueOf(isoAltValue) - isoGain) < 0.1) {
                    isoWheel.setCurrentItem(index);
                    return;
                }

                index++;
            }

            index = 0;

            // no close match: pick the first higher value and send it
            for (String isoAltValue : isoValuesAlt) {
                if (Float.valueOf(isoAltValue) - isoGain > 0) {
                    isoWheel.setCurrentItem(index);
                    break;
                }
                index++;
            }
            // A gain above 6464 finds no higher entry, so the loop ends without moving the wheel
            // and this clamps the index to 18, sending 6464.
            index = index == isoValuesAlt.length ? index - 1 : index;
            setIso(Float.valueOf(isoValuesAlt[index]));
        }
    }

    /**
     * Does nothing when no sender was ever started.
     */
    private void cancelExposureRequest() {
        if (exposureRequest != null) {
            exposureRequest.stop();
        }
    }

    private void cancelShutterRequest() {
        if (shutterRequest != null) {
            shutterRequest.stop();
        }
    }

    private void cancelIsoRequest() {
        if (isoRequest != null) {
            isoRequest.stop();
        }
    }

    /**
     * Nulling the field here is what tells applySmartModeState and applySensorEvent that no
     * smart-mode change is pending.
     */
    private void cancelSmartModeRequest() {
        if (smartModeRequest != null) {
            smartModeRequest.stop();
            smartModeRequest = null;
        }
    }

    /**
     * Hides all controls, including the smart mode switch, and shows the 'retrieving data' text
     */
    private void showRetrievingData() {
        hideAllControls();
        retrievingDataText.setVisibility(View.VISIBLE);
    }

    /**
     * The switch is shown when the camera has at least one of the three controls; a supported
     * wheel shows only in its mode, exposure in smart mode and shutter and ISO outside it.
     */
    private void updateControlVisibility(SensorTracker.SensorEvent evt) {

        retrievingDataText.setVisibility(View.GONE);

        boolean isSmartEnabled = false;
        if (evt.camera.hasExposureControl()) {
            isSmartEnabled = true;
            updateExposureVisibility(evt);
        } else {
            hideExposureControls();
        }

        if (evt.camera.hasShutterControl()) {
            isSmartEnabled = true;
            updateShutterVisibility(evt);
        } else {
            hideShutterControls();
        }

        if (evt.camera.hasIsoGainControl()) {
            isSmartEnabled = true;
            updateIsoVisibility(evt);
        } else {
            hideIsoControls();
        }

        if (isSmartEnabled) {
            showSmartModeSwitch();
        } else {
            hideSmartModeSwitch();
        }
    }

    /**
     * One Animation instance is shared by the three icons.
     */
    private void startSyncAnimation(ImageView syncImage) {
        syncImage.setVisibility(View.VISIBLE);
        syncImage.startAnimation(syncAnimation);
    }

    private void stopSyncAnimation(ImageView syncImage) {
        syncImage.clearAnimation();
        syncImage.setVisibility(View.GONE);
    }

    private void updateExposureVisibility(SensorTracker.SensorEvent evt) {

        if (evt.camera.isSmartMode()) {
            exposureWheel.setVisibility(View.VISIBLE);
            exposureTitleLayout.setVisibility(View.VISIBLE);
        } else {
            hideExposureControls();
        }
    }

    private void updateShutterVisibility(SensorTracker.SensorEvent evt) {
        if (!evt.camera.isSmartMode()) {
            shutterWheel.setVisibility(View.VISIBLE);
            shutterTitleLayout.setVisibility(View.VISIBLE);
        } else {
            hideShutterControls();
        }
    }

    private void updateIsoVisibility(SensorTracker.SensorEvent evt) {

        if (!evt.camera.isSmartMode()) {
            isoWheel.setVisibility(View.VISIBLE);
            isoTitleLayout.setVisibility(View.VISIBLE);
        } else {
            hideIsoControls();
        }
    }

    /**
     * Hiding stops the sync animation but leaves exposureState unchanged.
     */
    private void hideExposureControls() {
        exposureWheel.setVisibility(View.GONE);
        exposureTitleLayout.setVisibility(View.GONE);
        stopSyncAnimation(exposureSyncIcon);
    }

    /**
     * Hiding stops the sync animation but leaves shutterState unchanged.
     */
    private void hideShutterControls() {
        shutterWheel.setVisibility(View.GONE);
        shutterTitleLayout.setVisibility(View.GONE);
        stopSyncAnimation(shutterSyncIcon);
    }

    /**
     * Hiding stops the sync animation but leaves isoState unchanged.
     */
    private void hideIsoControls() {
        isoWheel.setVisibility(View.GONE);
        isoTitleLayout.setVisibility(View.GONE);
        stopSyncAnimation(isoSyncIcon);
    }

    private void showSmartModeSwitch() {
        smartModeSwitch.setVisibility(View.VISIBLE);
    }

    private void hideSmartModeSwitch() {
        smartModeSwitch.setVisibility(View.GONE);
    }

    /**
     * Returns null when SessionManager has no instance, and startSync then skips the tracker.
     */
    private CtuModel getCTU() {
        if (SessionManager.getInstance() != null) {
            return SessionManager.getInstance().getInputState();
        }
        return null;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(SensorTracker.SensorEvent evt) {
        if (evt == null) {
            return;
        }

        // The tracker posts a null camera when no enabled camera is found, which returns the view
        // to the retrieving-data state.
        if (evt.camera == null) {
            showRetrievingData();
        } else {
            updateControlVisibility(evt);
            applySensorEvent(evt);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(HgMessage.HgPayload hg) {
        // Passes the readings straight to the chart, which redraws on each payload.
        histogramView.setValues(hg.readings);
    }


    /**
     * Only user toggles reach this listener, since the one programmatic setChecked call runs with
     * it removed; followSensor is set so the report confirming the new mode repositions the
     * wheels.
     */
    private class SmartModeListener implements CompoundButton.OnCheckedChangeListener {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            followSensor = true;
            setSmartMode(isChecked);
        }
    }
}
