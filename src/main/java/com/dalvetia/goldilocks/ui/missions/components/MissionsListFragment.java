package com.dalvetia.goldilocks.ui.missions.components;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.core.content.ContextCompat;
import androidx.core.view.MenuItemCompat;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.AsyncTaskLoader;
import androidx.loader.content.Loader;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.delair.delairflightdeck.R;
import com.dalvetia.goldilocks.GoldilocksApplication;
import com.dalvetia.goldilocks.activities.MissionPreparationActivity;
import com.dalvetia.goldilocks.helpers.GeoUtils;
import com.dalvetia.goldilocks.logging.LogCleaner;
import com.dalvetia.goldilocks.logging.LogManager;
import com.dalvetia.goldilocks.models.connection.ConnectionSegment;
import com.dalvetia.goldilocks.models.database.MissionsProvider;
import com.dalvetia.goldilocks.models.database.dao.FlightDao;
import com.dalvetia.goldilocks.models.database.dao.MissionDao;
import com.dalvetia.goldilocks.models.database.dao.MissionRepository;
import com.dalvetia.goldilocks.models.flight.BasicFlightData;
import com.dalvetia.goldilocks.models.flight.Flight;
import com.dalvetia.goldilocks.models.flight.FlightRepository;
import com.dalvetia.goldilocks.models.flight.MissionSummary;
import com.dalvetia.goldilocks.models.flight.Project;
import com.dalvetia.goldilocks.models.zone.FlightPlan;
import com.dalvetia.goldilocks.models.zone.LandingStrip;
import com.dalvetia.goldilocks.models.zone.PolygonZone;
import com.dalvetia.goldilocks.models.zone.Zone;
import com.dalvetia.goldilocks.ui.BaseFragment;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

/**
 * Fragment containing list of existing missions.
 */
