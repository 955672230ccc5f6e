/*
 * Settings panel for the chosen landing strip. It shows the strip's name, wind heading, entry
 * circle and wind-link switch, and passes the user's changes to a LandingSettingsPresenter given
 * through setPresenter. The host activity must implement SelectLandingSettingsListener; on Done or
 * back it is told only after the presenter. setPresenter must be called before onCreateView, which
 * wraps the presenter in a FlightPrepLocationPresenter over the position layout and links the two.
 * That location presenter listens only between onResume and onPause.
 */
package com.dalvetia.goldilocks.ui.missions.flights.landing;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.delair.delairflightdeck.R;
import com.dalvetia.goldilocks.activities.BaseActivity;
import com.dalvetia.goldilocks.activities.MissionPreparationActivity;
import com.dalvetia.goldilocks.helpers.GeoUtils;
import com.dalvetia.goldilocks.logging.LogManager;
import com.dalvetia.goldilocks.models.zone.LandingStrip;
import com.dalvetia.goldilocks.ui.ActionListener;
import com.dalvetia.goldilocks.ui.BaseFragment;
import com.dalvetia.goldilocks.ui.commons.FlightPrepLocationPresenter;
import com.dalvetia.goldilocks.ui.commons.FlightPrepLocationView;

public class SelectLandingSettingsFragment extends BaseFragment
        implements ActionListener, LandingSettingsContract.LandingSettingsView{
    /**
     * The host activity, set in onAttach and cleared in onDetach.
     */
    private SelectLandingSettingsListener listener;

    private LandingSettingsContract.LandingSettingsPresenter presenter;

    private Button doneButton;
    private TextView windHeadingValue;
    private TextView circleTitle;
    private RadioGroup circleGroup;
    private TextView landingNameView;
    private ImageButton backButton;

    private RelativeLayout spacingLayout;

    /**
     * Created in onCreateView; it listens from onResume to onPause.
     */
    private FlightPrepLocationPresenter locationView;

    private Switch windSwitch;

    public interface SelectLandingSettingsListener {
        void onSettingsBack();
        void onSettingsDone();
    }

    /**
     * Required - Use newInstance();
     */
    public SelectLandingSettingsFragment() {}

    public static SelectLandingSettingsFragment newInstance() {
        return new SelectLandingSettingsFragment();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof SelectLandingSettingsListener) {
            listener = (SelectLandingSettingsListener) context;
        } else {
            // A host without the interface fails here, when attached, rather than at its first
            // callback.
            throw new RuntimeException(context.toString() + " must implement SelectLandingSettingsFragListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        tag = "SelectLandingSettingsFragment";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_select_landing_settings, container, false);

        //Get views
        doneButton = rootView.findViewById(R.id.select_landing_settings_button_done);
        windHeadingValue = rootView.findViewById(R.id.select_landing_settings_wind_heading_value);
        circleGroup = rootView.findViewById(R.id.select_landing_settings_entry_circle_button_group);
        landingNameView = rootView.findViewById(R.id.textView_landing_name);
        backButton = rootView.findViewById(R.id.select_landing_settings_button_back);

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishSettings();
            }
        });

        //Wire listeners
        doneButton.setOnClickListener(new DoneClickListener());

        circleGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // The checked button id is mapped to an EntryCircle through fromID.
                // RadioGroup.check also fires this listener, so a setEntryCircle call from the
                // presenter comes back to the presenter here.
                presenter.setEntryCircle(LandingStrip.EntryCircle.fromID(checkedId), getContext());
            }
        });

        windSwitch = rootView.findViewById(R.id.linked_to_wind_switch);
        // With state saving off, the switch does not restore its own checked state after
        // recreation; its value comes only from setLinkedToWind.
        windSwitch.setSaveEnabled(false);
        // switchListener is a field initialised when the fragment is constructed, so it is already
        // set here.
        windSwitch.setOnCheckedChangeListener(switchListener);

        rootView.findViewById(R.id.imageButton_center_on_landingstrip).setOnClickListener(new CenterClickListener());

        circleTitle = rootView.findViewById(R.id.select_landing_settings_entry_circle_title);
        FlightPrepLocationView locationView = rootView.findViewById(R.id.position_layout);
        // The presenter must already be set, because the location presenter is built around it and
        // then handed back to it, linking the two both ways.
        this.locationView = new FlightPrepLocationPresenter(locationView, presenter, R.string.landing_tablet_location_warning);
        presenter.setPresenter(this.locationView);

        TextView windPrompt = rootView.findViewById(R.id.select_landing_settings_wind_heading_title);
        windPrompt.setText(R.string.heading_double_point);

        spacingLayout = rootView.findViewById(R.id.fragment_select_landing_settings_spacing);
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        ((MissionPreparationActivity) getActivity()).setMapLayer(presenter);
        ((MissionPreparationActivity) getActivity()).setPanelHandler((ActionListener) this);
        // Settings are reloaded on every resume, so the panel shows the strip's current values
        // each time it comes back.
        presenter.loadSettings(getContext());
        circleTitle.setText(R.string.landing_settings_entry_circle_title);
        // Matched by stopListening in onPause, so location updates arrive only while the panel is
        // resumed.
        locationView.startListening();
    }

    @Override
    public void onPause() {
        super.onPause();
        locationView.stopListening();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        presenter.onAppReady();
    }

    public void setPresenter(LandingSettingsContract.LandingSettingsPresenter presenter) {
        this.presenter = presenter;
    }

    @Override
    public void setWindHeading(float heading) {
        // The raw heading is converted by GeoUtils.toDisplayHeading before it is formatted into
        // the string resource.
        windHeadingValue.setText(getString(R.string.heading_value, GeoUtils.toDisplayHeading(heading)));
    }

    @Override
    public void setEntryCircle(LandingStrip.EntryCircle entryCircle) {
        // resourceID is the radio button id, the reverse of the EntryCircle.fromID mapping used by
        // the group listener.
        circleGroup.check(entryCircle.resourceID);
    }

    @Override
    public void setLinkedToWind(boolean linked) {
        // The listener is detached while the value is set, so a presenter-driven update does not
        // come back as a user change through setLinkedToWind.
        windSwitch.setOnCheckedChangeListener(null);
        windSwitch.setChecked(linked);
        windSwitch.setOnCheckedChangeListener(switchListener);
    }

    @Override
    public void setLandingName(String landingName) {
        landingNameView.setText(landingName);
    }

    @Override
    public void setBackVisible(boolean backVisible) {
        // The spacer takes the back button's place when it is hidden, and is hidden when the
        // button shows.
        if (backVisible) {
            backButton.setVisibility(View.VISIBLE);
            spacingLayout.setVisibility(View.GONE);
        } else {
            backButton.setVisibility(View.GONE);
            spacingLayout.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void showPositionUpdated() {
        GeoUtils.showToast((BaseActivity) requireActivity(), getString(R.string.position_updated));
    }

    /**
     * Kept in a field so setLinkedToWind can detach it and attach the same instance again.
     */
    private CompoundButton.OnCheckedChangeListener switchListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            presenter.setLinkedToWind(isChecked);
        }
    };

    private class DoneClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // The presenter finishes its work before the host is told to leave the panel.
            presenter.onDone();
            listener.onSettingsDone();
        }
    }

    private class CenterClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            presenter.centerOnLanding();
        }
    }

    @Override
    public void onAction() {
        LogManager.getInstance().log(tag, LogManager.LogCategory.UI, "Back pressed");
        finishSettings();
    }

    private void finishSettings() {
        // Same order as Done: the presenter handles back first, then the host is notified.
        presenter.onBack();
        listener.onSettingsBack();
    }
}
