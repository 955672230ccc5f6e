/*
 * Shows the entry-circle choice and the landing offset editor for a flight's landing strip, and
 * hides itself when nothing is bound. Instances come from LandingSettingsViewFactory. bind
 * attaches a Flight's landing and the control parameters to both this view and its
 * LandingOffsetView, and refresh resyncs the radio group and visibility from the bound landing.
 * Picking a different radio button flips the landing's entry circle.
 */
package com.dalvetia.goldilocks.ui.monitoring.flightplan;

import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RadioGroup;

import androidx.fragment.app.FragmentActivity;

import com.delair.delairflightdeck.R;
import com.dalvetia.goldilocks.models.control.FlightParameters;
import com.dalvetia.goldilocks.models.flight.Flight;
import com.dalvetia.goldilocks.models.zone.LandingStrip;
import com.dalvetia.goldilocks.ui.commons.LandingOffsetView;

public class LandingSettingsView {

    private final View rootView;
    private RadioGroup circleButtonGroup;
    private LandingOffsetView offsetView;
    private LandingStrip landingSettings;

    /**
     * Reachable only through the factory. refresh runs here before any bind, so the view starts
     * hidden with no selection.
     */
    private LandingSettingsView(FragmentActivity activity, ViewGroup container, int layoutId) {

        rootView = activity.getLayoutInflater().inflate(layoutId, container, false);
        circleButtonGroup = rootView.findViewById(R.id.landing_settings_entry_circle_button_group);
        circleButtonGroup.setOnCheckedChangeListener(this::onCircleButtonChecked);

        LinearLayout offsetLayout = rootView.findViewById(R.id.landing_offset_view);

        offsetView = new LandingOffsetView.Builder(activity, container, R.layout.landing_offset_view).build();
        offsetLayout.addView(offsetView.getRootView());


        refresh();
    }

    /**
     * Fires for user taps and also for the check and clearCheck calls made in refresh.
     */
    private void onCircleButtonChecked(RadioGroup buttonKeeper, int resourceId) {
        applyOffsetMode(LandingStrip.EntryCircle.fromID(resourceId));
    }

    /**
     * Flips only when the chosen circle differs from the landing's, so the check refresh makes,
     * which already matches, does not flip it back.
     */
    private void applyOffsetMode(LandingStrip.EntryCircle entryCircle) {
        if (landingSettings != null && landingSettings.getEntryCircle() != entryCircle)
            landingSettings.flipEntryCircle();
    }

    public void refresh() {
        offsetView.refresh();

        if (landingSettings == null) {
            circleButtonGroup.clearCheck();
            rootView.setVisibility(View.GONE);
        } else {
            // Checking only on a mismatch avoids firing the radio listener when the selection is
            // already right.
            if (circleButtonGroup.getCheckedRadioButtonId() != landingSettings.getEntryCircle().resourceID) {
                circleButtonGroup.check(landingSettings.getEntryCircle().resourceID);
            }
            rootView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * A null flight clears the bound landing, so refresh hides the view.
     */
    public void bind(Flight flight, FlightParameters ctrlParams) {
        landingSettings = flight != null ? flight.getLanding() : null;

        offsetView.bind(landingSettings, ctrlParams);

        refresh();
    }

    /**
     * Needs a bound landing, since it calls setListener on it directly.
     */
    public void applyOffsetValue(LandingStrip.ChangeListener listener) {
        landingSettings.setListener(listener);
    }

    public View getRootView() {
        return rootView;
    }

    public void bindOffset(FlightParameters ctrlParams) {
        offsetView.onSettingsChanged(ctrlParams);
    }

    /**
     * Keeps the inflation arguments so callers can create fresh views without passing them again.
     */
    public static class LandingSettingsViewFactory
    {
        private final FragmentActivity activity;
        private final ViewGroup container;
        private final int layoutId;

        public LandingSettingsViewFactory(FragmentActivity activity, ViewGroup container, int layoutId) {
            this.activity = activity;
            this.container = container;
            this.layoutId = layoutId;
        }

        public LandingSettingsView create()
        {
            return new LandingSettingsView(activity, container, layoutId);
        }
    }
}
