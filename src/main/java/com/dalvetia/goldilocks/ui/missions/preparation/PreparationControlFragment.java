/*
 * Builds the mission preparation screen: a toolbar titled with the mission name, and a three-tab
 * ViewPager for scope, map and flights. The map tab's label carries a warning icon when elevation
 * or map data for the mission area is not available offline. newInstance packs the mission name,
 * scope manager and initial tab into the arguments. refreshOfflineWarning recomputes the warning
 * when the view is created, on each page selection, and on EventBus events for download progress
 * or for the current settings polygon. The bus registration lasts from onCreateView to
 * onDestroyView. Tab selection and back navigation are reported to the host through
 * PreparationFragmentListener.
 */
package com.dalvetia.goldilocks.ui.missions.preparation;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.ViewPager;

import com.delair.delairflightdeck.R;
import com.dalvetia.goldilocks.download.DownloadProgress;
import com.dalvetia.goldilocks.helpers.UnitSettings;
import com.dalvetia.goldilocks.models.FlightManagerProvider;
import com.dalvetia.goldilocks.models.flight.BoundingBox;
import com.dalvetia.goldilocks.models.zone.PolygonZone;
import com.dalvetia.goldilocks.models.gis.DemManager;
import com.dalvetia.goldilocks.models.gis.DigitalElevationModel;
import com.dalvetia.goldilocks.ui.BaseFragment;
import com.dalvetia.goldilocks.ui.missions.dem.OfflineRegionChecker;
import com.dalvetia.goldilocks.ui.missions.scope.ScopeManager;
import com.google.android.material.tabs.TabLayout;
import com.mapbox.mapboxsdk.offline.OfflineManager;
import com.mapbox.mapboxsdk.offline.OfflineRegion;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Preparation: control fragment.
 *
 * Hosts the scope, map and flights tabs of the mission preparation.
 */

public class PreparationControlFragment extends BaseFragment {

    /**
     * Read from the arguments in onCreate and used as the toolbar title.
     */
    private String missionName;

    private ViewPager viewPager;

    private PreparationFragmentListener listener;

    private TabLayout tabLayout;

    private ScopeManager scopeManager;

    /**
     * The argument keys are plain string literals; the reads in onCreate and onCreateView must use
     * the same strings.
     */
    public static PreparationControlFragment newInstance(String missionName,
                                                         ScopeManager scopeManager,
                                                         int currentTabIndex) {

        PreparationControlFragment fragment = new PreparationControlFragment();
        Bundle arguments = new Bundle();
        arguments.putString("MissionPreparationControlFragment_KEY_MISSION_NAME", missionName);
        arguments.putParcelable("PreparationBaseFragment.ARG_PARAM_SCOPE_MANAGER", scopeManager);
        arguments.putInt("PreparationBaseFragment.ARG_PARAM_TAB_NUMBER", currentTabIndex);
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof PreparationFragmentListener) {
            listener = (PreparationFragmentListener) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement PreparationFragmentListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        tag = "PreparationBaseFragment";

        // Without arguments, missionName and scopeManager stay null.
        if (getArguments() != null) {
            missionName = getArguments().getString("MissionPreparationControlFragment_KEY_MISSION_NAME");
            scopeManager = getArguments().getParcelable("PreparationBaseFragment.ARG_PARAM_SCOPE_MANAGER");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_mission_preparation_control, container, false);

        setupToolbar(view);

        tabLayout = view.findViewById(R.id.tab_layout);
        viewPager = view.findViewById(R.id.view_pager);
        // The child fragment manager makes the tab fragments belong to this fragment, not to the
        // activity.
        viewPager.setAdapter(new PreparationPagerAdapter(getContext(), getChildFragmentManager(), scopeManager));
        // With three pages and a limit of 2, both of the other pages are within reach of any page,
        // so all three stay alive.
        viewPager.setOffscreenPageLimit(2);

        if (getArguments() != null) {
            // The saved tab index is applied before setupWithViewPager, so the tab layout starts
            // on that page.
            viewPager.setCurrentItem(getArguments().getInt("PreparationBaseFragment.ARG_PARAM_TAB_NUMBER"));
        }
        tabLayout.setupWithViewPager(viewPager);

        // setupWithViewPager creates the tabs from the pager adapter, so the custom labels can
        // only be set after it.
        setupTabs();
        refreshOfflineWarning();

        // Registered once per created view; onDestroyView unregisters it, which keeps the two
        // calls paired.
        EventBus.getDefault().register(this);

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        EventBus.getDefault().unregister(this);
    }

