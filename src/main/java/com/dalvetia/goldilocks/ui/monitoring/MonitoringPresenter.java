/*
 * Drives the flight-monitoring screen: the constructor looks up its widgets in the parent view and
 * wires the click handlers, the alert list and the altitude control. Live data reaches it in two
 * ways. EventBus delivers session objects to the onEventMainThread handlers, and the Flight calls
 * onChange, which recomputes the completion percentage. register() and unregister() attach and
 * detach both sources, so they are meant to be called as a pair around the screen's visible
 * lifetime.
 */
package com.dalvetia.goldilocks.ui.monitoring;

import android.view.View;
import android.widget.ImageView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.delair.delairflightdeck.R;
import com.dalvetia.goldilocks.activities.FlightMonitorActivity;
import com.dalvetia.goldilocks.helpers.UnitSettings;
import com.dalvetia.goldilocks.helpers.UnitSettings.AltitudeUnit;
import com.dalvetia.goldilocks.models.camera.CtuModel;
import com.dalvetia.goldilocks.models.control.AutoPilot;
import com.dalvetia.goldilocks.models.control.FlightParameters;
import com.dalvetia.goldilocks.models.flight.Flight;
import com.dalvetia.goldilocks.models.flight.GeoPoint;
import com.dalvetia.goldilocks.models.session.SessionManager;
import com.dalvetia.goldilocks.models.status.SubsystemStates;
import com.dalvetia.goldilocks.ui.commons.PlusMinusView;
import com.dalvetia.goldilocks.ui.monitoring.adapters.AlertItemAdapter;
import com.dalvetia.goldilocks.ui.monitoring.photo.CaptureControlView;
import com.dalvetia.goldilocks.ui.monitoring.photo.SdCardFreeSpaceView;

