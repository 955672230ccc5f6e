/*
 * Runs the preflight checklist page where the operator checks a flight's landing strip and takeoff
 * on a map and uploads the flight plan. onActivityCreated takes the flight, the session and the
 * upload step from the activity-scoped PreflightViewModel. It then builds the map and drawing-mode
 * controllers and observes the upload step's progress, state, location and warning. Drawing-mode
 * callbacks and EventBus events (map clicks, flight parameters, subsystem states, map-holder
 * wrappers) edit the flight's landing or takeoff and call refreshMap. refreshMap redraws the plan
 * and picks the panel to show: error, ready, uploading or done. onPause writes the edited landing
 * strip, takeoff and flight back through the FlightRepository.
 */
package com.dalvetia.goldilocks.ui.checklists.newpreflight;

import android.location.Location;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.lifecycle.ViewModelProviders;

import com.delair.delairflightdeck.R;
import com.dalvetia.goldilocks.activities.BaseActivity;
import com.dalvetia.goldilocks.activities.NewChecklistActivity;
import com.dalvetia.goldilocks.helpers.GeoUtils;
import com.dalvetia.goldilocks.models.flight.Flight;
import com.dalvetia.goldilocks.models.flight.FlightRepository;
import com.dalvetia.goldilocks.models.flight.GeoPosition;
import com.dalvetia.goldilocks.models.connection.ConnectionPath;
import com.dalvetia.goldilocks.models.zone.LandingStrip;
import com.dalvetia.goldilocks.models.zone.Takeoff;
import com.dalvetia.goldilocks.models.zone.Zone;
import com.dalvetia.goldilocks.models.zone.ZoneType;
import com.dalvetia.goldilocks.models.gis.DemManager;
import com.dalvetia.goldilocks.models.gis.GeoTiffRaster;
import com.dalvetia.goldilocks.models.session.SessionManager;
import com.dalvetia.goldilocks.models.control.FlightParameters;
import com.dalvetia.goldilocks.models.status.SubsystemStates;
import com.dalvetia.goldilocks.ui.VisibilityAwareFragment;
import com.dalvetia.goldilocks.ui.checklists.newpreflight.commons.ChecklistStatus;
import com.dalvetia.goldilocks.ui.map.MapHolder;
import com.dalvetia.goldilocks.ui.map.controller.LambicMapController;
import com.dalvetia.goldilocks.ui.missions.flights.area.DebouncedSaver;
import com.dalvetia.goldilocks.ui.monitoring.flightplan.DrawingModesController;
import com.dalvetia.goldilocks.ui.monitoring.flightplan.LandingSettingsView;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class UploadFlightPlanFragment extends VisibilityAwareFragment implements LandingStrip.ChangeListener, DrawingModesController.EventListener
{
	public static UploadFlightPlanFragment  newInstance()
	{
		return new UploadFlightPlanFragment();
	}

	private SessionManager mSession;
	private Flight         flight;
	private          FlightRepository         mSettings;
	private LambicMapController        mapController;
	private DrawingModesController     drawingModesController;
	/**
	 * Holds one DebouncedSaver for each connection path, added each time landing or takeoff
	 * editing is enabled while the flight has waypoints. The enable and disable methods pair
	 * savers with connections by position, counting from the start of this list.
	 */
	private List<DebouncedSaver>       flightItems = new ArrayList<>();
	private LandingSettingsView        mLandingSettingsView;
	private LandingStrip.Observer      landingStripObserver;
	private Takeoff.TakeoffListener    takeoffListener;
	private UploadFlightPlanStep       uploadViewModel;
	private Button                     mUploadBtn;
	private Button                     mCancelBtn;
	private Button                     mReUploadBtn;
	private ProgressBar                mProgressBar;
	private TextView                   mUploadMessage;
	private View                       rootView;
	private TextView                   titleView;
	private ImageButton                centerButton;
	private TextView                   mErrorMessage;
	private TextView                   mRealTimeInfoBanner;
	/**
	 * Mirrors FlightParameters.hasReference() from the latest EventBus event. It stays false until
	 * such an event arrives, so the initialization error is shown unless the link check fails
	 * first.
	 */
	private boolean                       uploadInitialized;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		tag = "UploadFlightPlanFragment";
		// Only the no-argument onChanged does anything, and it runs onDemChanged. The per-landing
		// overload is ignored. enableLandingStrip attaches this observer and disableLandingStrip
		// detaches it.
		landingStripObserver = new LandingStrip.Observer()
		{
			@Override
			public void onChanged(LandingStrip landing)
			{
			}

			@Override
			public void onChanged()
			{
				onDemChanged();
			}
		};

		// A takeoff change leads to onTakeoffChanged, and removal is ignored. Attached in
		// enableTakeoff and detached in disableTakeoff.
		takeoffListener = new Takeoff.TakeoffListener()
		{
			@Override
			public void onChanged()
			{
				onTakeoffChanged();
			}

			@Override
			public void onRemoved()
			{

			}
		};

	}

	@Override
	public View onCreateView(LayoutInflater layoutInflater, ViewGroup parent, Bundle bundle)
	{
		// Inflated without attaching to the parent. The widget references cached below are the
		// ones every show* method toggles.
		rootView = layoutInflater.inflate(R.layout.checklist_fragment_upload_flight, parent, false);
		mUploadBtn = (Button) rootView.findViewById(R.id.upload_btn);
		mCancelBtn = (Button) rootView.findViewById(R.id.cancel_btn);
		mReUploadBtn = (Button) rootView.findViewById(R.id.reupload_btn);
		mUploadMessage = (TextView) rootView.findViewById(R.id.upload_msg);
		mProgressBar = (ProgressBar) rootView.findViewById(R.id.upload_progress_bar);
		mErrorMessage = (TextView) rootView.findViewById(R.id.upload_error_msg);
		titleView = (TextView) rootView.findViewById(R.id.title_text_view);
		centerButton =  rootView.findViewById(R.id.btn_center);
		mRealTimeInfoBanner = (TextView) rootView.findViewById(R.id.flight_plan_real_time_info_banner);
		return rootView;
	}

	@Override
	public void onActivityCreated(final Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		final PreflightViewModel fpViewModel = ViewModelProviders.of(getActivity()).get(PreflightViewModel.class);
		uploadViewModel = fpViewModel.getUploadFlightPlanStep();
		mSession = fpViewModel.getSession();
		flight = fpViewModel.getFlight();
		// The session is pointed at this flight before the map is built (a no-op when the activity
		// already attached it). initMap passes mSession to withFlightState, so mSession must be
		// assigned first.
		mSession.attachMission(fpViewModel.getFlightRepository(), flight);
		mSettings = fpViewModel.getFlightRepository();		/** Init map view **/
		// Needs rootView from onCreateView, and mSession, because the builder passes the session
		// to withFlightState. The map view's onCreate gets the saved state right after the
		// controller is built.
		initMap(rootView);
		mapController.getMapView().onCreate(savedInstanceState);
		// Creates mLandingSettingsView and drawingModesController, so it must run before the bind
		// call on the next line and before any drawing-mode or location callback.
		initFlightPlanView((ViewGroup) getView(), flight);
		mLandingSettingsView.bind(flight, mSession.getSensorState());
		// Upload and re-upload both call startUpload. The handlers are static and take the view
		// model as an argument instead of reading fragment fields.
		mUploadBtn.setOnClickListener((View v) -> onUploadClick(fpViewModel, v));
		mReUploadBtn.setOnClickListener((View v) -> onReuploadClick(fpViewModel, v));
		mCancelBtn.setOnClickListener((View v) -> onCancelClick(fpViewModel, v));
		// Observers are tied to the view lifecycle owner, so they stop delivering once the view is
		// destroyed.
		fpViewModel.getUploadFlightPlanStep().getProgress().observe(getViewLifecycleOwner(), (Integer percent) -> onProgressChanged(percent));
		fpViewModel.getUploadFlightPlanStep().getState().observe(getViewLifecycleOwner(), (UploadFlightPlanStep.UploadState state) -> onUploadStateChanged(state));
		fpViewModel.getUploadFlightPlanStep().getLocation().observe(getViewLifecycleOwner(), (Location location) -> updateLocation(location));
		uploadViewModel.getWarning().observe(getViewLifecycleOwner(), (String text) -> showBanner(text));
		ChecklistStatus droneStatus = (ChecklistStatus) ViewModelProviders.of(getActivity()).get(PreflightViewModel.class).getCommunicationViewModel().getResultLiveData().getValue();
		// The connection error wins only when both links are down and the communication step has
		// no OK result. For example, both links down with an OK status goes on to the
		// initialization check. applyUploadState repeats the same decision for states other than
		// DONE and STARTED.
		if (!GeoUtils.isPrimaryLinkUp() && !GeoUtils.isSecondaryLinkUp() && (droneStatus == null || droneStatus != ChecklistStatus.OK))
		{
			showError(getString(R.string.upload_connection_error), false);
		}else if (!uploadInitialized) {
			showError(getString(R.string.upload_initialization_error), false);
		}else
		{
			showReadyState();
		}
		// Hands this fragment to the settings view as its LandingStrip.ChangeListener, so strip
		// changes reach onChanged below. onDestroyView passes null.
		mLandingSettingsView.applyOffsetValue(this);
	}

	private static void onUploadClick(PreflightViewModel fpViewModel, View v)
	{
		fpViewModel.getUploadFlightPlanStep().startUpload();

	}

	private  static void onReuploadClick(PreflightViewModel fpViewModel, View v)
	{
		fpViewModel.getUploadFlightPlanStep().startUpload();
	}

	private static void onCancelClick(PreflightViewModel fpViewModel, View v)
	{
		fpViewModel.getUploadFlightPlanStep().cancelUpload();
	}

	/**
	 * Null progress values are dropped. Otherwise the bar and the percentage text are updated
	 * together.
	 */
	private void onProgressChanged(Integer percent)
	{
		if(percent != null)
			updateProgress(percent);
	}

	/**
	 * The state argument is not used. refreshStatus reads the current state from the view model,
	 * and a readiness error still takes precedence over it.
	 */
	private void onUploadStateChanged(UploadFlightPlanStep.UploadState state)
	{
		refreshMap();
	}

	private void updateLocation(Location location)
	{
		if (location != null)
		{
			// A fix with latitude or longitude exactly 0 counts as not recent. For example, (45.2,
			// 0.0) disables the UAV position and marks its accuracy as not recent.
			boolean recent =  location.getLatitude() != 0 && location.getLongitude() != 0;
			drawingModesController.setUavPositionEnabled(recent);
			drawingModesController.setUavAccuracy(location.getAccuracy(), recent);
		}
	}

	private void showBanner(String text)
	{
		// A null warning hides the banner, and any other text shows it.
		if(text == null)
			mRealTimeInfoBanner.setVisibility(View.GONE);
		else
		{
			mRealTimeInfoBanner.setVisibility(View.VISIBLE);
			mRealTimeInfoBanner.setText(text);

		}
	}

	@Override
	public void onStart()
	{
		super.onStart();
		mapController.getMapView().onStart();
	}

	@Override
	public void onStop()
	{
		mapController.getMapView().onStop();
		super.onStop();
	}

	@Override
	public void onResume()
	{
		super.onResume();
		mapController.resume();
		mapController.getMapView().onResume();
		// Wind is refreshed from the repository and the wind layer is disabled. Only the
		// no-fly-zone group is made visible, then the plan is drawn without moving the camera.
		mapController.updateWind(mSettings, flight);
		mapController.setWindEnabled(false);
		mapController.setGroupsVisible(true, new ZoneType[]{ZoneType.NO_FLY_ZONE});
		mapController.addWindWithoutFocus(flight);
		// Looks up the DEM the flight uses and, when it is loaded, removes its footprint zone from
		// the map. A null result leaves the markers alone.
		GeoTiffRaster dem = DemManager.getInstance().getDem().findGeoTiff(flight.getDemToUse());
		if(dem != null)
			mapController.removeMarkers(new Zone[]{dem.getFootprint()});
		// The drawing listener and the EventBus registration are paired with their removal in
		// onPause, so events only arrive while the fragment is resumed.
		drawingModesController.setListener(this);
		EventBus.getDefault().register(this);
	}

	@Override
	public void onPause()
	{
		mapController.pause();
		mapController.getMapView().onPause();
		drawingModesController.closeEditMenu();
		drawingModesController.setListener(null);
		// Persists the edits made while the page was shown, in this order: landing strip, takeoff,
		// flight, then the flights that share the strip.
		mSettings.updateLandingStrip(flight.getLanding());
		mSettings.updateTakeoff(flight.getTakeoff());
		mSettings.updateFlight(flight);
		mSettings.updateFlightsForStrip(flight.getLanding());
		EventBus.getDefault().unregister(this);
		super.onPause();
	}


	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		mapController.getMapView().onSaveInstanceState(outState);
	}

	@Override
	public void onLowMemory()
	{
		super.onLowMemory();
		mapController.getMapView().onLowMemory();
	}

	@Override
	public void onVisible()
	{
		super.onVisible();
		((NewChecklistActivity)getActivity()).getViewPager().setPagingEnabled(false);
		// Only when the upload step is not yet pending does this open the edit menu and mark it
		// pending, so later visits don't reopen it. Centering is posted on every visit. Both
		// actions run later on the UI thread through the button's queue.
		if(!uploadViewModel.isPending())
		mUploadBtn.post(()-> resumeUpload());
		mUploadBtn.post(()-> centerMapOnPlan());
	}

	private void resumeUpload()
	{
		drawingModesController.openEditMenu();
		uploadViewModel.setPending(true);
	}

	private void centerMapOnPlan()
	{
		if(flight.getBounds() != null)
			mapController.zoomToBounds(flight.getBounds());
	}

	@Override
	public void onHidden()
	{
		// Paging is restored only when the fragment still has an activity.
		if(getActivity() != null)
			((NewChecklistActivity)getActivity()).getViewPager().setPagingEnabled(true);
		super.onHidden();
	}

	@Override
	public void onEvent(DrawingModesController.DrawingModeEvent event, DrawingModesController.DrawingMode mode)
	{
		// Events with a null event or mode are ignored.
		if (event == null || mode == null)
			return;
		switch (event)
		{
		// Entering a mode rebinds the center button and enables editing for that zone. Leaving
		// disables both landing and takeoff, whatever the mode.
		case ENTER_DRAWING_MODE:
			bindTargetButton(mode);
			mapController.setFeaturesVisible(true);
			break;
		case LEAVE_DRAWING_MODE:
			resetDrawingMode();
			mapController.setFeaturesVisible(false);
			break;
		case UAV_POSITION:
			// Needs both a sensor state and a reference position. Without them nothing changes and
			// no toast appears.
			if (mSession.getSensorState() != null && mSession.getSensorState().getReferencePosition() != null)
			{
				if (mode == DrawingModesController.DrawingMode.LANDING_STRIP && flight.hasLanding())
				{
					GeoPosition pos = mSession.getSensorState().getReferencePosition();
					LandingStrip landing = flight.getLanding();
					// Moves the strip onto the UAV's reference position and takes its elevation
					// from the UAV. It unlinks the heading from wind and copies values from the
					// sensor state into the strip.
					landing.setAltitudeSource(LandingStrip.ElevationSource.UAV_VALUE);
					landing.setGlideSlope(pos.getAltitude());
					landing.setFixedHeading(false);
					landing.setHeading(mSession.getSensorState().getHeightOffset());
					landing.setCenter(pos);
				}
				else if (mode == DrawingModesController.DrawingMode.TAKEOFF && flight.hasTakeoff())
				{
					Takeoff takeoff = flight.getTakeoff();
					takeoff.setEnabled(false);
					takeoff.setHeading(mSession.getSensorState().getHeightOffset());
					takeoff.setCenter(mSession.getSensorState().getReferencePosition());
				}
				// The toast appears whenever a reference position exists, even if the mode matched
				// neither branch.
				GeoUtils.showToast((BaseActivity) requireActivity(), getString(R.string.position_updated_upload_flight_plan));
			}
			break;
		case TABLET_POSITION:

			// Uses the tablet's last known location. A strip with a manual elevation source keeps
			// it, and any other strip switches to the DEM value.
			Location lastKnownLocation = drawingModesController.getCurrentLocation();
			if (lastKnownLocation != null)
			{
				if (mode == DrawingModesController.DrawingMode.LANDING_STRIP && flight.hasLanding())
				{
					LandingStrip landing = flight.getLanding();
					if (!landing.isManualSource())
						landing.setAltitudeSource(LandingStrip.ElevationSource.DEM_VALUE);
					landing.setCenter(new GeoPosition(lastKnownLocation));
				}
				else if (mode == DrawingModesController.DrawingMode.TAKEOFF && flight.hasTakeoff())
				{
					flight.getTakeoff().setCenter(new GeoPosition(lastKnownLocation));
				}
				GeoUtils.showToast((BaseActivity) requireActivity(), getString(R.string.position_updated_upload_flight_plan));
			}
			break;
		case LINKED_TO_WIND:

			// Linking to wind fixes the strip's heading, or enables the takeoff, and sets the
			// heading to the flight's wind direction. Both branches end in a redraw.
			if (mode == DrawingModesController.DrawingMode.LANDING_STRIP && flight.hasLanding())
			{
				flight.getLanding().setFixedHeading(true);
				flight.getLanding().setHeading(flight.getWindDirection());
			}
			else if (mode == DrawingModesController.DrawingMode.TAKEOFF && flight.hasTakeoff())
			{
				flight.getTakeoff().setEnabled(true);
				flight.getTakeoff().setHeading(flight.getWindDirection());
			}
			mapController.addWindWithoutFocus(flight);
			break;
		case NOT_LINKED_TO_WIND:

			// Unlinking only clears the fixed-heading or enabled flag. The current heading value
			// is kept.
			if (mode == DrawingModesController.DrawingMode.LANDING_STRIP && flight.hasLanding())
			{
				flight.getLanding().setFixedHeading(false);
			}
			else if (mode == DrawingModesController.DrawingMode.TAKEOFF && flight.hasTakeoff())
			{
				flight.getTakeoff().setEnabled(false);
			}
			mapController.addWindWithoutFocus(flight);
		break;

		}
	}

	@Override
	public void onDestroyView()
	{
		// Clears the change listener set in onActivityCreated before the map view is destroyed.
		mLandingSettingsView.applyOffsetValue((LandingStrip.ChangeListener) null);
		mapController.getMapView().onDestroy();
		super.onDestroyView();
	}

	/**
	 * Called through LandingStrip.ChangeListener. When the flight has a landing, it copies the
	 * sensor state's real takeoff altitude into the flight and redraws.
	 */
	@Override
	public void onChanged()
	{
		if (flight.hasLanding())
		{
			flight.setRealTakeoffAltAmsl(mSession.getSensorState().getRealTakeoffAltAmsl());
			mapController.addWindWithoutFocus(flight);
		}
	}

	/**
	 * After a strip change, updates the title and resyncs the controller and the settings panel.
	 * It then re-applies the strip's altitude from the real takeoff altitude and refreshes the map
	 * and status.
	 */
	private void onDemChanged()
	{
		updateTitle(flight.getLanding());
		drawingModesController.syncWithFlightPlan();
		mLandingSettingsView.refresh();
		flight.applyAltitude(flight.getLanding(), mSession.getSensorState().getRealTakeoffAltAmsl());
		refreshMap();
	}

	/**
	 * Same sequence for the takeoff, except the takeoff's altitude is reset instead of re-applied.
	 */
	private void onTakeoffChanged()
	{
		updateTitle(flight.getTakeoff());
		drawingModesController.syncWithFlightPlan();
		flight.resetAltitude(flight.getTakeoff());
		refreshMap();
	}

	private void refreshMap()
	{
		mapController.addWindWithoutFocus(flight);
		refreshStatus();
	}

	/** Updates view **/
	private void refreshStatus()
	{
		// An empty readiness message means the plan is ready. Any other text shows an error and
		// cancels a running upload, because abord is true here.
		String strError = flight.getReadinessErrorMessage(flight.getReadinessError());
		if(strError.length() > 0)
		{
			showError(strError, true);
		}else
		{
			PreflightViewModel fpViewModel = ViewModelProviders.of(getActivity()).get(PreflightViewModel.class);
			UploadFlightPlanStep.UploadState state = (UploadFlightPlanStep.UploadState) fpViewModel.getUploadFlightPlanStep().getState().getValue();
			applyUploadState(state);
		}
	}

	private void applyUploadState(UploadFlightPlanStep.UploadState state)
	{
		// DONE and STARTED pick their panels. Any other value, including null, falls through to
		// the link and initialization checks.
		if(state == UploadFlightPlanStep.UploadState.DONE)
			showDone();
		else if(state == UploadFlightPlanStep.UploadState.STARTED)
			showUploading();
		else
		{
			ChecklistStatus droneStatus = (ChecklistStatus) ViewModelProviders.of(getActivity()).get(PreflightViewModel.class).getCommunicationViewModel().getResultLiveData().getValue();
			if (!GeoUtils.isPrimaryLinkUp() && !GeoUtils.isSecondaryLinkUp() && (droneStatus == null || !droneStatus.equals(ChecklistStatus.OK)))
			{
				showError(getString(R.string.upload_connection_error), false);
			}
			else if (!uploadInitialized) {
				showError(getString(R.string.upload_initialization_error), false);
			}else
			{
				showReadyState();
			}
		}
	}

	/**
	 * Init map view
	 *
	 * @param rootView main view
	 */
	private void initMap(View rootView)
	{
		// Each widget is found by id inside rootView. withFlightState uses the session for the
		// center-on-drone button.
		mapController = new LambicMapController.Builder((BaseActivity) getActivity(),
				rootView,
				R.id.fly_map_view)
				.withCompass(R.id.align_map_north_button)
				.withUserLocation(R.id.center_on_user_location_button)
				.withFlightState(R.id.center_on_drone_button, mSession)
				.withWindIndicator(R.id.upload_map_wind_indicator_widget)
				.withScaleBar(R.id.view_scale_bar).build();
	}

	private void initFlightPlanView(ViewGroup flightPlanContainer, Flight fpManager)
	{
		// The landing settings layout is created inside the fragment's view. The drawing
		// controller receives the flight, the container and that layout's root.
		mLandingSettingsView = new LandingSettingsView.LandingSettingsViewFactory(getActivity(), flightPlanContainer, R.layout.landing_strip_settings_layout).create();
		drawingModesController = new DrawingModesController(fpManager, flightPlanContainer, mLandingSettingsView.getRootView(), false);
	}

	/**
	 * Update progress
	 *
	 * @param progress updated progress
	 */
	private void updateProgress(int progress)
	{
		mProgressBar.setProgress(progress);
		// The same percent sets the bar and is formatted into the message, for example 40 gives
		// the 40% text.
		mUploadMessage.setText(getString(R.string.upload_wp_progress, progress));
	}

	private void showReadyState()
	{
		mUploadBtn.setVisibility(View.VISIBLE);
		mUploadMessage.setVisibility(View.GONE);
		mProgressBar.setVisibility(View.GONE);
		mCancelBtn.setVisibility(View.GONE);
		mReUploadBtn.setVisibility(View.GONE);
		mErrorMessage.setVisibility(View.GONE);
		// Resets the text and the bar to 0 so a later upload starts from empty.
		mUploadMessage.setText(getString(R.string.upload_wp_progress, 0));
		mProgressBar.setProgress(0);
	}

	private void showUploading()
	{
		mUploadBtn.setVisibility(View.GONE);
		mUploadMessage.setVisibility(View.VISIBLE);
		mProgressBar.setVisibility(View.VISIBLE);
		mCancelBtn.setVisibility(View.VISIBLE);
		mReUploadBtn.setVisibility(View.GONE);
		mErrorMessage.setVisibility(View.GONE);
	}

	private void showDone()
	{
		mUploadBtn.setVisibility(View.GONE);
		mUploadMessage.setVisibility(View.VISIBLE);
		mUploadMessage.setText(getString(R.string.upload_wp_success));
		mProgressBar.setVisibility(View.VISIBLE);
		mCancelBtn.setVisibility(View.GONE);
		mReUploadBtn.setVisibility(View.VISIBLE);
		// Fills the bar to its maximum, whatever the last progress value was.
		mProgressBar.setProgress(mProgressBar.getMax());
		mErrorMessage.setVisibility(View.GONE);
	}

	private void showError(String errorMessage, boolean abord)
	{
		// Only refreshStatus passes true, which cancels the upload before the error is shown.
		if(abord)
			ViewModelProviders.of(getActivity()).get(PreflightViewModel.class).getUploadFlightPlanStep().cancelUpload();
		mUploadBtn.setVisibility(View.GONE);
		mUploadMessage.setVisibility(View.GONE);
		mProgressBar.setVisibility(View.GONE);
		mCancelBtn.setVisibility(View.GONE);
		mReUploadBtn.setVisibility(View.GONE);
		mErrorMessage.setText(errorMessage);
		mErrorMessage.setVisibility(View.VISIBLE);
	}

	private void updateTitle(Zone zone)
	{
		if (zone == null)
			return;
		// Zones that are neither a strip nor a takeoff get an empty title.
		String title = "";
		if ((zone instanceof LandingStrip))
			title = zone.getName();
		else if ((zone instanceof Takeoff))
			title = getString(R.string.takeoff);
		titleView.setText(title);
	}

	private void bindTargetButton(DrawingModesController.DrawingMode mode)
	{
		// Other modes leave the center button's previous listener in place.
		switch (mode)
		{
		case LANDING_STRIP:
			centerButton.setOnClickListener( UploadFlightPlanFragment.this::onCenterLanding);
			enableLandingStrip();
			break;
		case TAKEOFF:
			centerButton.setOnClickListener( UploadFlightPlanFragment.this::onCenterTakeoff);
			enableTakeoff();
			break;
		}
	}

	private void onCenterLanding(View v)
	{
		if (flight.hasLanding() && flight.getLanding().getCenter() != null)
			mapController.centerOnPoint(flight.getLanding().getCenter());
	}

	private void onCenterTakeoff(View v)
	{
		if (flight.hasTakeoff() && flight.getTakeoff().getCenter() != null)
			mapController.centerOnPoint(flight.getTakeoff().getCenter());
	}

	private void resetDrawingMode()
	{
		disableLandingStrip();
		disableTakeoff();
	}

	private void enableLandingStrip()
	{
		// Makes the strip visible, editable and shared, binds the settings panel and observes the
		// strip. Each connection path then gets a new saver appended to flightItems.
		if(flight.hasLanding())
		{
			LandingStrip landing = flight.getLanding();
			landing.setVisible(true);
			landing.setEditable(true);
			landing.setShared(true);
			mLandingSettingsView.bind(flight, mSession.getSensorState());
			landing.addObserver(landingStripObserver);
			mapController.addMarker(landing);
			if(flight.getWaypoints().size() > 0)
			{
				int i = 0;
				for(ConnectionPath item : flight.getConnections())
				{
					flightItems.add(new DebouncedSaver(mSettings, flight));
					item.addListener(flightItems.get(i));
					i++;
				}
			}
			updateTitle(landing);
		}
	}

	private void enableTakeoff()
	{
		// Mirrors enableLandingStrip for the takeoff and also redraws the wind at once.
		if(flight.hasTakeoff())
		{
			Takeoff takeoff = flight.getTakeoff();
			takeoff.setVisible(true);
			takeoff.setEditable(true);
			takeoff.setShared(true);
			takeoff.addListener(takeoffListener);
			mapController.addMarker(takeoff);
			mapController.addWindWithoutFocus(flight);
			if(flight.getWaypoints().size() > 0)
			{
				int i = 0;
				for(ConnectionPath item : flight.getConnections())
				{
					flightItems.add(new DebouncedSaver(mSettings, flight));
					item.addListener(flightItems.get(i));
					i++;
				}
			}
			updateTitle(takeoff);
		}
	}

	private void disableLandingStrip()
	{
		if(flight != null && flight.hasLanding())
		{
			LandingStrip landing = flight.getLanding();
			// The strip stays visible on the map but can no longer be edited or shared.
			landing.setVisible(true);
			landing.setEditable(false);
			landing.setShared(false);
			landing.removeObserver(landingStripObserver);
			mapController.removeMarker(landing);
			if(flight.getWaypoints().size() > 0)
			{
				int i = 0;
				for(ConnectionPath item : flight.getConnections())
				{
					// Detaches savers by position from the start of flightItems. i only advances
					// when a saver exists, so connections beyond the list's size keep their
					// listeners.
					if(flightItems.size() > i)
					{
						item.removeListener(flightItems.get(i));
						i++;
					}
				}
			}
			mapController.addWindWithoutFocus(flight);
		}
	}

	private void disableTakeoff()
	{
		if(flight != null && flight.hasTakeoff())
		{
			Takeoff takeoff = flight.getTakeoff();
			// Mirrors disableLandingStrip: the takeoff stays visible but stops being editable,
			// shared or observed.
			takeoff.setVisible(true);
			takeoff.setEditable(false);
			takeoff.setShared(false);
			takeoff.removeListener(takeoffListener);
			mapController.removeMarker(takeoff);
			if(flight.getWaypoints().size() > 0)
			{
				int i = 0;
				for(ConnectionPath item : flight.getConnections())
				{
					if(flightItems.size() > i)
					{
						item.removeListener(flightItems.get(i));
						i++;
					}
				}
			}
			mapController.addWindWithoutFocus(flight);
		}
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onEventMainThread(MapHolder.Wrapper obj)
	{
		refreshMap();
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onEventMainThread(LambicMapController.MapClickEvent e)
	{
		if (e == null)
			return;
		// Clicks only move the landing strip, and only in LANDING_STRIP mode. A strip with a
		// manual elevation source keeps it, and any other strip switches to the DEM value. Other
		// modes just redraw.
		switch (drawingModesController.getDrawingMode())
		{
		case LANDING_STRIP:
			LandingStrip landing = flight.getLanding();
			if (!landing.isManualSource())
				landing.setAltitudeSource(LandingStrip.ElevationSource.DEM_VALUE);
			landing.setCenter(e.point);
			break;
		}
		if(mapController != null)
			mapController.addWindWithoutFocus(flight);

	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onEventMainThread(FlightParameters e)
	{
		mLandingSettingsView.bindOffset(e);
		// Status is recomputed only when the reference flag flips. For example, false to true
		// replaces the initialization error with the ready panel.
		boolean init = uploadInitialized;
		uploadInitialized = e.hasReference();
		if(init != uploadInitialized)
			refreshStatus();
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onEventMainThread(SubsystemStates e)
	{
		// Losing communication hides the UAV position and zeroes its accuracy. Other link states
		// leave both as they were.
		if (e.getLinkStatus().isNoComActive())
		{
			drawingModesController.setUavPositionEnabled(false);
			drawingModesController.setUavAccuracy(0, false);
		}
	}
}
