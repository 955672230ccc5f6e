/*
 * Shows the radio link icon beside the name of the active communication profile, and turns its
 * background yellow while a no-communication alarm is active. setLinkState passes the level and
 * connection state to the child RadioLinkIconView and reads the profile from CommLinkManager on
 * each call.
 */
package com.dalvetia.goldilocks.ui.monitoring;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.delair.delairflightdeck.R;
import com.dalvetia.goldilocks.comm.CommLinkManager;
import com.dalvetia.goldilocks.comm.CommProfile;
import com.dalvetia.goldilocks.comm.ConnectionMonitor;
import com.dalvetia.goldilocks.models.status.LinkStatus;

public class RadioLinkAlertView extends RelativeLayout
{
    private TextView statusText;
    private RadioLinkIconView iconView;

    public RadioLinkAlertView( Context context )
    {
        super( context );
        initView( context );
    }

    public RadioLinkAlertView( Context context, AttributeSet attrs )
    {
        super( context, attrs );
        initView( context );
    }

    public RadioLinkAlertView( Context context, AttributeSet attrs, int defStyleAttr )
    {
        super( context, attrs, defStyleAttr );
        initView( context );
    }

    public RadioLinkAlertView( Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes )
    {
        super( context, attrs, defStyleAttr, defStyleRes );
        initView( context );
    }

    public void setLinkState( LinkStatus state, boolean alarmActive )
    {
        // A null status resets the icon to level 0 and UNKNOWN and empties the text, but leaves
        // the background as it was.
        if ( state == null )
        {
            iconView.setConnectionState( 0, ConnectionMonitor.ConnectionState.UNKNOWN );
            statusText.setText( "" );
        }
        else
        {
            iconView.setConnectionState( state.getLevel(), state.getConnectionState() );

            CommProfile.ProfileType profile = CommLinkManager.getInstance().getProfile();

            // The text is the string form of the profile from CommLinkManager, not anything taken
            // from the link status.
            statusText.setText( profile.toString() );

            // Highlight the background while there is no communication and the alarm is active
            if ( state.isNoComActive() && alarmActive )
            {
                setBackgroundColor( getResources().getColor( R.color.yellow_full ) );
            }
            else
            {
                // Any other combination, such as no communication with the alarm off, resets the
                // background to transparent.
                setBackgroundColor( getResources().getColor( R.color.transparent ) );
            }
        }
    }

    private void initView( Context context )
    {
        inflate( context, R.layout.radio_link_alert_view, this );

        // Both children come from radio_link_alert_view and are used by setLinkState, which relies
        // on initView having run in the constructor.
        iconView = findViewById( R.id.radio_link_icon_view );
        statusText = findViewById( R.id.radio_link_tv );
    }
}