    private void refreshOfflineWarning() {
        // A settings polygon with no points has no area to check, so the warning is cleared
        // without querying offline regions.
        if (FlightManagerProvider.getInstance().getFlightManager().getSettings().pointCount() == 0) {
            setMapTabWarning(false);
        } else {
            // The region list arrives asynchronously, so by then the fragment may be detached.
            // isAdded is checked before requireContext is used.
            OfflineManager.getInstance(requireContext()).listOfflineRegions(
                new OfflineManager.ListOfflineRegionsCallback() {
                    @Override
                    public void onList(OfflineRegion[] offlineRegions) {
                        if (!isAdded()) {
                            return;
                        }
                        DigitalElevationModel dem = DemManager
                            .getInstance()
                            .getDem();
                        BoundingBox bbox = FlightManagerProvider
                            .getInstance()
                            .getFlightManager()
                            .getSettings()
                            .getFootprint();
                        // An invalid footprint returns early and leaves the current icon as it is.
                        if (!bbox.isValid()) {
                            return;
                        }
                        boolean demOffline = dem.hasCoverage(bbox);
                        boolean mapOffline = OfflineRegionChecker
                            .isRegionDownloaded(
                                bbox,
                                offlineRegions,
                                UnitSettings
                                    .getMapStyle(requireContext())
                                    .url);
                        // Shows the warning when either source is missing. For example, if the DEM
                        // covers the box but no map region has been downloaded, the warning is
                        // shown.
                        setMapTabWarning(!demOffline || !mapOffline);
                    }

                    @Override
                    public void onError(String s) {
                        // Do nothing
                    }
                });
        }
    }

    /**
     * Tab 1 is the map tab. The method does nothing until setupTabs has given that tab a custom
     * view.
     */
    public void setMapTabWarning(boolean showWarning) {
        TextView tabLabel;
        if (tabLayout == null
            || tabLayout.getTabAt(1) == null
            || tabLayout.getTabAt(1).getCustomView() == null) {
            tabLabel = null;
        } else {
            tabLabel = tabLayout.getTabAt(1).getCustomView().findViewById(R.id.textView);
        }
        if (showWarning && tabLabel != null) {
            tabLabel.setCompoundDrawablesRelativeWithIntrinsicBounds(
                ContextCompat.getDrawable(
                    getContext(),
                    R.drawable.ic_warning_24dp
                ),
                null,
                null,
                null);
        } else if(tabLabel != null){
            tabLabel.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, null, null);
        }
    }

    /**
     * The indices 0 to 2 follow the pager adapter's page order. The tabs exist because
     * setupWithViewPager has already run.
     */
    private void setupTabs() {

        setTabLabel(tabLayout.getTabAt(0), getContext().getString(R.string.mission_prep_control_tab_scope));

        setTabLabel(tabLayout.getTabAt(1), getContext().getString(R.string.mission_prep_control_tab_map));

        setTabLabel(tabLayout.getTabAt(2), getContext().getString(R.string.mission_prep_control_tab_flights));
    }

    /**
     * Each tab gets the same custom layout. Its drawables are cleared, so a new label starts
     * without the warning icon.
     */
    private TabLayout.Tab setTabLabel(TabLayout.Tab tab, String label) {
        tab.setCustomView(R.layout.tab_map);
        if (tab.getCustomView() != null) {
            ((TextView) tab.getCustomView().findViewById(R.id.textView)).setText(label);
            ((TextView) tab.getCustomView().findViewById(R.id.textView)).setCompoundDrawables(null, null, null, null);
        }

        return tab;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Add listener on the VIEW-Pager
        viewPager.addOnPageChangeListener(pageChangeListener);
    }

    @Override
    public void onPause() {
        // Remove listener on the VIEW-Pager
        viewPager.removeOnPageChangeListener(pageChangeListener);

        super.onPause();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    /**
     * Makes the toolbar the activity's action bar, which requires an AppCompatActivity host. A
     * navigation click calls navigateBack on the host.
     */
    private void setupToolbar(View parent) {
        Toolbar toolbar = parent.findViewById(R.id.mission_prep_control_toolbar);
        toolbar.setTitle(missionName);
        ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);

        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        if (actionBar != null) {
            toolbar.setNavigationIcon(R.drawable.ic_arrow_back_24dp);
            actionBar.setHomeAsUpIndicator(R.drawable.ic_arrow_back_24dp);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
        }
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.navigateBack();
            }
        });
    }

    @SuppressWarnings("unused")
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(final DownloadProgress event) {
        // Events that report isDestroyed are ignored.
        if (event.isDestroyed()) {
            return;
        }
        refreshOfflineWarning();
    }

    @SuppressWarnings("unused")
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(final PolygonZone.PolygonRef event) {
        // Compares by reference: the warning is refreshed only when the event carries the very
        // same settings object.
        if (event.polygon == FlightManagerProvider.getInstance().getFlightManager().getSettings()) {
            refreshOfflineWarning();
        }
    }

    /**
     * Notifies the listener of the selected tab and refreshes the map tab warning.
     */
    private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {

        @Override
        public void onPageSelected(int position) {
            // The host learns of the tab change first; then the map warning is recomputed.
            listener.selectTab(position);
            refreshOfflineWarning();
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }
    };


    public interface PreparationFragmentListener {

        void selectTab(int tabIndex);

        void navigateBack();
    }
}
