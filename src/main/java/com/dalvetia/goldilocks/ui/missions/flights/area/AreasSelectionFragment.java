/*
 * Lets the user choose which cover areas of a mission map a flight covers, and tune its grid
 * settings, while the map and a flight information view stay in step. initialize must run before
 * the view is created, because onCreateView and onStart use the flight, mission map and map
 * listener it stores. Tapping an unselected zone in the list or on the map attaches a new
 * ConnectionSegment through the FlightRepository, and tapping a selected zone removes its segment.
 * Each change goes through saveAndRefresh, which shows the building status and asks
 * DownloadExecutor to rebuild the flight path. The fragment is registered on the EventBus only
 * between onStart and onStop, and the FlightPathBuildEvent for this flight switches the view back
 * to flight information once no waypoint is dirty. Finishing clears the selected and shared flags
 * on every mission map item, then notifies the hosting context, which must implement
 * AreasSelectionFragmentListener.
 */
package com.dalvetia.goldilocks.ui.missions.flights.area;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.delair.delairflightdeck.R;
import com.dalvetia.goldilocks.AppUpdateCallback;
import com.dalvetia.goldilocks.activities.MissionPreparationActivity;
import com.dalvetia.goldilocks.download.DownloadExecutor;
import com.dalvetia.goldilocks.download.FlightPathBuildEvent;
import com.dalvetia.goldilocks.helpers.GeoUtils;
import com.dalvetia.goldilocks.logging.LogManager;
import com.dalvetia.goldilocks.models.FlightManagerProvider;
import com.dalvetia.goldilocks.models.database.dao.FlightAreaStore;
import com.dalvetia.goldilocks.models.flight.Flight;
import com.dalvetia.goldilocks.models.flight.FlightRepository;
import com.dalvetia.goldilocks.models.flight.GeoPosition;
import com.dalvetia.goldilocks.models.flight.Project;
import com.dalvetia.goldilocks.models.connection.ConnectionSegment;
import com.dalvetia.goldilocks.models.zone.PolygonZone;
import com.dalvetia.goldilocks.models.zone.Zone;
import com.dalvetia.goldilocks.models.zone.ZoneType;
import com.dalvetia.goldilocks.ui.ActionListener;
import com.dalvetia.goldilocks.ui.BaseFragment;
import com.dalvetia.goldilocks.ui.map.MapHolder;
import com.dalvetia.goldilocks.ui.map.MapInteractionListener;
import com.dalvetia.goldilocks.ui.missions.flights.details.FlightInformationView;
import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.greenrobot.eventbus.ThreadMode;

/**
 * Fragment used to set areas to cover with the flight plan.
 */

