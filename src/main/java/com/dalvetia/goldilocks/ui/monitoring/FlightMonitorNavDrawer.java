package com.dalvetia.goldilocks.ui.monitoring;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.preference.PreferenceManager;

import com.delair.delairflightdeck.R;
import com.dalvetia.goldilocks.ui.BaseFragment;
import com.dalvetia.goldilocks.ui.commons.arrow.ArrowDrawable;

/**
 * Fragment used for managing interactions for and presentation of a navigation
 * drawer.
 */
public class FlightMonitorNavDrawer extends BaseFragment
{

    /**
     * A pointer to the current callbacks instance (the Activity).
     */
    private FlightMonitorNavDrawer.NavigationDrawerCallbacks callbacks;

    private DrawerLayout drawerLayout;
    private View drawerView;
    private ListView drawerList;
    private boolean userLearnedDrawer;
    private boolean fromSavedState;

    /**
     * The current selected item.
     */
    private int currentPosition = 0;

    /**
     * Previously selected position.
     */
    private int previousPosition = 0;

    /**
     * Title resource strings.
     */
    private static final int[] sectionTitles = { R.string.title_section_mission_control, R.string.landing, R.string.post_flight_checklist };
    private int[] titleResIds;

    /**
     * Last drawer slide offset.
     */
    private float slideOffset;

