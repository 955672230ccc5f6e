/*
 * Shows a list of status entries and picks a layout for each entry from its runtime type:
 * distance, flight-time and battery entries get their own layouts, and every other entry gets the
 * generic alert layout. The layout resource id returned by getItemViewType also serves as the view
 * type, so onCreateViewHolder inflates it directly and creates the battery holder only for the
 * battery layout. Binding sets the text on every row and also drives the gauge on battery rows.
 * The list belongs to the caller, who calls refresh after changing it.
 */
package com.dalvetia.goldilocks.ui.monitoring.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.delair.delairflightdeck.R;
import com.dalvetia.goldilocks.models.status.BatteryStatus;
import com.dalvetia.goldilocks.models.status.DistanceStatus;
import com.dalvetia.goldilocks.models.status.FlightTimeStatus;
import com.dalvetia.goldilocks.models.status.StatusText;
import com.dalvetia.goldilocks.ui.monitoring.BatteryLevelView;

import java.util.List;

public class AlertItemAdapter extends RecyclerView.Adapter<AlertItemAdapter.ItemViewHolder>
{

    /**
     * Holder for battery rows. Binding casts to it whenever the item is a BatteryStatus, which
     * holds because getItemViewType sends those items to the battery layout, and this holder is
     * created for that layout.
     */
    private static class BatteryLevelViewHolder extends ItemViewHolder
    {
        //-----------------------------------------------------------------------------------------
        // MEMBERS
        //-----------------------------------------------------------------------------------------
        final BatteryLevelView batteryLevelView;

        //-----------------------------------------------------------------------------------------
        // PUBLIC
        //-----------------------------------------------------------------------------------------

        BatteryLevelViewHolder( View v )
        {
            super( v );

            // Gauge view found by id in the battery layout.
            this.batteryLevelView = v.findViewById( R.id.battery_level_view );
        }
    }

    /**
     * Base holder for every row. Binding writes to text unconditionally, so each of the four
     * layouts needs a view with this id.
     */
    static class ItemViewHolder extends RecyclerView.ViewHolder
    {
        //-----------------------------------------------------------------------------------------
        // MEMBERS
        //-----------------------------------------------------------------------------------------

        final TextView text;

        //-----------------------------------------------------------------------------------------
        // PUBLIC
        //-----------------------------------------------------------------------------------------

        ItemViewHolder( View v )
        {
            super( v );

            this.text = v.findViewById( R.id.single_alert_view_text );
        }
    }

    //---------------------------------------------------------------------------------------------
    // MEMBERS
    //---------------------------------------------------------------------------------------------

    private final List<StatusText> items;

    //---------------------------------------------------------------------------------------------
    // PUBLIC
    //---------------------------------------------------------------------------------------------

    public AlertItemAdapter( List<StatusText> items )
    {
        super();

        // Stored by reference; the adapter only reads the list and never changes it.
        this.items = items;
    }

    //---------------------------------------------------------------------------------------------

    @Override
    public int getItemViewType( int position )
    {
        // The checks run in order, so an item matching several of these types takes the first
        // branch that matches.
        final StatusText item = this.items.get( position );
        if( item instanceof DistanceStatus )
        {
            // Returning layout ids as view types lets onCreateViewHolder inflate the type with no
            // separate mapping table.
            return R.layout.distance_to_gcs_alert_view;
        }
        else if( item instanceof FlightTimeStatus )
        {
            return R.layout.flight_time_alert_view;
        }
        else if( item instanceof BatteryStatus )
        {
            return R.layout.battery_level_alert_view;
        }
        else
        {
            return R.layout.single_alert_view;
        }
    }

    //---------------------------------------------------------------------------------------------

    @Override
    public AlertItemAdapter.ItemViewHolder onCreateViewHolder( ViewGroup parent, int type )
    {
        final View view = LayoutInflater.from( parent.getContext() )
                .inflate( type, parent, false );

        // Only the battery layout needs the extra gauge view; the other three layouts share the
        // plain holder.
        switch( type )
        {
            case R.layout.battery_level_alert_view:
                return new BatteryLevelViewHolder( view );

            default:
                return new ItemViewHolder( view );
        }
    }

    //---------------------------------------------------------------------------------------------

    @Override
    public void onBindViewHolder( AlertItemAdapter.ItemViewHolder holder, int position )
    {
        final StatusText item = this.items.get( position );

        // Every item's text goes to the shared text view, whatever the item's type.
        holder.text.setText( item.getText() );

        // For battery items, both the percentage and the battery level are passed on to the gauge
        // view.
        if( item instanceof BatteryStatus )
        {
            final BatteryStatus battery = (BatteryStatus) item;
            ( (BatteryLevelViewHolder) holder ).batteryLevelView.setLevel( battery.getPercent(),
                    battery.getBatteryLevel() );
        }
    }

    //---------------------------------------------------------------------------------------------

    @Override
    public int getItemCount()
    {
        // Read straight from the live list, so the count follows the caller's edits even before
        // refresh is called.
        return this.items.size();
    }

    //---------------------------------------------------------------------------------------------

    public void refresh()
    {
        // Redraws every row, since no per-item change information is available here.
        this.notifyDataSetChanged();
    }

}
//=================================================================================================
