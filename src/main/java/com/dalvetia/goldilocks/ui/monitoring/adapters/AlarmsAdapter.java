/*
 * Shows alarms as coloured cards. Each card's background colour comes from the alarm level through
 * alarmColor, and its text colour comes from textColorFor. The adapter keeps a reference to the
 * caller's live alarm list but binds only from visibleAlarms. That snapshot is rebuilt by
 * reloadAlarms on the main looper, which then announces the change with notifyDataSetChanged.
 * visibleAlarms also serves as the lock shared by the reload task, onBindViewHolder and
 * getItemCount, so counting and binding always read the same snapshot.
 */
package com.dalvetia.goldilocks.ui.monitoring.adapters;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.delair.delairflightdeck.R;
import com.dalvetia.goldilocks.logging.LogManager;
import com.dalvetia.goldilocks.models.status.Alarm;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class AlarmsAdapter extends RecyclerView.Adapter<AlarmsAdapter.AlarmViewHolder>
{
    //---------------------------------------------------------------------------------------------

    private final List<Alarm> alarms;
    /**
     * Snapshot bound to the rows, and the monitor for every access to it; it starts empty, so no
     * row appears until the first reload has run.
     */
    private final List<Alarm> visibleAlarms;
    /**
     * Handler on the main looper, so snapshot rebuilds and the following notifyDataSetChanged run
     * on the UI thread whichever thread calls reloadAlarms.
     */
    private final Handler handler;

    //---------------------------------------------------------------------------------------------

    public static int alarmColor( Context context, int lvl )
    {
        // Thresholds are checked from the highest down: 3 or more is red, 2 is orange, 1 is
        // yellow, and anything below 1 (zero or negative) is grey; for example, level 5 gives red.
        // The method is public and static so other views can use the same scale.
        if( lvl >= 3 )
        {
            return ContextCompat.getColor( context, R.color.red_full );
        }
        else if( lvl >= 2 )
        {
            return ContextCompat.getColor( context, R.color.orange_full );
        }
        else if( lvl >= 1 )
        {
            return ContextCompat.getColor( context, R.color.yellow_full );
        }
        else
        {
            return ContextCompat.getColor( context, R.color.grey_75 );
        }
    }

    /**
     * Gives white text for level 3 and above, which sits on the red background, and black for
     * every lower level.
     */
    private static int textColorFor( Context context, int level )
    {
        if( level >= 3 )
        {
            return ContextCompat.getColor( context, R.color.white );
        }
        else if( level >= 1 )
        {
            return ContextCompat.getColor( context, R.color.black );
        }
        else
        {
            return ContextCompat.getColor( context, R.color.black );
        }
    }

    //---------------------------------------------------------------------------------------------

    public AlarmsAdapter( Context context, List<Alarm> alarms )
    {
        super();

        // Only the reference is stored; the list's contents reach the screen only through
        // reloadAlarms.
        this.alarms = alarms;
        this.visibleAlarms = new ArrayList<>();
        // The looper is taken from the application context; the passed context itself is not
        // retained.
        this.handler = new Handler( context.getApplicationContext().getMainLooper() );
    }

    //---------------------------------------------------------------------------------------------

    @Override
    public AlarmViewHolder onCreateViewHolder( ViewGroup parent, int type )
    {
        // Every row uses the same layout, so the view type argument is ignored.
        View v = LayoutInflater.from( parent.getContext() )
                .inflate( R.layout.single_alert_view, parent, false );

        return new AlarmViewHolder( v );
    }

    //---------------------------------------------------------------------------------------------

    @Override
    public void onBindViewHolder( AlarmViewHolder holder, int position )
    {
        final Alarm alarm;
        // A reload may have shrunk the snapshot since this position was handed out; in that case
        // the error is logged and the holder keeps whatever it showed before.
        synchronized( this.visibleAlarms )
        {
            if( this.visibleAlarms.size() <= position )
            {
                LogManager.getInstance().log( "AlarmsAdapter",
                        LogManager.LogCategory.ERROR,
                        "Cannot bind view for state item at " + position );
                return;
            }
            else
            {
                alarm = this.visibleAlarms.get( position );
            }
        }

        // reloadAlarms keeps null entries in the snapshot, so their rows are counted but left
        // unbound here.
        if( alarm == null )
        {
            return;
        }

        if( alarm.getType() == Alarm.AlarmType.NOCOM && 1 == alarm.getLevel() )
        {
            // Do not display no com Level 1
            return;
        }

        // The label and the level share one colour so both stay readable on the level background
        // set below.
        final int textColor = textColorFor( holder.level.getContext(), alarm.getLevel() );

        holder.text.setTextColor( textColor );
        holder.text.setText( alarm.getLabel() );

        holder.level.setTextColor( textColor );
        // Localized alarm word followed by the level in the default locale, e.g. level 2 gives
        // that word plus " 2".
        holder.level.setText( holder.level.getContext().getString( R.string.alarm ) +
                String.format( Locale.getDefault(), " %d", alarm.getLevel() ) );

        holder.background.setBackgroundColor(
                alarmColor( holder.background.getContext(), alarm.getLevel() ) );
    }

    //---------------------------------------------------------------------------------------------

    public void reloadAlarms()
    {
        // The rebuild is posted, not run directly, so the snapshot changes only when the main
        // looper reaches this task.
        handler.post( new Runnable()
        {
            @Override
            public void run()
            {
                synchronized( AlarmsAdapter.this.visibleAlarms )
                {
                    // Clearing and refilling under the lock keeps binding and counting from seeing
                    // a half-built list.
                    AlarmsAdapter.this.visibleAlarms.clear();
                    if( AlarmsAdapter.this.alarms != null )
                    {
                        // Copies the elements, leaving out level-1 NOCOM alarms, so later edits to
                        // the source list do not change the snapshot until the next reload.
                        for( Alarm alarm : AlarmsAdapter.this.alarms )
                        {
                            if( alarm == null || alarm.getType() != Alarm.AlarmType.NOCOM ||
                                    1 != alarm.getLevel() )
                            {
                                AlarmsAdapter.this.visibleAlarms.add( alarm );
                            }
                        }
                    }
                }

                // Called outside the lock once the snapshot is complete; the RecyclerView then
                // asks getItemCount again and rebinds the rows.
                AlarmsAdapter.this.notifyDataSetChanged();
            }
        } );
    }

    //---------------------------------------------------------------------------------------------

    @Override
    public int getItemCount()
    {
        synchronized( this.visibleAlarms )
        {
            // Subtracts level-1 NOCOM entries from the snapshot size, while null entries still
            // count as rows; e.g. four alarms, none of that kind, report 4.
            int levelOneNoComs = 0;
            for( Alarm alarm : visibleAlarms )
            {
                if( alarm != null && alarm.getType() == Alarm.AlarmType.NOCOM && 1 == alarm
                        .getLevel() )
                {
                    levelOneNoComs++;
                }
            }

            return visibleAlarms.size() - levelOneNoComs;
        }
    }

    //---------------------------------------------------------------------------------------------
    // CLASSES
    //---------------------------------------------------------------------------------------------

    static class AlarmViewHolder extends RecyclerView.ViewHolder
    {
        final View background;
        final TextView text;
        final TextView level;

        /**
         * Looks up the three child views once per inflated row so that binding does not search the
         * hierarchy each time.
         */
        AlarmViewHolder( View v )
        {
            super( v );

            this.background = v.findViewById( R.id.single_alert_view_background );
            this.text = v.findViewById( R.id.single_alert_view_text );
            this.level = v.findViewById( R.id.single_alert_view_lvl );
        }
    }

}
//=================================================================================================
