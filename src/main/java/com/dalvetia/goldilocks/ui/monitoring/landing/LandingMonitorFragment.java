/*
 * Shows the landing phase of a flight: a map around the drone, a landing state banner, an alarm
 * strip, and buttons to abort the landing, open the FTS dialog or request a rapid climb. Autopilot
 * updates arrive over EventBus while the fragment is resumed. updateLandingState turns each update
 * into a LandingState, and updateLandingUi renders it. A landing that stops while the aircraft is
 * still airborne is shown as aborted and sends the activity to its mission control section. Each
 * fragment lifecycle callback forwards to the map view by hand, and the host is cast to
 * FlightMonitorActivity throughout.
 */
package com.dalvetia.goldilocks.ui.monitoring.landing;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDialog;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.delair.delairflightdeck.R;
import com.dalvetia.goldilocks.activities.BaseActivity;
import com.dalvetia.goldilocks.activities.FlightMonitorActivity;
import com.dalvetia.goldilocks.helpers.UnitSettings;
import com.dalvetia.goldilocks.logging.LogManager;
import com.dalvetia.goldilocks.models.FlightConstants;
import com.dalvetia.goldilocks.models.flight.Flight;
import com.dalvetia.goldilocks.models.connection.ConnectionSegment;
import com.dalvetia.goldilocks.models.zone.ZoneType;
import com.dalvetia.goldilocks.models.session.SessionManager;
import com.dalvetia.goldilocks.models.control.AutoPilot;
import com.dalvetia.goldilocks.models.status.SubsystemStates;
import com.dalvetia.goldilocks.ui.BaseFragment;
import com.dalvetia.goldilocks.ui.dialogs.FtsDialogBuilder;
import com.dalvetia.goldilocks.ui.map.controller.LambicMapController;
import com.dalvetia.goldilocks.ui.monitoring.MonitoringPresenter;
import com.dalvetia.goldilocks.ui.monitoring.WarningBanner;
import com.dalvetia.goldilocks.ui.monitoring.adapters.AlarmsAdapter;