public class AreasSelectionFragment extends BaseFragment implements ActionListener, MapInteractionListener.MapStatusListener, AreasSelectionPanels.ReorderListener,
        AvailableAreaAdapter.AvailableAreaListener, SelectedAreaAdapter.SelectedAreaListener, TabLayout.BaseOnTabSelectedListener
{
    /** REFERENCE TO THE FLIGHT BEING EDITED */
    private Flight flightPlan;
    /** MANAGER OF AREAS */
    private FlightRepository areaManager;
    /** PANEL LISTING SELECTED AND AVAILABLE AREAS */
    private AreasSelectionPanels selectedAreasPanel;
    /** CONTAINER OF COVER VIEW */
    private AreaSettingsView areaSettingsPanel;
    /** VIEW DISPLAYING FLIGHT INFORMATION */
    private FlightInformationView flightInformationView;
    /** REFERENCE TO ACTIONS PERFORMABLE BY THE MAP */
    private MapInteractionListener.MapCallbackListener mapListener;
    /** REFERENCE TO THE MISSION MAP BEING DISPLAYED */
    private Project missionMap;

    /**
     * Set in onAttach from the hosting context and cleared in onDetach, so it is non-null only
     * while the fragment is attached.
     */
    private AreasSelectionFragmentListener fragmentListener;

    /**
     * Receives edits from the settings panel; each handler compares the value with what the flight
     * already holds and rebuilds only on a real change, so re-selecting the current value costs
     * nothing.
     */
    private AreaSettingsView.AreaSettingsListener areaSettingsListener = new AreaSettingsView.AreaSettingsListener()
    {
        @Override
        public void onGsdSelected(float value)
        {
            LogManager.getInstance().log(tag, LogManager.LogCategory.NONE, "Setting ground sampling distance to " + value);
            // Both sides are rounded to 6 decimals, so float noise in the computed ground sample
            // is not treated as a change; for example 2.0000001 and 2.0000004 both round to 2.0
            // and nothing is saved.
            if (GeoUtils.round(value,6) != GeoUtils.round(flightPlan.getGridSettings().computeGroundSample(),6))
            {
                flightPlan.getGridSettings().setAltitude(value);
                saveAndRefresh();
            }
        }

        @Override
        public void onForwardOverlapSelected(int value)
        {
            LogManager.getInstance().log(tag, LogManager.LogCategory.UI, "Setting forward overlapping to " + value+"%");
            // Overlaps are whole percentages, so a plain int comparison is enough to detect a
            // change.
            if (value != flightPlan.getGridSettings().getFrontOverlap())
            {
                flightPlan.getGridSettings().setFrontOverlap(value);
                saveAndRefresh();
            }
        }

        @Override
        public void onSideOverlapSelected(int value)
        {
            LogManager.getInstance().log(tag, LogManager.LogCategory.UI, "Setting side overlapping to " + value+"%");
            if (value != flightPlan.getGridSettings().getSideOverlap())
            {
                flightPlan.getGridSettings().setSideOverlap(value);
                saveAndRefresh();
            }
        }

        @Override
        public void onDemToggled(boolean value)
        {
            // Unlike the grid settings, this goes through areaManager.setFlagged and saves with
            // overrideFlightEditing false, without showing the building status.
            if (value != flightPlan.isDoNotUseDem())
            {
                LogManager.getInstance().log(tag, LogManager.LogCategory.UI, "Setting qfe to " + value);
                areaManager.setFlagged(flightPlan, value);
                saveFlight(false);
            }
        }
    };

    /**
     * Use this factory method to create a new instance of
     * this fragment.
     *
     * @return A new instance of fragment AreasSelectionFragment.
     */
    public static AreasSelectionFragment newInstance()
    {
        return new AreasSelectionFragment();
    }

    /**
     * Stores references only; nothing is copied or validated here, and a null argument fails later
     * in onCreateView or onStart.
     */
    public void initialize(Flight flightPath, Project missionMap, FlightRepository areaManager, MapInteractionListener.MapCallbackListener mapListener)
    {
        this.flightPlan = flightPath;
        this.missionMap = missionMap;
        this.areaManager = areaManager;
        this.mapListener = mapListener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // tag is the BaseFragment field that every LogManager call in this class passes as its
        // source.
        tag = "AreasSelectionFragment";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Inflate the layout for this fragment
        View result = inflater.inflate(R.layout.fragment_areas_selection, container, false);

        // SELECTED AREAS / COVER SETTINGS TAB LAYOUT
        TabLayout tabLayout = result.findViewById(R.id.tab_layout);
        tabLayout.addOnTabSelectedListener(this);

        // BUTTONS
        result.findViewById(R.id.done_btn).setOnClickListener(this::onDoneClicked);

        // FLIGHT INFORMATION
        flightInformationView = result.findViewById(R.id.flight_information_view);

        // SELECTED PANEL :
        View selectedAreasView = result.findViewById(R.id.areas_selection_layout);
        // The fragment passes itself three times, as the selected-area, reorder and available-area
        // listener.
        selectedAreasPanel = new AreasSelectionPanels(selectedAreasView, this, this, this);

        // COVER SETTINGS PANEL :
        View areaSettingsView = result.findViewById(R.id.areas_settings_layout);
        // The settings panel takes its choices from the area settings of the flight's drone sensor
        // model, and bindFlight later fills it with this flight's values.
        areaSettingsPanel = new AreaSettingsView(areaSettingsView, flightPlan.getDroneModel().getSensorModel().getAreaSettings(), areaSettingsListener,
                getFragmentManager());
        areaSettingsPanel.getView().setVisibility(View.GONE); // hidden by default

        // Calls onLayersToggled with false for the cover-zone and route layer types before the
        // lists are first filled.
        mapListener.onLayersToggled(false, new ZoneType[]{ZoneType.COVER_ZONE, ZoneType.ROUTE});
        refreshAreas();
        updateAreaSettings();

        return result;
    }

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
        // Fails fast with a RuntimeException if the host cannot receive onSelectionDone.
        if (context instanceof AreasSelectionFragmentListener)
        {
            fragmentListener = (AreasSelectionFragmentListener) context;
        }
        else
        {
            throw new RuntimeException(context.toString()
                    + " must implement AreasSelectionFragmentListener");
        }
    }

    @Override
    public void onDetach()
    {
        super.onDetach();
        fragmentListener = null;
    }

    @Override
    public void onResume()
    {
        super.onResume();
        ((MissionPreparationActivity) requireActivity()).setMapLayer((AppUpdateCallback) this);
    }

    @Override
    public void onStart()
    {
        super.onStart();
        // Pairs with the unregister call in onStop, so build events arrive only while the fragment
        // is started.
        org.greenrobot.eventbus.EventBus.getDefault().register(this);
        // The flight's segments are made visible while this screen is started and hidden again in
        // onStop.
        for (ConnectionSegment segment : flightPlan.getWaypoints())
            segment.setVisible(true);
        flightInformationView.showFlightInfo(flightPlan);
        refreshAreas();
        updateAreaSettings();
        mapListener.onTargetCleared(flightPlan);
    }

    @Override
    public void onStop()
    {
        super.onStop();
        org.greenrobot.eventbus.EventBus.getDefault().unregister(this);
        for (ConnectionSegment segment : flightPlan.getWaypoints())
            segment.setVisible(false);
    }


    //<editor-fold desc="MULTIPLE INTERFACE SUPPORT">

    //###################################################################################
    //##########               MULTIPLE INTERFACE SUPPORT                   #############
    //###################################################################################

    //<editor-fold desc="MAP LISTENER">

    @Override
    public void onAppReady()
    {
    }

    @Override
    public void onStatusChanged(GeoPosition newPosition)
    {
    }

    @Override
    public void onStatusModeChanged(Zone zone)
    {
        // Only cover zones and routes react to map taps; any other zone type is ignored.
        if (zone.getType() != ZoneType.COVER_ZONE && zone.getType() != ZoneType.ROUTE)
            return;
        onAreaSelected(zone);
    }

    //</editor-fold>

    //<editor-fold desc="REFERENCE MANAGEMENT">

    @Override
    public void onAreaRemoved(ConnectionSegment area)
    {
        // The zone is unmarked first, so the refreshed lists show it as available again.
        area.getAltitudeRule().setSelected(false);
        areaManager.removeSegment(flightPlan, area);

        // After removal the connections are rebuilt and the stored areas synced before the path
        // rebuild is requested, and refreshAreas then redraws both lists.
        flightPlan.rebuildConnections();
        FlightAreaStore.syncAreas(flightPlan);
        saveAndRefresh();
        refreshAreas();
    }

    @Override
    public void onAreaCentered(ConnectionSegment area)
    {
        mapListener.onPointUpdated(area.getAltitudeRule().getCenter());
    }

    @Override
    public void onWindLinkToggled(ConnectionSegment area)
    {
        // Fixing a segment triggers a rebuild; unfixing only resets the map and saves nothing.
        area.setFixed(!area.isFixed());
        if (area.isFixed())
            saveAndRefresh();
        else
        {
            mapListener.onReset();
        }
    }

    @Override
    public void onItemMoved(int from, int to)
    {
        // Called for each step of a drag, so the flight's order and the list follow the finger,
        // while rebuilding and saving wait for onOrderCommitted.
        flightPlan.moveWaypoint(from, to);
        showSelectedAreas();
    }

    @Override
    public void onOrderCommitted(int fromIndex, int toIndex)
    {
        // Equal indexes mean the item was dropped where it started, as the panel reports for a
        // drag without moves, so no rebuild is needed.
        if (fromIndex != toIndex)
        {
            flightPlan.rebuildConnections();
            FlightAreaStore.syncAreas(flightPlan);
            saveAndRefresh();
        }
    }

    @Override
    public void onAreaSelected(Zone area)
    {
        // AREA ALREADY IN THE FLIGHT -> REMOVE ITS SEGMENT
        if (area.isSelected())
        {
            // If the flight has no segment for this zone, nothing happens.
            ConnectionSegment segment = flightPlan.findWaypoint(area);
            if (segment != null)
                onAreaRemoved(segment);
        }
        // OTHERWISE -> ADD A NEW SEGMENT FOR IT
        else
        {
            // Area must be a PolygonZone, or the cast throws.
            ConnectionSegment selected = new ConnectionSegment(flightPlan.getDroneModel(), flightPlan, (PolygonZone) area);
            // The new segment is shown at once because segments are only visible while the
            // fragment is started.
            selected.setVisible(true);
            areaManager.attachSegment(flightPlan, selected);

            saveAndRefresh();
            refreshAreas();
        }
    }

    @Override
    public void onAreaCentered(Zone area)
    {
        mapListener.onPointUpdated(area.getCenter());
    }

    //</editor-fold>

    //<editor-fold desc="COVER SETTINGS VIEW MANAGEMENT">
    // Switches between the selected areas and the area settings panels
    @Override
    public void onTabSelected(TabLayout.Tab tab)
    {
        // Tab 0 shows the selected areas list and tab 1 shows the cover settings; any other
        // position changes nothing.
        switch (tab.getPosition())
        {
            case 0:
                selectedAreasPanel.getView().setVisibility(View.VISIBLE);
                areaSettingsPanel.getView().setVisibility(View.GONE);
                break;
            case 1:
                selectedAreasPanel.getView().setVisibility(View.GONE);
                areaSettingsPanel.getView().setVisibility(View.VISIBLE);
                break;
            default:
        }
    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab)
    {

    }

    @Override
    public void onTabReselected(TabLayout.Tab tab)
    {

    }


    //</editor-fold>

    //<editor-fold desc="ACTIONLISTENER">
    @Override
    public void onAction()
    {
        // Same path as the done button: flags reset, then the host is notified.
        finishSelection();
    }


    //</editor-fold>
    //</editor-fold>

    //###################################################################################
    //###########                  PRIVATE  METHODS                     #################
    //###################################################################################

    //<editor-fold desc="PRIVATE METHODS">

    /**
     * Refreshes the available areas and the selected areas lists, and resets the map
     */
    private void refreshAreas()
    {
        // Available areas are listed first, then each selected segment's zone is marked; both
        // lists are refreshed and the map is reset.
        showAvailableAreas();
        showSelectedAreas();
        mapListener.onReset();
    }

    /**
     * Marks the selected areas and refreshes the selected areas list
     */
    private void showSelectedAreas()
    {
        // Marking each segment's zone as selected is what onAreaSelected later checks to decide
        // between adding and removing.
        for (ConnectionSegment segment : new ArrayList<>(flightPlan.getWaypoints()))
            segment.getAltitudeRule().setSelected(true);
        selectedAreasPanel.setSelectedAreas(new ArrayList<>(flightPlan.getWaypoints()));
    }

    /**
     * Shows available areas in map and panel
     */
    private void showAvailableAreas()
    {
        // First keeps only cover zones, then drops locked ones and marks the rest shared;
        // resetAreaFlags clears the shared mark when the selection is finished.
        List<Zone> areas = new ArrayList<>();
        for (Zone zone : missionMap.getItems())
        {
            if (zone.getType() == ZoneType.COVER_ZONE)
                areas.add(zone);
        }
        Iterator<Zone> i = areas.iterator();
        while (i.hasNext())
        {
            Zone zone = i.next();
            if (zone.isLocked())
                i.remove();
            else
                zone.setShared(true);
        }
        selectedAreasPanel.setAvailableAreas(areas);
    }

    /**
     * Shows the building status while the flight path is being refreshed, or the flight information otherwise
     */
    private void refreshMap(boolean refreshRequired)
    {
        // true shows the building status and dismisses map state; false shows the flight
        // information and clears the map target for this flight.
        if (refreshRequired)
        {
            flightInformationView.showBuildingStatus();
            mapListener.onDismiss();
        }
        else
        {
            flightInformationView.showFlightInfo(flightPlan);
            mapListener.onTargetCleared(flightPlan);
        }
    }