    @Override
    public void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );

        this.tag = "FlightMonitorNavDrawer";

        // Read in the flag indicating whether or not the user has demonstrated awareness of the
        // drawer.
        userLearnedDrawer = PreferenceManager.getDefaultSharedPreferences( getActivity() ).getBoolean( "navigation_drawer_learned", false );

        // fromSavedState keeps setUp from repeating the first-use behaviour after the fragment is
        // recreated.
        if ( savedInstanceState != null )
        {
            currentPosition = savedInstanceState.getInt( "selected_navigation_drawer_position" );
            fromSavedState = true;
        }

        // Starting previousPosition equal to currentPosition means no change is recorded before
        // the first selection.
        previousPosition = currentPosition;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        drawerList = (ListView)inflater.inflate( R.layout.fragment_navigation_drawer, container, false );
        drawerList.setOnItemClickListener( new ListView.OnItemClickListener() {

            @Override
            public void onItemClick( AdapterView<?> parent, View view, int position, long id )
            {
                selectItem( position );
            }
        } );

        // titleResIds refers to the shared static array, not a copy, and stays null until this
        // runs.
        titleResIds = sectionTitles;
        String[] titles = getTitles(titleResIds);
        drawerList.setAdapter( new ArrayAdapter<>( getActivity(),
                                                     android.R.layout.simple_list_item_activated_1,
                                                     android.R.id.text1,
                                                     titles ) );
        // Restores the list highlight for a position read back in onCreate.
        drawerList.setItemChecked( currentPosition, true );
        return drawerList;
    }

    @Override
    public void onActivityCreated( Bundle savedInstanceState )
    {
        super.onActivityCreated( savedInstanceState );

        try
        {
            // The hosting activity must implement NavigationDrawerCallbacks; otherwise this fails
            // with a clearer message.
            callbacks = (FlightMonitorNavDrawer.NavigationDrawerCallbacks) getActivity();
        }
        catch ( ClassCastException e )
        {
            throw new ClassCastException( "Activity must implement NavigationDrawerCallbacks" );
        }

        // Selecting again once callbacks is set reports the current section title to the activity,
        // since earlier selectItem calls skip the callback.
        selectItem( currentPosition );
    }

    @Override
    public void onDestroyView()
    {
        // Cleared so a selectItem after the view is destroyed does not call into the activity.
        callbacks = null;

        super.onDestroyView();
    }

    /**
     * Converts the resource IDs (integer) into actual strings.
     *
     * @param titleResources integer array with resource IDs
     * @return String array which contains real strings
     */
    private String[] getTitles(int[] titleResources) {
        String[] titleResult = new String[titleResources.length];

        for (int i=0;i<titleResources.length;i++) {
            titleResult[i] = getString(titleResources[i]);
        }
        return titleResult;
    }

    /**
     * Users of this fragment must call this method to set up the navigation drawer interactions.
     *
     * @param fragmentId   The android:id of this fragment in its activity's layout.
     * @param drawerLayout The DrawerLayout containing this fragment's UI.
     */
    public void setUp( int fragmentId, DrawerLayout drawerLayout )
    {
        // Call after the activity's layout is set, since the drawer view is looked up in it, and
        // before bindDrawerToggle, which uses drawerLayout without a null check.
        drawerView = getActivity().findViewById( fragmentId );
        this.drawerLayout = drawerLayout;

        if ( !userLearnedDrawer && !fromSavedState )
        {
            // Open the drawer once on first use and store the flag so it is not
            // opened automatically again.
            this.drawerLayout.openDrawer( drawerView );

            userLearnedDrawer = true;

            // userLearnedDrawer is set in memory first, so later setUp calls skip this block even
            // before the preference write completes.
            PreferenceManager.getDefaultSharedPreferences( getActivity() ).edit().putBoolean( "navigation_drawer_learned", true ).apply();
        }
    }

    public void selectDefaultItem()
    {
        selectItem( 0 );
    }

    /**
     * drawerList and drawerLayout may still be null before onCreateView or setUp. Once titleResIds
     * is set, position must be a valid index into it.
     */
    private void selectItem( int position )
    {
        previousPosition = currentPosition;
        currentPosition = position;

        if ( drawerList != null )
        {
            drawerList.setItemChecked( position, true );
        }

        if ( drawerLayout != null )
        {
            drawerLayout.closeDrawer( drawerView );
        }

        if ( callbacks != null )
        {
            // Falls back to the mission control title while titleResIds is null.
            callbacks.showSectionTitle( titleResIds == null ? R.string.title_section_mission_control : titleResIds[position] );
        }
    }

    /**
     * A resId that is not a section title is ignored; calling this before onCreateView throws
     * because titleResIds is null.
     */
    public void selectItemByResId( int resId )
    {
        int position = -1;

        for ( int i = 0; i < titleResIds.length; i++ )
        {
            if ( titleResIds[i] == resId )
            {
                position = i;
                break;
            }
        }

        if ( position >= 0 )
        {
            selectItem( position );
        }
    }

    @Override
    public void onSaveInstanceState( Bundle outState )
    {
        super.onSaveInstanceState( outState );

        // The key must match the one read in onCreate.
        outState.putInt( "selected_navigation_drawer_position", currentPosition );
    }

    /**
     * Callbacks interface that all activities using this fragment must implement.
     */
    public interface NavigationDrawerCallbacks
    {
        /**
         * Displays the given section title.
         *
         * @param resId The ID of the section name to display as a string resource.
         */
        void showSectionTitle( int resId );
    }

    /**
     * Bind this drawer to an {@link ImageView} so that its arrow drawable follows the drawer's
     * slide offset and a click toggles the drawer.
     *
     * @param drawerIndicator {@link ImageView} that shows the arrow drawable.
     */
    public void bindDrawerToggle( ImageView drawerIndicator )
    {
        // Fails at once on a null indicator, before the arrow is created or anything is bound.
        if ( drawerIndicator == null )
        {
            throw new NullPointerException();
        }

        final ArrowDrawable arrow = new ArrowDrawable( getResources() );
        arrow.setColor( ContextCompat.getColor( getActivity(), R.color.black ));

        drawerIndicator.setImageDrawable( arrow );
        drawerLayout.addDrawerListener( new DrawerLayout.SimpleDrawerListener()
        {
            @Override
            public void onDrawerSlide( View drawerView, float slideOffset )
            {
                // slideOffset runs from 0 when the drawer is closed to 1 when it is open.
                FlightMonitorNavDrawer.this.slideOffset = slideOffset;

                double value = (double) slideOffset;

                // Flip the arrow once the drawer is fully open or fully closed.
                if ( value >= 0.995 )
                {
                    // 0.995 and 0.005 allow for offsets that stop just short of 1 or 0; in
                    // between, the mirrored state is left unchanged, so the arrow flips only at
                    // the ends of a slide.
                    arrow.setMirrored( true );
                }
                else if ( value <= 0.005 )
                {
                    arrow.setMirrored( false );
                }

                arrow.setProgress( slideOffset );
            }
        } );

        drawerIndicator.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View view )
            {

                if ( drawerLayout.isDrawerOpen( GravityCompat.START ) )
                {
                    drawerLayout.closeDrawer( GravityCompat.START );
                }
                else
                {
                    drawerLayout.openDrawer( GravityCompat.START );
                }
            }
        } );
    }
}
