/*
 * A vertical layout, inflated from flight_completion_view, that shows a flight-completion
 * percentage in its single text view.
 */
package com.dalvetia.goldilocks.ui.monitoring;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.delair.delairflightdeck.R;

public class FlightCompletionView extends LinearLayout
{
    private TextView percentageText;

    public FlightCompletionView( Context context )
    {
        super( context );
        initView(context);
    }

    public FlightCompletionView( Context context, AttributeSet attrs )
    {
        super( context, attrs );
        initView(context);
    }

    public FlightCompletionView( Context context, AttributeSet attrs, int defStyleAttr )
    {
        super( context, attrs, defStyleAttr );
        initView(context);
    }

    public FlightCompletionView( Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes )
    {
        super( context, attrs, defStyleAttr, defStyleRes );
        initView(context);
    }

    private void initView( Context context )
    {
        inflate( context, R.layout.flight_completion_view, this );

        setOrientation( LinearLayout.VERTICAL );

        // Set once during construction and reused by every later setPercentageValue call.
        percentageText = findViewById( R.id.text );
    }

    /**
     * Formats the integer with the int_percentage string resource; the value is passed through
     * unchanged.
     */
    public void setPercentageValue( int percentage )
    {
        percentageText.setText( getResources().getString( R.string.int_percentage, percentage ) );
    }


}