import java.util.EnumSet;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class LandingMonitorFragment extends BaseFragment
{

    /**
     * Derived on each update from the airborne flag, the mode and the ground sensor fault. ABORTED
     * and NOT_LANDING differ only in whether LANDING mode was seen earlier in the same airborne
     * period.
     */
    private enum LandingState
    {
        IN_PROGRESS, IN_PROGRESS_WITHOUT_GROUND_SENSOR, NOT_LANDING, ABORTED, LANDED
    }

    //---------------------------------------------------------------------------------------------
    // MEMBERS
    //---------------------------------------------------------------------------------------------

    private LambicMapController map;
    /**
     * Holds only the latest FTS dialog; a later mode change dismisses it.
     */
    private AppCompatDialog dialog;

    private TextView stateText;
    private Button abortButton;
    private Button rapidClimbButton;

    private MonitoringPresenter topBar;
    private WarningBanner comWarning;

    private AlarmsAdapter alarmsAdapter;

    private SessionManager sessionManager;
    private Flight mission;

    /**
     * Starting value only; the first updateLandingState call in onCreateView replaces it.
     */
    private LandingState landingState = LandingState.IN_PROGRESS;
    /**
     * Set once LANDING mode is seen while airborne and cleared on the ground; it is the one thing
     * that tells an aborted landing apart from one that never started.
     */
    private boolean landingStarted = false;

    //---------------------------------------------------------------------------------------------
    // PUBLIC
    //---------------------------------------------------------------------------------------------

    public static LandingMonitorFragment newInstance()
    {
        // No arguments are passed; all state comes from the hosting activity and the session
        // singleton.
        final LandingMonitorFragment squashPlayerFragment = new LandingMonitorFragment();
        return squashPlayerFragment;
    }

    //---------------------------------------------------------------------------------------------

    @Override
    public void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );
        // Tag used for every log entry this fragment writes.
        this.tag = "LandingMonitorFragment";
    }

    //---------------------------------------------------------------------------------------------

    @Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container,
                              Bundle savedInstanceState )
    {
        final RelativeLayout root = (RelativeLayout) inflater.inflate(
                R.layout.fragment_landing_control, container, false );

        this.sessionManager = SessionManager.getInstance();
        // Requires a FlightMonitorActivity host; any other host throws a ClassCastException here.
        this.mission =
                ( (FlightMonitorActivity) this.requireActivity() ).getFlight();

        this.map = new LambicMapController.Builder( (BaseActivity) getActivity(), root,
                R.id.fly_map_view )
                .withFlightState( -1, this.sessionManager )
                .withWindIndicator( R.id.wind_indicator_widget )
                .withScaleBar( R.id.view_scale_bar )
                .build();
        this.map.showWindIndicator();
        // The map view gets onCreate with the saved state here, before onStart and onResume
        // forward the later lifecycle steps to it.
        this.map.getMapView().onCreate( savedInstanceState );


        this.topBar = new MonitoringPresenter( (FlightMonitorActivity) this.getActivity(),
                root.findViewById( R.id.top_bar ), this.sessionManager, null,
                ( (FlightMonitorActivity) requireActivity() ).getFlight() );

        this.stateText = root.findViewById( R.id.landing_control_state_tv );
        this.abortButton = root.findViewById( R.id.landing_control_abort );
        this.abortButton.setOnClickListener( this::onAbortClicked );

        final TextView comWarningView = root.findViewById( R.id.com_warning_banner );
        this.comWarning = new WarningBanner( comWarningView );

        // Computed once from the current autopilot so the banner is right before any event
        // arrives. This must come after stateText and abortButton are found, because
        // updateLandingUi writes to both.
        this.updateLandingState( this.sessionManager.getCommandHandler() );
        this.updateLandingUi();

        final RecyclerView recycler = root.findViewById( R.id.alarm_recycler );
        recycler.setLayoutManager(
                new LinearLayoutManager( this.getContext(), RecyclerView.HORIZONTAL, false ) );
        // The adapter gets the link handler's top alarm list by reference, and shows nothing until
        // the first SubsystemStates event triggers reloadAlarms.
        this.alarmsAdapter =
                new AlarmsAdapter( this.getContext(), this.sessionManager.getLinkHandler()
                        .getTopAlarms() );
        recycler.setAdapter( this.alarmsAdapter );

        final Button fts = root.findViewById( R.id.button_fts );
        fts.setOnClickListener( this::onFtsClicked );

        this.rapidClimbButton = root.findViewById( R.id.button_rapid_climb );
        // Visibility follows the rapid climb setting, read once when the view is created.
        if( !UnitSettings.isRapidClimb( getContext() ) )
        {
            this.rapidClimbButton.setVisibility( View.GONE );
        }
        else
        {
            this.rapidClimbButton.setVisibility( View.VISIBLE );
        }

        ( (FlightMonitorActivity) this.getActivity() ).tintButton( this.rapidClimbButton );
        // The listener is attached even when the button is hidden.
        this.rapidClimbButton.setOnClickListener( this::onRapidClimbClicked );

        return root;
    }

    //---------------------------------------------------------------------------------------------

    private void onAbortClicked( View src )
    {
        this.abortLanding();
    }

    //---------------------------------------------------------------------------------------------

    private void onFtsClicked( View src )
    {
        // Each click builds a new dialog and replaces the stored reference.
        this.dialog = new FtsDialogBuilder( this.getContext(),
                this.sessionManager.getCommandHandler() ).create();
        this.dialog.show();
        // The cancel listener is attached after show() and only writes a log entry.
        this.dialog.setOnCancelListener( this::onFtsDialogCanceled );
    }

    //---------------------------------------------------------------------------------------------

    private void onFtsDialogCanceled( DialogInterface dialog )
    {
        LogManager.getInstance()
                .logCategories( this.tag,
                        EnumSet.of( LogManager.LogCategory.UI, LogManager.LogCategory.DIALOG ),
                        "FTS dialog is canceled" );
    }

    //---------------------------------------------------------------------------------------------

    private void onRapidClimbClicked( View source )
    {
        // Clicks are ignored while the activity has its controls disabled; otherwise this sends
        // the command handler's restart command.
        if( ( (FlightMonitorActivity) this.getActivity() ).isControlsEnabled() )
        {
            LogManager.getInstance().log( this.tag, LogManager.LogCategory.UI,
                    "Rapid climb button has been pressed" );
            this.sessionManager.getCommandHandler().sendRestart();
        }
    }

    //---------------------------------------------------------------------------------------------

    @Override
    public void onResume()
    {
        super.onResume();

        this.map.getMapView().onResume();
        this.map.resume();
        this.map.centerOnDrone();
        this.map.setGroupsVisible( true, ZoneType.NO_FLY_ZONE );
        // On every resume, the altitude rule markers of each waypoint segment are removed, while
        // the no-fly zone groups are made visible.
        for ( ConnectionSegment seg : this.mission.getWaypoints() )
        {
            this.map.removeMarkers( seg.getAltitudeRule() );
        }

        this.topBar.register();
        // Recomputed on resume because autopilot events are not received while the fragment is
        // paused.
        this.updateLandingState( this.sessionManager.getCommandHandler() );
        this.updateLandingUi();

        // Registered last so no handler runs before the map and top bar are resumed; onPause
        // unregisters first, in mirrored order.
        EventBus.getDefault().register( this );
    }

    //---------------------------------------------------------------------------------------------

    @Override
    public void onPause()
    {
        EventBus.getDefault().unregister( this );

        this.topBar.unregister();
        this.map.pause();
        this.map.getMapView().onPause();
        super.onPause();
    }

    //---------------------------------------------------------------------------------------------

    @Override
    public void onStart()
    {
        super.onStart();

        this.map.getMapView().onStart();
    }

    //---------------------------------------------------------------------------------------------

    @Override
    public void onStop()
    {
        this.map.getMapView().onStop();
        super.onStop();
    }

    //---------------------------------------------------------------------------------------------

    @Override
    public void onSaveInstanceState( Bundle outState )
    {
        super.onSaveInstanceState( outState );
        this.map.getMapView().onSaveInstanceState( outState );
    }

    //---------------------------------------------------------------------------------------------

    @Override
    public void onLowMemory()
    {
        super.onLowMemory();
        this.map.getMapView().onLowMemory();
    }

    //---------------------------------------------------------------------------------------------

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
        this.map.getMapView().onDestroy();
    }

    //---------------------------------------------------------------------------------------------

    @Subscribe( threadMode = ThreadMode.MAIN )
    public void onEventMainThread( AutoPilot pilot )
    {
        if( pilot == null )
        {
            return;
        }

        // Each autopilot update recomputes the state, redraws the banner and buttons, and
        // reapplies the rapid climb button tint.
        this.updateLandingState( pilot );
        this.updateLandingUi();
        ( (FlightMonitorActivity) this.getActivity() ).tintButton( this.rapidClimbButton );
    }

    //---------------------------------------------------------------------------------------------


    @Subscribe( threadMode = ThreadMode.MAIN )
    public void onEventMainThread( SubsystemStates states )
    {

        if( states == null )
        {
            return;
        }

        // Any subsystem update reloads the alarm snapshot; the reload is posted to the main
        // looper, so it takes effect after this handler returns.
        this.alarmsAdapter.reloadAlarms();
        this.comWarning.updateState( states );
    }

    //---------------------------------------------------------------------------------------------


    @Subscribe( threadMode = ThreadMode.MAIN )
    public void onEventMainThread( AutoPilot.ModeHolder mode )
    {
        if( mode == null )
        {
            return;
        }

        // Any non-null mode update closes an open FTS dialog and drops the reference to it.
        if( this.dialog != null )
        {
            this.dialog.dismiss();
            this.dialog = null;
        }
    }

    //---------------------------------------------------------------------------------------------
    // PRIVATE
    //---------------------------------------------------------------------------------------------

    private void abortLanding()
    {
        LogManager.getInstance().log( this.tag, LogManager.LogCategory.UI,
                "'Abort landing. Full power.' has been clicked" );
        // Sends the abort command; the abort button is enabled only in the two in-progress states.
        this.sessionManager.getCommandHandler().sendAbort();
    }

    //---------------------------------------------------------------------------------------------

    private void updateLandingState( AutoPilot autoPilot )
    {
        // Example: airborne in LANDING mode with a ground sensor fault gives
        // IN_PROGRESS_WITHOUT_GROUND_SENSOR. If the mode then changes while still airborne, the
        // state becomes ABORTED. Once the aircraft is no longer airborne, the state becomes LANDED
        // and landingStarted is reset.
        if( autoPilot.isAirborne() )
        {
            if( autoPilot.getMode() == FlightConstants.FlightMode.LANDING )
            {
                this.landingStarted = true;

                this.landingState = LandingState.IN_PROGRESS;
                if( autoPilot.isGroundSensorFault() )
                {
                    this.landingState = LandingState.IN_PROGRESS_WITHOUT_GROUND_SENSOR;
                }
            }
            else
            {
                if( this.landingStarted )
                {
                    this.landingState = LandingState.ABORTED;

                    if( this.getView() != null )
                    {
                        // The navigation is posted to the view's queue rather than run inside this
                        // update. Because landingStarted stays true until touchdown, each further
                        // non-landing update while airborne posts it again.
                        this.getView().post( this::notifyAborted );
                    }
                }
                else
                {
                    this.landingState = LandingState.NOT_LANDING;
                }
            }
        }
        else
        {
            this.landingStarted = false;
            this.landingState = LandingState.LANDED;
        }
    }

    //---------------------------------------------------------------------------------------------

    private void notifyAborted()
    {
        // The posted task may run after the fragment has been detached, so it checks for an
        // attached activity before casting it.
        if( this.getActivity() == null || !this.isAdded() )
        {
            return;
        }

        ( (FlightMonitorActivity) this.getActivity() ).showMissionControlSection();
    }

    //---------------------------------------------------------------------------------------------

    private void updateLandingUi()
    {
        // Abort is enabled only in the two in-progress states. The caution variant adds the ground
        // sensor warning to the same text on a yellow background, and both settled states use
        // blue.
        switch( this.landingState )
        {
            case IN_PROGRESS:
                this.stateText.setText( R.string.landing_in_progress );
                this.stateText.setBackgroundColor( ContextCompat
                        .getColor( this.getContext(), R.color.green_full ) );
                this.abortButton.setEnabled( true );
                break;

            case IN_PROGRESS_WITHOUT_GROUND_SENSOR:
                this.stateText.setText( this.getString( R.string.landing_in_progress ) + " " + this
                        .getString( R.string.landing_ground_sensor_caution ) );
                this.stateText.setBackgroundColor( ContextCompat
                        .getColor( this.getContext(), R.color.yellow_full ) );
                this.abortButton.setEnabled( true );
                break;

            case ABORTED:
                this.stateText.setText( R.string.landing_aborted );
                this.stateText.setBackgroundColor( ContextCompat
                        .getColor( this.getContext(), R.color.orange_full ) );
                this.abortButton.setEnabled( false );
                break;

            case NOT_LANDING:
                this.stateText.setText( R.string.landing_not_in_progress );
                this.stateText.setBackgroundColor( ContextCompat
                        .getColor( this.getContext(), R.color.blue_full ) );
                this.abortButton.setEnabled( false );
                break;

            case LANDED:
                this.stateText.setText( R.string.landed );
                this.stateText.setBackgroundColor( ContextCompat
                        .getColor( this.getContext(), R.color.blue_full ) );
                this.abortButton.setEnabled( false );
                break;
        }
    }

    //---------------------------------------------------------------------------------------------

}
//=================================================================================================
