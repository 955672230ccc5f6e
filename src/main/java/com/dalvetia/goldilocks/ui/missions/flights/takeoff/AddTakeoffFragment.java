/*
 * Shows the takeoff editing panel, forwards the user's actions to a TakeoffContract.Presenter, and
 * displays what that presenter sends back through View2. The presenter must be set with
 * setPresenter before onCreateView, because view creation wraps it in a
 * FlightPrepLocationPresenter and passes that wrapper back to it. The host activity must implement
 * Listener, and onResume also casts it to MissionPreparationActivity to register the presenter and
 * this panel before starting the presenter. Done and back go to the presenter first and then to
 * the host, and onDestroy detaches the presenter.
 */
package com.dalvetia.goldilocks.ui.missions.flights.takeoff;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;

import com.delair.delairflightdeck.R;
import com.dalvetia.goldilocks.activities.BaseActivity;
import com.dalvetia.goldilocks.activities.MissionPreparationActivity;
import com.dalvetia.goldilocks.helpers.GeoUtils;
import com.dalvetia.goldilocks.logging.LogManager;
import com.dalvetia.goldilocks.models.zone.Takeoff;
import com.dalvetia.goldilocks.ui.ActionListener;
import com.dalvetia.goldilocks.ui.BaseFragment;
import com.dalvetia.goldilocks.ui.commons.FlightPrepLocationPresenter;
import com.dalvetia.goldilocks.ui.commons.FlightPrepLocationView;

