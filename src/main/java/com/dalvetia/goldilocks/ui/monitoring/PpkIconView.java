/*
 * A compact vertical indicator for a PPK sensor, built from a title, a status icon and a
 * satellite-count text. setState maps a SensorStatus to one of four looks. The view is hidden when
 * the status is not loaded and shows an error icon on a transparent background on error. When not
 * ready or degraded, it uses the not-OK background with white text; otherwise it uses the OK
 * background with black text.
 */
package com.dalvetia.goldilocks.ui.monitoring;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.delair.delairflightdeck.R;
import com.dalvetia.goldilocks.models.camera.SensorStatus;

public class PpkIconView extends LinearLayout
{
    private TextView titleText;
    private ImageView statusImage;
    private TextView statusNumberText;

    public PpkIconView( Context context )
    {
        super( context );
        initView( context );
    }

    public PpkIconView( Context context, AttributeSet attrs )
    {
        super( context, attrs );
        initView( context );
    }

    public PpkIconView( Context context, AttributeSet attrs, int defStyleAttr )
    {
        super( context, attrs, defStyleAttr );
        initView( context );
    }

    public PpkIconView( Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes )
    {
        super( context, attrs, defStyleAttr, defStyleRes );
        initView( context );
    }

    private void initView( Context context )
    {
        inflate( context, R.layout.ppk_icon_view, this );

        titleText = findViewById( R.id.ppk_title_text_view );
        statusImage = findViewById( R.id.ppk_image_view_status );
        statusNumberText = findViewById( R.id.ppk_status_number_text_view );

        setOrientation( LinearLayout.VERTICAL );
    }

    public void setState( SensorStatus state )
    {
        // A null status leaves the current look untouched.
        if ( state == null )
        {
            return;
        }

        if ( !state.isLoaded() )
        {
            // Only the whole view is hidden; the child views keep their last settings until a
            // later visible state overwrites them.
            setVisibility( GONE );
        }
        else if ( state.hasError() )
        {
            // Errors take priority over readiness: the icon replaces the count, and the count is
            // hidden whatever its value.
            setVisibility( VISIBLE );
            statusImage.setVisibility( VISIBLE );
            statusImage.setBackground( ContextCompat.getDrawable( getContext(), R.drawable.ppk_status_error ) );
            setBackgroundColor( Color.TRANSPARENT );
            titleText.setTextColor( Color.BLACK );
            statusNumberText.setVisibility( GONE );
        }
        else
        {
            // Not ready and degraded share the not-OK color with white text; the icon stays hidden
            // in both colored states.
            if ( state.isNotReady() || state.isDegraded() )
            {
                setVisibility( VISIBLE );
                statusImage.setVisibility( GONE );
                setBackgroundColor( ContextCompat.getColor( getContext(), R.color.color_ppk_state_nok ) );
                titleText.setTextColor( Color.WHITE );
                statusNumberText.setTextColor( Color.WHITE );
            }
            else
            {
                setVisibility( VISIBLE );
                statusImage.setVisibility( GONE );
                setBackgroundColor( ContextCompat.getColor( getContext(), R.color.color_ppk_state_ok ) );
                titleText.setTextColor( Color.BLACK );
                statusNumberText.setTextColor( Color.BLACK );
            }

            // The count shows only when the status carries a value, formatted through the
            // in_flight_ppk_satellites string.
            if ( state.hasValue() )
            {
                statusNumberText.setVisibility( VISIBLE );

                statusNumberText.setText( getContext().getString( R.string.in_flight_ppk_satellites,
                                                                  state.getValue() ) );
            }
            else
            {
                statusNumberText.setVisibility( GONE );
            }
        }
    }
}
