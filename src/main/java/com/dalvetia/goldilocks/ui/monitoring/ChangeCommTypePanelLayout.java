/*
 * A panel that lets the user pick the communication link (mobile, Wi-Fi or custom) and apply it
 * through CommLinkManager. When the panel becomes visible, the radio group is set from the current
 * profile, and the Change button is enabled only while the selected profile differs from the
 * current one. Applying hides the panel before it switches the link. Each time the panel is
 * hidden, the selection is cleared after the medium animation delay if the panel is still hidden.
 * While attached to a window, it listens on the default EventBus for CtuModel updates and warns
 * when the 3G choice has no capable GSM modem.
 */
package com.dalvetia.goldilocks.ui.monitoring;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.delair.delairflightdeck.R;
import com.dalvetia.goldilocks.comm.CommLinkManager;
import com.dalvetia.goldilocks.comm.CommProfile;
import com.dalvetia.goldilocks.logging.LogManager;
import com.dalvetia.goldilocks.models.binding.BindingManager;
import com.dalvetia.goldilocks.models.saf.SafDocument;
import com.dalvetia.goldilocks.models.msg.ModemInfo;
import com.dalvetia.goldilocks.models.camera.CtuModel;

import java.util.Arrays;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ChangeCommTypePanelLayout extends LinearLayout
{

    /**
     * The view fields below are assigned in initViews and stay null until it has run.
     */
    private RadioGroup commTypeGroup;
    private RadioButton radio3g;
    private RadioButton radioWifi;
    private RadioButton radioCustom;
    private TextView wifiNetworkText;
    private TextView network3gText;
    private TextView bad3gConnectionText;
    private Button changeButton;

    public ChangeCommTypePanelLayout( Context context )
    {
        super( context );

        initViews();
    }

    public ChangeCommTypePanelLayout( Context context, AttributeSet attrs )
    {
        super( context, attrs );

        initViews();
    }

    public ChangeCommTypePanelLayout( Context context, AttributeSet attrs, int defStyleAttr )
    {
        super( context, attrs, defStyleAttr );

        initViews();
    }

    public ChangeCommTypePanelLayout( Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes )
    {
        super( context, attrs, defStyleAttr, defStyleRes );

        initViews();
    }

    @Override
    protected void onVisibilityChanged( View changedView, int visibility )
    {
        super.onVisibilityChanged( changedView, visibility );

        // Visibility changes of ancestors also arrive here; only the view carrying the panel's id
        // is handled.
        if ( changedView.getId() == R.id.change_comm_type_layout )
        {
            if ( visibility == VISIBLE )
            {
                // Guards against calls that arrive before initViews has assigned the group.
                if ( commTypeGroup != null )
                {
                    // Checking the radio for the current profile fires onCommTypeChecked, which
                    // disables Change because the selection then matches the profile in use.
                    syncRadioSelection();
                }
            }
            else
            {
                // Clear the group selection after the medium animation duration.
                if ( commTypeGroup != null )
                {
                    // The delayed check re-reads visibility, so a panel shown again within the
                    // delay keeps the selection it was given on showing.
                    postDelayed( () -> clearCheckIfHidden(changedView),
                                 getResources().getInteger( android.R.integer.config_mediumAnimTime ) );
                }
            }
        }
    }

    private void clearCheckIfHidden( View changedView )
    {
        if ( changedView.getVisibility() != VISIBLE )
        {
            // clearCheck reports a checked id of -1, which onCommTypeChecked treats as MOBILE. It
            // also unchecks the Wi-Fi and 3G radios, so their info texts are hidden.
            commTypeGroup.clearCheck();
        }
    }

    @Override
    public void onAttachedToWindow()
    {
        super.onAttachedToWindow();
        // Registration is paired with the unregister in onDetachedFromWindow, so the bus keeps no
        // reference to a detached panel.
        EventBus.getDefault().register( this );
    }

    @Override
    public void onDetachedFromWindow()
    {
        super.onDetachedFromWindow();
        EventBus.getDefault().unregister( this );
    }

    public void hidePanel()
    {
        Animation setOutAnim = AnimationUtils.loadAnimation( getContext(), R.anim.slide_out_left );
        setOutAnim.setInterpolator( new DecelerateInterpolator() );
        startAnimation( setOutAnim );

        // When this view carries the panel id, hiding also schedules the delayed selection clear
        // in onVisibilityChanged.
        setVisibility( View.GONE );
    }

    private void initViews()
    {
        inflate( getContext(), R.layout.change_comm_type_panel_layout, this );

        setOrientation( LinearLayout.VERTICAL );

        ImageButton closeButton = findViewById( R.id.btn_close );
        closeButton.setOnClickListener( v -> onCloseClicked(v) );

        commTypeGroup = findViewById( R.id.radio_group_comm_types );
        radio3g = findViewById( R.id.radio_btn_3g );
        radioWifi = findViewById( R.id.radio_btn_wifi );
        radioCustom = findViewById( R.id.radio_btn_custom );
        wifiNetworkText = findViewById( R.id.tv_wifi_network );
        network3gText = findViewById( R.id.tv_3g_network );
        bad3gConnectionText = findViewById( R.id.tv_3g_bad_connection );
        changeButton = findViewById( R.id.btn_change );

        // Show the custom entry only if it is in the preference list.
        String[] prefEntries = getResources().getStringArray( R.array.network_preferences_profile_entries );
        List<String> prefEntriesList = Arrays.asList( prefEntries );

        // The custom radio keeps its layout visibility unless the string form of CUSTOM appears
        // among the network preference entries.
        if ( prefEntriesList.contains( CommProfile.ProfileType.CUSTOM.toString() ))
        {
            radioCustom.setVisibility( VISIBLE );
        }

        commTypeGroup.setOnCheckedChangeListener( (group, checkedId) -> onCommTypeChecked(group, checkedId) );
        // The Wi-Fi and 3G listeners each show their matching network text only while that radio
        // is checked, and hide it otherwise.
        radioWifi.setOnCheckedChangeListener( (buttonView, isChecked) -> setWifiInfoVisible(buttonView, isChecked) );
        radio3g.setOnCheckedChangeListener( (buttonView, isChecked) -> setNetwork3gInfoVisible(buttonView, isChecked) );
        changeButton.setOnClickListener( v -> onApplyClicked(v) );
    }

    private void onCloseClicked( View v )
    {
        hidePanel();
    }

    private void syncRadioSelection()
    {
        // Any profile other than WIFI or CUSTOM, MOBILE included, selects the 3G radio.
        CommProfile.ProfileType commLink = CommLinkManager.getInstance().getProfile();

        switch ( commLink )
        {
            case WIFI:
                radioWifi.setChecked( true );
                break;
            case CUSTOM:
                radioCustom.setChecked( true );
                break;
            case MOBILE:
            default:
                radio3g.setChecked( true );
                break;
        }
    }

    private void onCommTypeChecked( RadioGroup group, int checkedId )
    {
        CommProfile.ProfileType newProfileType;

        // An id of -1, sent when the group is cleared, falls to the default branch and is treated
        // as MOBILE.
        switch ( checkedId )
        {
            case R.id.radio_btn_wifi:
                newProfileType = CommProfile.ProfileType.WIFI;
                break;
            case R.id.radio_btn_custom:
                newProfileType = CommProfile.ProfileType.CUSTOM;
                break;
            case R.id.radio_btn_3g:
            default:
                newProfileType = CommProfile.ProfileType.MOBILE;
                break;
        }

        CommProfile.ProfileType currentProfile = CommLinkManager.getInstance().getProfile();

        // Applying the profile already in use is blocked. For example, with Wi-Fi active, picking
        // Wi-Fi disables Change and picking 3G enables it.
        if ( currentProfile == newProfileType )
        {
            changeButton.setEnabled( false );
        }
        else
        {
            changeButton.setEnabled( true );
        }
    }

    private void setWifiInfoVisible( CompoundButton buttonView, boolean isChecked )
    {
        if ( isChecked )
        {
            wifiNetworkText.setVisibility( VISIBLE );
        }
        else
        {
            wifiNetworkText.setVisibility( GONE );
        }
    }

    private void setNetwork3gInfoVisible( CompoundButton buttonView, boolean isChecked )
    {
        if ( isChecked )
        {
            network3gText.setVisibility( VISIBLE );
        }
        else
        {
            network3gText.setVisibility( GONE );
        }
    }

    private void onApplyClicked( View view )
    {
        // The checked id is read before hiding, because hiding schedules the selection to be
        // cleared.
        int id = commTypeGroup.getCheckedRadioButtonId();

        setVisibility( GONE );

        // With nothing checked (id -1), the mobile branch runs.
        switch ( id )
        {
            case R.id.radio_btn_wifi:
                LogManager.getInstance().log( "ChangeCommTypePanelLayout", LogManager.LogCategory.CONNECTIONSTATUS,
                                              "Switching comm type to Wi-Fi" );
                CommLinkManager.getInstance().setWifiProfile();
                break;
            case R.id.radio_btn_custom:
                LogManager.getInstance().log( "ChangeCommTypePanelLayout", LogManager.LogCategory.CONNECTIONSTATUS,
                                              "Switching comm type to Custom/Simulator" );
                CommLinkManager.getInstance().setCustomProfile();
                break;
            case R.id.radio_btn_3g:
            default:
                LogManager.getInstance().log( "ChangeCommTypePanelLayout", LogManager.LogCategory.CONNECTIONSTATUS,
                                              "Switching comm type to Mobile/3G" );

                // The mobile IP comes from the 3G access of the bound SAF document. It is set to
                // null when there is no document or no such access.
                SafDocument saf = BindingManager.getInstance().getSaf();

                if ( saf != null && saf.find3gAccess() != null )
                {
                    CommLinkManager.getInstance().setMobileIp( saf.find3gAccess().getIpAddress() );
                }
                else
                {
                    CommLinkManager.getInstance().setMobileIp( null );
                }
                break;
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(CtuModel msg)
    {
        // The warning shows only when the 3G radio is picked while another profile is in use, and
        // the CTU reports either no GSM modem or one whose slotCount is below the CELL_3G value.
        // Every other case hides it.
        if ( CommLinkManager.getInstance().getProfile() != CommProfile.ProfileType.MOBILE &&
            radio3g.isChecked() )
        {
            if ( msg.findModem( ModemInfo.LinkType.GSM ) != null &&
                msg.findModem( ModemInfo.LinkType.GSM ).slotCount >= ModemInfo.CellGeneration.CELL_3G.getValue() )
            {
                bad3gConnectionText.setVisibility( GONE );
            }
            else
            {
                bad3gConnectionText.setVisibility( VISIBLE );
            }
        }
        else
        {
            bad3gConnectionText.setVisibility( GONE );
        }
    }
}