public class AddTakeoffFragment extends BaseFragment
        implements ActionListener, TakeoffContract.View2
{
    private Button doneButton;
    private ImageButton backButton;
    private TakeoffContract.Presenter presenter;
    private Listener listener;
    private RelativeLayout spacingLayout;
    private TextView headingValue;
    private FrameLayout takeoffLayout;
    private ScrollView settingsScroll;
    private Switch linkedSwitch;
    private TextView titleText;

    private FlightPrepLocationView locationView;
    /**
     * Created in onCreateView; it listens only between onResume and onPause.
     */
    private FlightPrepLocationPresenter locationWarning;

    /**
     * Reports every user toggle to the presenter; setLinkedSwitch unhooks it while the state is
     * set in code.
     */
    private CompoundButton.OnCheckedChangeListener windSwitchListener = new CompoundButton.OnCheckedChangeListener()
    {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
        {
            presenter.setLinkedToWind(isChecked);
        }
    };

    public static AddTakeoffFragment newInstance()
    {
        return new AddTakeoffFragment();
    }

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
        // A host without Listener fails here at attach time, not later when done or back needs it.
        if (context instanceof Listener)
        {
            this.listener = (Listener) context;
        }
        else
        {
            throw new RuntimeException(context.toString() + " must implement AddTakeoffFragListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Used as the log source in onAction.
        this.tag = "AddTakeoffFragment";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState)
    {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_add_takeoff, container, false);

        view.findViewById(R.id.center_takeoff).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The presenter centers the map on the takeoff, but only if the flight already has
                // one.
                presenter.showSettings();
            }
        });

        backButton = (ImageButton) view.findViewById(R.id.add_takeoff_button_back);
        backButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                goBack();
            }
        });

        doneButton = (Button)view.findViewById(R.id.add_takeoff_button_done);
        doneButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // presenter.onDone runs before the host callback, so the repository and the map
                // are updated before the host reacts.
                presenter.onDone();
                listener.onDoneRequested();
            }
        });
        // Done stays disabled until the presenter calls setDoneEnabled(true), which happens in
        // start for an existing takeoff or after a map position creates one.
        doneButton.setEnabled(false);

        takeoffLayout = (FrameLayout) view.findViewById(R.id.add_takeoff_layout);
        settingsScroll = (ScrollView) view.findViewById(R.id.add_takeoff_settings_scroll_view);

        headingValue= (TextView) view.findViewById(R.id.add_takeoff_wind_heading_value);
        linkedSwitch = (Switch) view.findViewById(R.id.linked_to_wind_switch);
        linkedSwitch.setOnCheckedChangeListener(windSwitchListener);

        TextView headingTitle = (TextView) view.findViewById(R.id.add_takeoff_wind_heading_title);
        headingTitle.setText(R.string.heading_double_point);
        spacingLayout = (RelativeLayout)view.findViewById(R.id.fragment_add_takeoff_spacing);
        titleText = (TextView) view.findViewById(R.id.fragment_add_takeoff_text);

        locationView = (FlightPrepLocationView) view.findViewById(R.id.position_layout);
        // Needs setPresenter to have run already; with a null presenter, the call on the next line
        // throws NullPointerException.
        locationWarning = new FlightPrepLocationPresenter(locationView,presenter,R.string.takeoff_tablet_location_warning);
        presenter.setPresenter(locationWarning);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        ((MissionPreparationActivity) getActivity()).setMapLayer(presenter);
        ((MissionPreparationActivity) getActivity()).setPanelHandler(this);
        // start runs on every resume; the presenter's items.isEmpty check keeps it from adding a
        // second set of connection savers.
        presenter.start();
        locationWarning.startListening();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with startListening in onResume, so location updates stop while the panel is
        // paused.
        locationWarning.stopListening();
    }

    @Override
    public void onDestroy(){
        // onAppReady (the presenter's detach) runs before super, so the presenter removes its listeners while the fragment is
        // still alive.
        presenter.onAppReady();
        super.onDestroy();
    }

    @Override
    public void onAction()
    {
        // Back from the activity's panel handling takes the same path as the back button, after it
        // is logged.
        LogManager.getInstance().log(tag,LogManager.LogCategory.UI,"Back pressed");
        goBack();
    }

    public void setPresenter(TakeoffContract.Presenter presenter)
    {
        this.presenter = presenter;
    }

    @Override
    public void showHeading(float radius)
    {
        // The stored heading goes through GeoUtils.toDisplayHeading before it is formatted into
        // the heading string.
        headingValue.setText(getString(R.string.heading_value, GeoUtils.toDisplayHeading(radius)));
    }

    public void setLinkedSwitch(boolean isLinked)
    {
        // Unhooking the listener stops setChecked from echoing the value back into
        // presenter.setLinkedToWind.
        linkedSwitch.setOnCheckedChangeListener(null);
        linkedSwitch.setChecked(isLinked);
        linkedSwitch.setOnCheckedChangeListener(windSwitchListener);
    }

    @Override
    public void setSettingsVisible(boolean isVisible)
    {
        // Exactly one of the settings scroll and the takeoff placement layout is visible at a
        // time.
        if (isVisible)
        {
            settingsScroll.setVisibility(View.VISIBLE);
            takeoffLayout.setVisibility(View.GONE);
        }
        else
        {
            settingsScroll.setVisibility(View.GONE);
            takeoffLayout.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void showLandingStrip(Takeoff takeoff) {
        // The switch shows the takeoff's enabled flag, which the presenter's setLinkedToWind uses
        // as the wind link.
        setLinkedSwitch(takeoff.isEnabled());
        showHeading(takeoff.getHeading());
    }

    @Override
    public void setDoneEnabled(boolean isEnabled) {
        doneButton.setEnabled(isEnabled);
    }

    @Override
    public void setAddMode(boolean addMode) {

        // Add mode shows back and hides the spacer, and edit mode does the reverse; each mode sets
        // its own title.
        if (addMode)
        {
            backButton.setVisibility(View.VISIBLE);
            spacingLayout.setVisibility(View.GONE);
            titleText.setText(R.string.add_takeoff_title);

        }
        else
        {
            backButton.setVisibility(View.GONE);
            spacingLayout.setVisibility(View.VISIBLE);
            titleText.setText(R.string.edit_takeoff_title);
        }
    }


    @Override
    public void showPositionUpdated()
    {
        // requireActivity throws if the fragment is detached, and the cast needs the host to be a
        // BaseActivity.
        GeoUtils.showToast((BaseActivity) requireActivity(),getString(R.string.position_updated));
    }

    private void goBack()
    {
        // The presenter goes first, so its unlink or commit is finished before the host handles
        // back.
        presenter.onBack();
        listener.onBackRequested();
    }

    /**
     * Host callbacks, checked in onAttach, that run after the presenter's onDone or onBack.
     */
    public interface Listener {
        void onDoneRequested();

        void onBackRequested();
    }
}