//<editor-fold desc="PRIVATE EVENTS">
    /**
     * Finishes the selection when the done button is clicked
     *
     * @param view Button used to finish selection
     */
    private void onDoneClicked(View view)
    {
        finishSelection();
    }

    private void finishSelection()
    {
        // Clears both flags on every mission map item, not only cover zones, before the host is
        // told.
        resetAreaFlags();
        fragmentListener.onSelectionDone();
    }

    private void resetAreaFlags()
    {
        for (Zone zone : missionMap.getItems())
        {
            zone.setSelected(false);
            zone.setShared(false);
        }
    }

    private void saveAndRefresh()
    {
        // The building status is shown before the build is requested, so it is already visible
        // when the build starts.
        refreshMap(true);
        saveFlight(true);
    }

    private void saveFlight(boolean overrideFlightEditing)
    {
        // Grid and area changes pass true for overrideFlightEditing; only the DEM toggle passes
        // false.
        DownloadExecutor.buildFlightPath(FlightManagerProvider.getInstance().getFlightManager(), flightPlan, overrideFlightEditing);
    }

    //</editor-fold>

    /**
     * Rebinds flight to the area settings panel
     */
    private void updateAreaSettings()
    {
        // Called after each finished build, so the settings panel shows the values the rebuilt
        // flight holds.
        areaSettingsPanel.bindFlight(flightPlan);
    }
    //</editor-fold>

    //###################################################################################
    //###############                 EVENT CALLBACKS              ######################
    //###################################################################################

    @org.greenrobot.eventbus.Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(MapHolder.Wrapper wrapper)
    {
        // Any MapHolder.Wrapper event simply redraws this flight's information.
        flightInformationView.showFlightInfo(flightPlan);
    }

    @org.greenrobot.eventbus.Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(FlightPathBuildEvent event)
    {
        // Build events for other flights are ignored; the match uses equals on the flight.
        if (event.flightPath.equals(flightPlan))
        {
            // REFRESH CALLBACKS WHEN UPDATE DONE
            refreshMap(event.flightPath.hasDirtyWaypoint());
            updateAreaSettings();
        }
    }

    //###################################################################################
    //##################                 LISTENER                    ####################
    //###################################################################################

    public interface AreasSelectionFragmentListener
    {
        void onSelectionDone();
    }

}