import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class MonitoringPresenter implements Flight.ChangeListener {

    private final FlightCompletionView completionView;
    private final MonitoringActions actions;
    private final SessionManager sessionManager;
    private final SpeedIndicatorView speedView;
    private final SdCardFreeSpaceView sdCardView;
    private final CaptureControlView cameraControl;
    private final PlusMinusView altitudeControl;
    private final RadioLinkAlertView radioLinkView;
    private final PpkIconView ppkView;
    private final AltitudeUnit altitudeUnit;
    private final Flight flight;
    private final AlertItemAdapter alertsAdapter;

    /**
     * Callbacks the host supplies for the camera and radio-link widgets; the presenter may be
     * given null, so each click handler checks before calling.
     */
    public interface MonitoringActions {

        void onCameraClicked();

        void onRadioLinkClicked();
    }

    public MonitoringPresenter(FlightMonitorActivity flightMonitor, View parent, SessionManager sessionManager, MonitoringActions actions, Flight flight) {
        this.sessionManager = sessionManager;
        this.flight = flight;
        this.actions = actions;
        // Read once at construction, so a later change of the unit setting is not reflected until
        // a new presenter is built.
        this.altitudeUnit = UnitSettings.getAltitudeUnit(parent.getContext());
        ImageView drawerIndicator = parent.findViewById(R.id.drawerIndicator);
        flightMonitor.getNavDrawer().bindDrawerToggle(drawerIndicator);
        sdCardView = parent.findViewById(R.id.view_sd_card_free_space);
        altitudeControl = parent.findViewById(R.id.altitudePlusMinusView);
        ppkView = parent.findViewById(R.id.ppk_view);
        cameraControl = parent.findViewById(R.id.captureControlView);
        speedView = parent.findViewById(R.id.speedIndicator);
        completionView = parent.findViewById(R.id.flight_completion);
        radioLinkView = parent.findViewById(R.id.radio_link_view);
        radioLinkView.setOnClickListener(this::handleRadioLinkClick);
        RecyclerView alertsRcv = parent.findViewById(R.id.alertsRecyclerView);
        // Alerts scroll horizontally, and the adapter is built on the link handler's display list
        // taken at construction.
        alertsRcv.setLayoutManager(new LinearLayoutManager(flightMonitor, RecyclerView.HORIZONTAL, false));
        alertsAdapter = new AlertItemAdapter(sessionManager.getLinkHandler().getDisplays());
        alertsRcv.setAdapter(alertsAdapter);

        // Must run after the view lookups above, since it configures altitudeControl and reads the
        // flight plan.
        setupAltitudeControl(parent);
        bindCameraListener();
    }

    private void handleRadioLinkClick(View view) {
        if (actions != null) actions.onRadioLinkClicked();
    }

    public void register() {
        ppkView.setState(sessionManager.getInputState().getPpkState());
        // Sets the PPK icon from the current input state before subscribing, so it is correct even
        // if no StateChange event is posted.
        flight.setChangeListener(this);
        EventBus.getDefault().register(this);
        // After subscribing, the current session objects are passed through the same handlers so
        // the widgets show real values before the first posted event arrives.
        onEventMainThread(sessionManager.getSensorState());
        onEventMainThread(sessionManager.getCommandHandler());
        onEventMainThread(sessionManager.getInputState());
        onEventMainThread(sessionManager.getLinkHandler());
    }

    public void unregister() {
        flight.setChangeListener(null);
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onChange() {
        updateCompletion();
    }

    /**
     * The ceiling starts at 1000 m and, when the flight reports a non-zero altitude for
     * getFlightAltitude(true, true), is lowered to getFlightAltitude(false, true) if that is
     * smaller; the floor is -1000 m.
     */
    private void setupAltitudeControl(View view) {
        final AltitudeUnit altitudeUnit = UnitSettings.getAltitudeUnit(view.getContext());
        altitudeControl.setUnitString(view.getContext().getString(altitudeUnit.resourceAbbrID));

        double plannedMax = 1000.0;
        boolean hasRamps = (flight.getFlightAltitude(true, true) != 0);
        if (hasRamps) {
            plannedMax = Math.min(plannedMax, flight.getFlightAltitude(false, true));
        }

        double actualMin = -1000.0;

        // Captured in meters before the conversion below, because requestAltitude receives the
        // ceiling in meters while the widget shows converted units.
        final float maxHeight = (float) plannedMax;

        plannedMax = altitudeUnit.valueFromMeters(plannedMax);
        actualMin = altitudeUnit.valueFromMeters(actualMin);

        altitudeControl.setMaxHeightValue((float) plannedMax);
        altitudeControl.setMinHeightValue((float) actualMin);
        // One step is 10 units in meters and 30 in any other unit.
        altitudeControl.setStep(altitudeUnit == AltitudeUnit.ALTITUDE_UNIT_METERS ? 10 : 30);
        // Starts disabled; the AutoPilot handler enables it only while the autopilot reports hold
        // or goto.
        altitudeControl.setEnabled(false);
        altitudeControl.expand();
        altitudeControl.setValueChangeRequestListener(requestedAltitude -> applyAltitude(altitudeUnit, maxHeight, requestedAltitude));
    }

    /**
     * Converts the widget value back to meters; for example, 300 in a foot unit becomes about 91.4
     * m before being sent with the meter ceiling.
     */
    private void applyAltitude(AltitudeUnit altitudeUnit, float maxHeight, float requestedAltitude) {
        sessionManager.getCommandHandler().requestAltitude((float) altitudeUnit.valueToMeters(requestedAltitude), maxHeight);
    }

    private void bindCameraListener() {
        cameraControl.setOnCameraClickListener(this::handleCameraClick);
    }

    private void handleCameraClick(View view) {
        if (actions != null) actions.onCameraClicked();
    }

    /**
     * The SD-card widget is hidden for OK and UNKNOWN and shown with the mode for WARNING and
     * CRITICAL.
     */
    private void updateCaptureStatus(CtuModel ctuModel) {
        switch (ctuModel.getMode()) {
            case OK:
            case UNKNOWN:
                sdCardView.setVisibility(View.GONE);
                break;
            case WARNING:
            case CRITICAL:
                sdCardView.setVisibility(View.VISIBLE);
                sdCardView.updateStatus(ctuModel.getMode(),
                        ctuModel.getPositionX() - 8 * 64 / 1000f, ctuModel.getPositionY());
                break;
        }
    }

    /**
     * Flightpath totals are point counts halved and rounded: 10 points with 2 non-flightpath gives
     * round(8/2)=4; 5 flightpath points before the last flown index gives round(2.5)=3, so the
     * result is round(25*3)=75.
     */
    private void updateCompletion() {
        List<GeoPoint> points = flight.getPathPoints();
        int totalFlightpaths = Math.round((points.size() - countNonFlightpaths(points)) / 2f);

        int flownFlightpaths = Math.round(countFlightpathsUpTo(points, flight.getLastFlownWaypointIndex()) / 2f);

        // safety: will not occur if everything is perfect ;-)
        if (flownFlightpaths < 0) {
            flownFlightpaths = 0;
        } else if (flownFlightpaths > totalFlightpaths) {
            flownFlightpaths = totalFlightpaths;
        }

        // With no flightpath points the total is 0, flown is clamped to 0, and 100f/0 times 0 is
        // NaN, which Math.round turns into 0.
        final int percent = Math.round((100f / totalFlightpaths) * flownFlightpaths);

        // View.post runs the update on the UI thread, whatever thread called onChange.
        completionView.post(() -> setCompletionPercent(percent));
    }

    private void setCompletionPercent(int percent) {
        completionView.setPercentageValue((percent > 100) ? 100 : percent);
    }

    /**
     * Counts only indices strictly below index, so an index of 0 or less yields 0 and an index
     * past the end counts the whole list.
     */
    private static int countFlightpathsUpTo(List<GeoPoint> points, int index) {
        int result = 0;
        for (int i = 0; (i < points.size()) && (i < index); i++) {
            if (points.get(i).getMode().isFlightpathType()) result++;
        }
        return result;
    }

    private static int countNonFlightpaths(List<GeoPoint> points) {
        int result = 0;
        for (GeoPoint point : points) {
            if (!point.getMode().isFlightpathType()) result++;
        }
        return result;
    }

    // region Sessionmanager notifications

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(FlightParameters flightParameters) {
        // Each handler returns or skips on null input, since register() feeds the session's
        // current objects straight in and they may not exist yet.
        if (flightParameters == null) return;
        if (speedView != null) speedView.setSpeedValue(flightParameters.getDroneHeight());
        if (altitudeControl != null && flightParameters.getReferencePosition() != null) {
            altitudeControl.setActualValue((float) altitudeUnit.valueFromMeters(flightParameters.getReferencePosition().getAltitude()));
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(AutoPilot autoPilot) {
        if (autoPilot == null) return;
        if (altitudeControl != null) {
            // The autopilot's target height is shown as the commanded value, converted from meters
            // to the display unit.
            altitudeControl.setCommandValue((float) altitudeUnit.valueFromMeters(autoPilot.getTargetHeight()));
            altitudeControl.setEnabled(autoPilot.isHoldOrGoto());
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(SubsystemStates subsystemStates) {
        if (subsystemStates == null) return;
        if (radioLinkView != null)
            radioLinkView.setLinkState(subsystemStates.getLinkStatus(), true);
        // The alert list is refreshed on every subsystem update, whether or not the link state
        // changed.
        alertsAdapter.refresh();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(CtuModel ctuModel) {
        if (cameraControl != null && ctuModel != null) {
            // The capture control is visible only while the model reports at least one camera on.
            cameraControl.setVisibility(ctuModel.anyCameraOn() ? View.VISIBLE : View.GONE);
            cameraControl.update(ctuModel.isCapturing(), ctuModel.getLastTimestamp());
            updateCaptureStatus(ctuModel);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(CtuModel.StateChange state) {
        if (ppkView != null && state != null) {
            ppkView.setState(state.ppkState);
        }
    }
}