public class MissionsListFragment extends BaseFragment
        implements LoaderManager.LoaderCallbacks<List<MissionSummary>>,
        MissionsAdapter.ActionListener {

    //---------------------------------------------------------------------------------
    //---------------------------------------------------------------------------------
    // INNER CLASSES DECLARATION
    //---------------------------------------------------------------------------------
    //---------------------------------------------------------------------------------

    /**
     * Class extending the a Loader allowing background loading of
     * the mission summaries from the database and monitoring of database changes.
     */
    private static class MissionsLoader extends AsyncTaskLoader<List<MissionSummary>> {

        //---------------------------------------------------------------------------------
        // ATTRIBUTES
        //---------------------------------------------------------------------------------

        /**
         * Content observer responsible for monitoring database changes.
         */
        private ContentObserver mContentObserver =
                new ContentObserver(new Handler()) {
                    // new Handler() takes the looper of the thread that builds the loader, so the
                    // loader must be created on a looper thread, as onCreateLoader is. onChange
                    // callbacks arrive on that thread.
                    @Override
                    public void onChange(boolean selfChange) {
                        super.onChange(selfChange);
                    }

                    // Only this two-argument callback acts on a change; the one-argument form
                    // above only calls super.
                    @Override
                    public void onChange(boolean selfChange, Uri uri) {
                        super.onChange(selfChange, uri);
                        MissionsLoader.this.onContentChanged();
                    }
                };

        /**
         * Mission repository
         */
        private MissionRepository missionRepository;

        //---------------------------------------------------------------------------------
        // CONSTRUCTOR
        //---------------------------------------------------------------------------------

        /**
         * Creates a loader reading the missions from the database.
         *
         * @param context the context used to access the database
         */
        private MissionsLoader(Context context) {
            // The observer is registered as soon as the loader exists, with descendants included,
            // so changes anywhere below MISSIONS_URI reach it. It is unregistered only in the
            // override below.
            super(context);
            // Register a content observer to be notified of database changes
            getContext().getContentResolver().registerContentObserver(MissionsProvider.MISSIONS_URI, true,
                    mContentObserver);

            this.missionRepository = new MissionDao(context);
        }

        //---------------------------------------------------------------------------------
        // OVERRIDDEN METHODS
        //---------------------------------------------------------------------------------

        @Override
        public List<MissionSummary> loadInBackground() {
            // Runs off the UI thread. listMissions must not return null, because onLoadFinished
            // iterates the result directly.
            return loadMissions();
        }

        @Override
        protected void onReset() {
            super.onReset();
            // Unregister the observer
            getContext().getContentResolver().unregisterContentObserver(mContentObserver);
        }

        //---------------------------------------------------------------------------------
        // LOADING MANAGEMENT
        //---------------------------------------------------------------------------------

        /**
         * Read the mission summaries from the database
         */
        public List<MissionSummary> loadMissions() {
            return this.missionRepository.listMissions();
        }
    }

    //---------------------------------------------------------------------------------
    //---------------------------------------------------------------------------------
    // EXTERNAL GENERIC INTERFACE DECLARATION
    //---------------------------------------------------------------------------------
    //---------------------------------------------------------------------------------

    /**
     * Provides notifications to the parent activity when the user completes the search in the fragment.
     */
    public interface OnFragmentMissionsListener {

        /**
         * Notifies the parent activity that the search in missions update the fragment UI.
         */
        void onMissionsSearchStarted();

        /**
         * Notifies the parent activity that the search in missions has finished and the fragment can
         * restore its UI.
         */
        void onMissionsSearchEnded();
    }

    /**
     * The RecyclerView.ItemDecoration implementation to set space for different GridLayout items
     */
    private static class GridSpacingDecoration
            extends RecyclerView.ItemDecoration {

        //---------------------------------------------------------------------------------
        // ATTRIBUTES
        //---------------------------------------------------------------------------------

        /**
         * The spacing
         */
        private int spacing;

        /**
         * Number of columns
         */
        private int spanCount;

        //---------------------------------------------------------------------------------
        // CONSTRUCTOR
        //---------------------------------------------------------------------------------

        GridSpacingDecoration(int spacing, int spanCount) {
            this.spacing = spacing;
            this.spanCount = spanCount;
        }

        //---------------------------------------------------------------------------------
        // OVERRIDDEN METHODS
        //---------------------------------------------------------------------------------

        @Override
        public void getItemOffsets(Rect outRect,
                                   View view,
                                   RecyclerView parent,
                                   RecyclerView.State state) {

            // Every item gets left, right and bottom spacing; top spacing comes only from the
            // check below, against spanCount. With spacing 8 and 2 columns, neighbours end up 16
            // px apart horizontally (8 right plus 8 left) and rows 8 px apart vertically.
            outRect.left = spacing;
            outRect.right = spacing;
            outRect.bottom = spacing;

            if (parent.getChildAdapterPosition(view) < spanCount) {
                outRect.top = spacing;
            }
        }
    }

    //---------------------------------------------------------------------------------
    //---------------------------------------------------------------------------------
    //---------------------------------------------------------------------------------
    // ATTRIBUTES DECLARATION
    //---------------------------------------------------------------------------------
    //---------------------------------------------------------------------------------
    //---------------------------------------------------------------------------------

    /**
     * SharedPreferences key used to save the current layout
     */
    private static final String PREF_KEY_CURRENT_LAYOUT = "MissionsListFragment_KEY_CURRENT_LAYOUT";

    /**
     * The Recycler view
     */
    private RecyclerView recyclerView;

    /**
     * The layout containing bottom bar views
     */
    private LinearLayout bottomBar;

    /**
     * The TextView displayed when no data is loaded
     */
    private TextView noDataText;

    /**
     * The view displayed when the data is loading
     */
    private ProgressBar loadingProgress;

    /**
     * The adapter for the Recycler view
     */
    private MissionsAdapter adapter;

    /**
     * Flag used to register the current layout displayed
     */
    private boolean gridLayout;

    /**
     * The menu item containing the sort by selector
     */
    private MenuItem sortByItem;

    /**
     * The menu item containing the sort order selector
     */
    private MenuItem sortOrderItem;

    /**
     * The menu item containing the layout selector
     */
    private MenuItem gridListItem;

    /**
     * The spinner for selecting the current sort type
     */
    private Spinner sortSpinner;

    /**
     * The comparator used to sort the missions
     */
    private MissionsComparator comparator;

    /**
     * The application database
     */
    private LogCleaner dataCleaner;

    /**
     * The repository for missions
     */
    private MissionRepository missionRepository;

    /**
     * The stored for flight files
     */
    private FlightDao missionFileStore;

    /**
     * The recycler view item decorator for spacing
     */
    private RecyclerView.ItemDecoration itemDecoration;

    /**
     * The parent activity listener, notified of search events
     */
    private OnFragmentMissionsListener listener;

    /**
     * Flag used to register the search status
     */
    private boolean searchActive;

    /**
     * Copy mission indicator
     */
    private volatile boolean isCopying;

    /**
     * Names of the loaded missions
     */
    private List<String> missionNames = new ArrayList<>();

    /**
     * Last created mission identifier
     */
    private String pendingMissionId;

    /**
     * Progress dialog
     */
    private ProgressDialog progressDialog;

    //---------------------------------------------------------------------------------
    //---------------------------------------------------------------------------------
    // LIFE CYCLE
    //---------------------------------------------------------------------------------
    //---------------------------------------------------------------------------------

    public static MissionsListFragment newInstance() {
        return new MissionsListFragment();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // The host activity must implement the listener; attaching to any other context fails
        // immediately with RuntimeException.
        if (context instanceof OnFragmentMissionsListener) {
            listener = (OnFragmentMissionsListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentMissionsListener");
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Every log call in this fragment uses this tag.
        tag = "MissionOverviewFragment";
        setHasOptionsMenu(true);
        // The application context is used so the repositories do not hold on to the activity.
        missionRepository = new MissionDao(getContext().getApplicationContext());
        missionFileStore = new FlightDao(getContext().getApplicationContext());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_missions_list, container, false);

        // Mandatory binding steps
        this.bind(view);

        // Apply listener on buttons
        Button addButton = view.findViewById(R.id.missions_create_btn);
        addButton.setOnClickListener((View v) -> onCreateButtonClicked(v));

        // Create a new comparator holding the missions sort type selection and sort order parameters
        comparator = new MissionsComparator();

        // Load layout preferences
        this.loadLayoutPreference();

        // Setup the recycler view, used to display the missions list
        this.recyclerView.setHasFixedSize(true);
        // Always starts as a vertical list. The saved grid mode is applied later by
        // applyLayoutMode in onCreateOptionsMenu, because that method needs the menu items.
        this.recyclerView.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));

        //Create a decorator adding dividers between the items
        this.itemDecoration = new DividerItemDecoration(getContext(), LinearLayoutManager.VERTICAL);
        this.recyclerView.addItemDecoration(itemDecoration);

        // Prepare a items adapter for pulling data from the database
        this.adapter = new MissionsAdapter((AppCompatActivity) getActivity(), comparator.getComparator(),
                this);

        // Items have stable identifiers
        this.adapter.setHasStableIds(true);
        // setHasStableIds must be called before the adapter has observers, which is why it comes
        // before the adapter is attached here.
        this.recyclerView.setAdapter(this.adapter);
        return view;
    }

    /**
     * Called when the create button is pressed.
     *
     * @param v The button's view.
     */
    private void onCreateButtonClicked(View v) {
        // Show new mission creation dialog
        showCreateDialog();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Retrieve application database
        this.dataCleaner = ((GoldilocksApplication) getActivity().getApplication()).getDatabaseHelper();
    }


    @Override
    public void onResume() {
        super.onResume();

        // Refresh the displayed items
        this.adapter.notifyDataSetChanged();

        // Prepare the loader
        getLoaderManager().initLoader(1, null, this).forceLoad();
    }

    /**
     * Layout and sort choices are saved on every pause and restored in onCreateView.
     */
    @Override
    public void onPause() {
        super.onPause();

        // Store the latest used layout settings
        this.saveLayoutPreference();
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // Cleared on detach; the search callbacks check for null before notifying.
        this.listener = null;
    }


    //---------------------------------------------------------------------------------
    //---------------------------------------------------------------------------------
    // MENU MANAGEMENT
    //---------------------------------------------------------------------------------
    //---------------------------------------------------------------------------------


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        // Load the fragment menu file
        inflater.inflate(R.menu.menu_missionoverview, menu);

        // Retrieve menu items
        MenuItem searchItem = menu.findItem(R.id.action_search);
        SearchView searchView = (SearchView) searchItem.getActionView();
        // Lifts the width cap so the expanded search view can fill the toolbar.
        searchView.setMaxWidth(Integer.MAX_VALUE);
        searchView.setQueryHint(getString(R.string.missions_search_query_hint));
        this.sortByItem = menu.findItem(R.id.action_sort_by);
        this.sortOrderItem = menu.findItem(R.id.action_sort_order);
        this.gridListItem = menu.findItem(R.id.action_grid_list);

        // Retrieve the sorting type spinner
        this.sortSpinner = (Spinner) MenuItemCompat.getActionView(this.sortByItem);

        // Define the sort type spinner custom adapter
        List<String> enumSortTypeList = MissionsComparator.getSortTypeLabels(getContext());
        ArrayAdapter<String> adapter = new ArrayAdapter<>(getContext(),
                android.R.layout.simple_list_item_1, enumSortTypeList);
        adapter.setDropDownViewResource(R.layout.custom_spinner_dropdown_item);
        this.sortSpinner.setAdapter(adapter);

        // Enable the sort type spinner once it has been initialized
        this.sortSpinner.post(() -> setupSortSpinner());

        // Set listeners to listen to the search view events
        MenuItemCompat.setOnActionExpandListener(menu.findItem(R.id.action_search),
                new MenuItemCompat.OnActionExpandListener() {
                    @Override
                    public boolean onMenuItemActionExpand(MenuItem item) {
                        // While searching, the sort, layout and bottom-bar controls are hidden;
                        // onSearchCollapsed restores them.
                        onSearchExpanded();
                        return true;
                    }

                    @Override
                    public boolean onMenuItemActionCollapse(MenuItem item) {
                        onSearchCollapsed();
                        return true;
                    }
                });
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextChange(String newText) {
                // Filter an adapter using a charSequence
                MissionsListFragment.this.adapter.getFilter().filter(newText);
                return false;
            }

            @Override
            public boolean onQueryTextSubmit(String query) {
                return false;
            }
        });

        // Apply the appropriate layout and sort settings
        this.applyLayoutMode();
        // Runs before the posted setupSortSpinner, so the selection set here is in place before
        // the item listener exists.
        this.updateSortIcons();

        //Done
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Defines the inner workings of the sort type spinner.
     */
    private void setupSortSpinner() {
        this.sortSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                //Retrieve the selected sort type item's name
                String selectedItem = parent.getItemAtPosition(position).toString();

                // Change the currently used sort type by the one selected
                onSortTypeSelected(selectedItem);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Handle the selected menu item
        switch (item.getItemId()) {
            // Search and sort-by work through their action views, so selecting the item itself is
            // consumed here with no further action.
            case R.id.action_search:
            case R.id.action_sort_by:
                break;
            case R.id.action_sort_order:
                this.toggleSortOrder();
                break;
            case R.id.action_grid_list:
                this.toggleLayout();
                break;
            default:
                return super.onOptionsItemSelected(item);
        }

        // Item selection has been handled
        return true;
    }

    @Override
    public void onMissionSelected(MissionSummary summary) {
        this.openMission(summary.getId());
    }

    @Override
    public void onDeleteRequested(MissionSummary summary) {
        this.confirmDelete(summary);
    }

    @Override
    public void onEditRequested(MissionSummary summary) {
        this.showEditDialog(summary);
    }

    @Override
    public void onCopyRequested(MissionSummary summary) {
        // The dialog is shown on the UI thread before the copy starts. The copy thread never
        // dismisses it; onLoadFinished does, once isCopying is false.
        progressDialog = ProgressDialog.show(getContext(), getString(R.string.progress_copy), "", true);
        new Thread(new Runnable() {
            @Override
            public void run() {
                copyMission(summary.getId());
            }
        }).start();
    }


    //---------------------------------------------------------------------------------
    //---------------------------------------------------------------------------------
    // UI EVENTS CALL BACK
    //---------------------------------------------------------------------------------
    //---------------------------------------------------------------------------------

    @Override
    public Loader<List<MissionSummary>> onCreateLoader(int id, Bundle args) {
        // We make an asynchronous loader to handle the long-running query
        this.loadingProgress.setVisibility(View.VISIBLE);
        return new MissionsLoader(getContext());

    }

    @Override
    public void onLoadFinished(
            Loader<List<MissionSummary>> loader,
            List<MissionSummary> data) {

        this.loadingProgress.setVisibility(View.GONE);
        // Rebuilt on every load. The create, edit and copy paths use this list as the existing
        // names.
        missionNames.clear();
        for(MissionSummary m : data) {
            missionNames.add(m.getName());
        }
        this.adapter.setMissions(data);

        // Set only by copyMission. The new copy's position goes to the recycler view and the copy
        // is highlighted once; clearing the id keeps later loads from repeating this.
        if (this.pendingMissionId != null) {
            this.recyclerView.scrollToPosition(this.adapter.indexOfMission(this.pendingMissionId));
            this.adapter.addHighlight(this.pendingMissionId);
            this.pendingMissionId = null;
        }
        if ((progressDialog != null)&&(!isCopying)) {
            // Dismiss the progress dialog once no copy is running
            progressDialog.dismiss();
        }
        // Refresh the displayed items
        this.adapter.notifyDataSetChanged();

        // Manage no data message visibility
        this.updateEmptyView();
    }

    @Override
    public void onLoaderReset(
            Loader<List<MissionSummary>> loader) {
        // For whatever reason, the Loader's data is now unavailable.
        // Remove any references to the old data so that no data is presented.
        this.loadingProgress.setVisibility(View.VISIBLE);
        this.adapter.clear();

        // Manage no data message visibility
        this.updateEmptyView();
    }

    /**
     * Method called when the user clicks on the "Create Missions" button
     */
    private void showCreateDialog() {

        // Log the "Clicked Create Mission" event
        LogManager.getInstance().log(tag, LogManager.LogCategory.UI,
                "Clicked 'Create mission'");

        //Hide the bottom bar buttons to avoid application state modifications
        this.bottomBar.setVisibility(View.GONE);

        // Create a new instance of the Mission Dialog.
        EditMissionDetailsDialog.createInstance()
                .setExistingNames(missionNames)
                .setListener(new EditMissionDetailsDialog.Listener() {

                    @Override
                    public void onSubmit(String name, String notes) {
                        // Log the "Clicked ok in create mission" event
                        LogManager.getInstance().log(tag, LogManager.LogCategory.UI,
                                "OK 'Create mission' with mission '" + name + "' and notes '" + notes + "'");
                        // The bottom bar hidden when the dialog opened is shown again on both
                        // submit and cancel. Any new way out of the dialog must do the same.
                        bottomBar.setVisibility(View.VISIBLE);
                        // The new mission is inserted and opened straight away.
                        createMission(name, notes);
                    }

                    @Override
                    public void onCancel() {
                        // Log the "Clicked Cancel in Mission Overview Fragment" event
                        LogManager.getInstance().log(tag, LogManager.LogCategory.UI,
                                "Cancel 'Create mission'");
                        bottomBar.setVisibility(View.VISIBLE);
                    }
                })
                .show(getChildFragmentManager(), "MissionDialog_DIALOG_TAG");
    }

    /**
     * Toggles between grid and linear layout for missions list.
     */
    private void toggleLayout() {

        // Change list layout
        this.gridLayout = !this.gridLayout;

        // Apply the new layout
        this.applyLayoutMode();
    }

    /**
     * Method associated to the sort type spinner.
     *
     * @param sortTypeStringId The selected item.
     */
    private void onSortTypeSelected(String sortTypeStringId) {

        //Retrieve the selected item's corresponding sort type
        this.comparator.setSortType(MissionsComparator.SortType.fromString(getContext(), sortTypeStringId));

        //Update the adapter's and items' comparator so that a new sort is performed
        this.adapter.sortBy(this.comparator.getComparator());

        //Update the sort type and sort order items appearance to match the new sort order selection
        this.updateSortIcons();
    }

    /**
     * Toggles the sort order (ascending <-> descending).
     */
    private void toggleSortOrder() {

        // Switch the comparator order
        this.comparator.toggleOrder();

        // Apply the new sort order
        this.adapter.sortBy(this.comparator.getComparator());

        //Update the sort type and sort order items appearance to match the new sort order selection
        this.updateSortIcons();
    }

    /**
     * Method making the fragment display its status when the user starts the search.
     */
    private void onSearchExpanded() {
        // Adapt UI components
        searchActive = true;
        if (this.listener != null) {
            this.listener.onMissionsSearchStarted();
        }
        this.sortOrderItem.setVisible(false);
        this.sortByItem.setVisible(false);
        this.gridListItem.setVisible(false);
        this.bottomBar.setVisibility(View.GONE);
    }

    /**
     * Method making the fragment display its status when the user stops the search.
     */
    private void onSearchCollapsed() {

        //Update menu items and bottom action bar when search is finished
        searchActive = false;
        if (this.listener != null) {
            this.listener.onMissionsSearchEnded();
        }
        this.sortOrderItem.setVisible(true);
        this.sortByItem.setVisible(true);
        this.gridListItem.setVisible(true);
        this.bottomBar.setVisibility(View.VISIBLE);
    }

    /**
     * Starts the activity to open the given mission.
     *
     * @param missionId The mission identifier
     */
    private void openMission(String missionId) {
        MissionPreparationActivity.start(getContext(), missionId);
    }

    /**
     * Asks the user to confirm the deletion of the given mission.
     */
    private void confirmDelete(MissionSummary mission) {

        // Log event to event logger
        LogManager.getInstance().logCategories(tag, EnumSet.of(LogManager.LogCategory.UI,
                        LogManager.LogCategory.DIALOG),
                "'Are you sure you want to delete this mission?'");

        // Create the AlertDialog ready to be shown to the user. The DialogInterface.OnClickListener
        // provides the deleteMission call action to be performed when clicked on OK button.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.dialog_delete_mission);
        builder.setMessage(R.string.dialog_message_confirm_delete_mission);
        // The mission is deleted only from the OK button.
        builder.setPositiveButton(R.string.ok, (dialog, which) -> deleteMission(mission, dialog, which));
        // The cancel handler is empty; the dialog closes by itself.
        builder.setNegativeButton(R.string.cancel, (dialog, which) -> onCancelDialog(dialog, which));
        builder.create().show();
    }

    /**
     * Method called when the user accepts the prompt to delete the mission.
     */
    private void deleteMission(MissionSummary mission, DialogInterface dialog, int which) {

        // Log the event to event logger
        LogManager.getInstance().logCategories(tag, EnumSet.of(LogManager.LogCategory.UI,
                        LogManager.LogCategory.DIALOG),
                "OK has been clicked");

        // Retrieve the flight summaries of the mission
        List<BasicFlightData> flightSummaries = missionFileStore.listFlightSummaries(mission.getId());

        // Store record in the flight data deletion history
        dataCleaner.storeRecords(flightSummaries);

        // Delete all records linked to the mission
        missionRepository.deleteMission(mission.getId());

    }

    /**
     * Method called when clicking earlier on the edit button in the long-press popup menu of the
     * selected item. Creates and shows a form to edit and save the selected mission.
     */
    private void showEditDialog(MissionSummary mission) {

        // Hide the bottom bar button to avoid any action while editing
        this.bottomBar.setVisibility(View.GONE);

        // Create a new instance of the Mission customized with the current mission's parameters.
        EditMissionDetailsDialog.editInstance(mission.getName(), mission.getNotes())
                .setExistingNames(missionNames)
                .setListener(new EditMissionDetailsDialog.Listener() {

                    @Override
                    public void onSubmit(String name, String notes) {
                        // Mirrors the create dialog: the bottom bar comes back on both submit and
                        // cancel.
                        bottomBar.setVisibility(View.VISIBLE);
                        updateMission(mission.getId(), name, notes);
                    }

                    @Override
                    public void onCancel() {
                        bottomBar.setVisibility(View.VISIBLE);
                    }
                })
                .show(getChildFragmentManager(), "MissionDialog_DIALOG_TAG");
    }

    /**
     * Runs on the worker thread started in onCopyRequested. Only unlocked zones and landings and
     * only flights not yet flown are copied, and each copied flight is re-pointed from source ids
     * to the new copies. isCopying stays true for the whole run, so loads that finish meanwhile
     * leave the progress dialog open.
     */
    private void copyMission(String missionId) {
        this.isCopying = true;
        // Retrieve the selected mission from the database
        Project project = missionRepository.findMission(missionId);
        // Prepare a copy
        Project duplicate = Project.duplicate(project, missionNames);
        //Save the duplicate mission into the database
        this.missionRepository.insertMission(duplicate);

        // Creates maps to intercept zones and landings during copy. These maps will be used to update linked zones with selected altitude rules
        // and linked landings with waypoints
        androidx.collection.LongSparseArray<PolygonZone> altitudeMap = new androidx.collection.LongSparseArray<>();
        androidx.collection.LongSparseArray<LandingStrip> landingMap = new androidx.collection.LongSparseArray<>();

        // Prepare a flight repository holding the duplicated mission
        FlightRepository flights = new FlightRepository(getContext(), duplicate);

        // Retrieve and copy all the zones
        for (Zone srcZone : project.getItems()) {
            // Only unlocked zones are copied. Each copy is recorded in altitudeMap under its
            // source zone id, which the waypoint loop below uses as the lookup key.
            if (!srcZone.isLocked()) {
                // Assumes every zone copy is a PolygonZone; any other Zone subtype throws
                // ClassCastException here.
                PolygonZone dstZone = (PolygonZone) srcZone.copy();
                altitudeMap.put(srcZone.getId(), dstZone);
                flights.resolvePolygon(dstZone);
            }
        }

        // Retrieve all the landings for the current mission
        for (LandingStrip srcLanding : project.getMeasurements()) {
            // Only unlocked landings are copied, keyed by source landing id for the flight loop
            // below.
            if (!srcLanding.isLocked()) {
                LandingStrip dstLanding = (LandingStrip) srcLanding.copy();
                flights.registerLandingStrip(dstLanding);
                landingMap.put(srcLanding.getId(), dstLanding);
            }
        }

        // Add the global settings
        flights.addFlightPlan((FlightPlan) project.getSettings().copy());

        // Copy the flights
        for (Flight srcFlight : project.getPages()) {

            // Flights already flown are not copied at all.
            if (!srcFlight.isFlown()) {
                Flight dstFlight = flights.saveFlight(srcFlight);
                dstFlight.setName(srcFlight.getName());

                // Copy the associated landing
                if (srcFlight.hasLanding()) {
                    // The landing is looked up by the source landing's id, so the copy points at
                    // the duplicated landing rather than the original.
                    dstFlight.setLanding(landingMap.get(srcFlight.getLanding().getId()));
                }

                // Update waypoints zones
                for (ConnectionSegment cs : dstFlight.getWaypoints()) {
                    // Each waypoint's altitude rule is replaced by the copied zone that has the
                    // same source id, and the waypoint is then saved.
                    cs.setAltitudeConfig(altitudeMap.get(cs.getAltitudeRule().getId()));
                    flights.deleteSegmentRecord(dstFlight, cs);
                }
                // Commit to database
                flights.updateFlight(dstFlight);
                // Called last, once the duplicate flight and its waypoints have been stored.
                flights.copyFlight(srcFlight, dstFlight);
            }
        }

        // Set the mission pending flag and commit the change
        this.isCopying = false;
        this.pendingMissionId = duplicate.getId();
        this.missionRepository.updateMission(duplicate);
    }

    /**
     * Updates the sort type and sort order items appearance to display the updated sort
     * order the user made.
     */
    private void updateSortIcons() {

        //Update sort order icon depending on the updated selected value
        switch (this.comparator.getSortOrder()) {
            case ASCENDANT:
                this.sortOrderItem.setIcon(ContextCompat.getDrawable(getContext(), R.drawable.ic_arrow_upward_24dp));
                break;
            case DESCENDANT:
                this.sortOrderItem.setIcon(ContextCompat.getDrawable(getContext(), R.drawable.ic_arrow_downward_24dp));
                break;
        }

        // Update the sort type spinner so that it displays the selected sort type item
        this.sortSpinner.setSelection(
                ((ArrayAdapter) this.sortSpinner.getAdapter()).getPosition(this.comparator.getSortType().toString())
        );
    }

    //---------------------------------------------------------------------------------
    //---------------------------------------------------------------------------------
    // PRIVATE METHODS
    //---------------------------------------------------------------------------------
    //---------------------------------------------------------------------------------

    private void bind(View view) {

        // Retrieve the recycler view
        this.recyclerView = view.findViewById(R.id.missions_recycler_view);

        // Retrieve the bottom bar
        this.bottomBar = view.findViewById(R.id.missions_bottom_bar);

        //Retrieve the text view displayed when recycler's empty
        this.noDataText = view.findViewById(R.id.missions_no_data_tv);

        //Retrieve the progress bar displayed when recycler view is loading
        this.loadingProgress = view.findViewById(R.id.missions_loading_progress);
    }

    /**
     * Applies the layout appearance corresponding to the selected layout mode.
     */
    private void applyLayoutMode() {


        // Needs gridListItem, so it can only run after onCreateOptionsMenu. Both branches replace
        // itemDecoration with one that matches the new layout and hand the old and new ones to the
        // recycler view, keeping the field in step with the layout.
        if (this.gridLayout) {

            // Apply a grid layout
            int spanCount = getResources().getInteger(R.integer.home_grid_layout_number_of_columns);
            this.gridListItem.setIcon(ContextCompat.getDrawable(getContext(), R.drawable.ic_view_stream_24dp));
            this.recyclerView.setLayoutManager(new GridLayoutManager(getContext(),
                    spanCount));
            this.recyclerView.removeItemDecoration(this.itemDecoration);
            this.recyclerView.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.transparent));
            // Gets the same span count as the GridLayoutManager above; GridSpacingDecoration
            // compares against it to decide which items get top spacing.
            this.itemDecoration = new GridSpacingDecoration(getResources().getDimensionPixelOffset(R.dimen.home_grid_layout_space),
                    spanCount);
            this.recyclerView.addItemDecoration(this.itemDecoration);


            //Switch to the grid layout items
            this.adapter.setViewType(1);
        } else {
            // Apply a linear layout
            this.gridListItem.setIcon(ContextCompat.getDrawable(getContext(), R.drawable.ic_view_module_24dp));
            this.recyclerView.setLayoutManager(new LinearLayoutManager(getContext(),
                    LinearLayoutManager.VERTICAL, false));
            this.recyclerView.removeItemDecoration(this.itemDecoration);
            this.recyclerView.setBackgroundColor(GeoUtils.getThemeColor(getContext(), R.attr.colorBackgroundFloating));

            this.itemDecoration = new DividerItemDecoration(getContext(), LinearLayoutManager.VERTICAL);
            this.recyclerView.addItemDecoration(this.itemDecoration);

            //Set the adapter to use the linear layout items
            this.adapter.setViewType(0);
        }
    }

    /**
     * Updates the TextView displayed when the recycler view has no data.
     */
    private void updateEmptyView() {
        // The text depends on searchActive, so an empty filtered list and an empty database show
        // different messages.
        this.noDataText.setText(searchActive
                ? R.string.recyclerview_mission_search_no_results
                : R.string.recyclerview_mission_empty_text);
        // Shown only when the adapter reports zero items.
        this.noDataText.setVisibility(this.adapter.getItemCount() != 0
                ? View.GONE
                : View.VISIBLE);
    }

    /**
     * Saves the recycler view current layout mode so that it can be displayed in the preferred
     * layout the next time the user opens the fragment.
     */
    private void saveLayoutPreference() {

        // Comparator state and the layout flag share the default preferences, under keys prefixed
        // with each class name.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        this.comparator.saveState(prefs);
        prefs.edit().putBoolean(PREF_KEY_CURRENT_LAYOUT, this.gridLayout).apply();
    }

    /**
     * Loads and restores the recycler view last used layout mode so that it can be displayed
     * in the preferred layout.
     */
    private void loadLayoutPreference() {

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        this.comparator.restoreState(prefs);
        // Falls back to the list layout when nothing has been saved.
        this.gridLayout = prefs.getBoolean(PREF_KEY_CURRENT_LAYOUT, false);
    }

    /**
     * Unlike a copy, a new mission sets no pendingMissionId; it is opened instead of highlighted.
     */
    private void createMission(String name, String notes) {
        // Instantiate a new mission
        Project newProject = new Project(name, notes);
        // Add the mission to the database
        missionRepository.insertMission(newProject);
        // Open the newly created mission
        openMission(newProject.getId());
    }

    private void updateMission(String missionId, String name, String notes) {
        missionRepository.updateMissionFields(missionId, name, notes);
    }

    private static void onCancelDialog(DialogInterface dialog, int which) {

    }
}
