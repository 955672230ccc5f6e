/*
 * Shows a flight's chosen connection segments in a list that ListAdapter diffs each time a new
 * list is submitted. Each row shows the segment's altitude-rule name and a switch reflecting
 * isFixed, with remove and center buttons and a drag handle. Taps look up the segment at the
 * holder's current position and go to SelectedAreaListener. Touching the handle starts a drag
 * through the ItemTouchHelper passed in.
 */
package com.dalvetia.goldilocks.ui.missions.flights.area;

import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.Switch;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.ListAdapter;

import com.delair.delairflightdeck.R;
import com.dalvetia.goldilocks.models.connection.ConnectionSegment;

class SelectedAreaAdapter extends ListAdapter<ConnectionSegment, SelectedAreaAdapter.SelectedAreaHolder> {

    /**
     * Rows are matched by segment id, so an edited segment keeps its row and is rebound only when
     * equals reports a change in content.
     */
    private static final DiffUtil.ItemCallback<ConnectionSegment> diffCallback = new DiffUtil.ItemCallback<ConnectionSegment>() {
        @Override
        public boolean areItemsTheSame(ConnectionSegment segment, ConnectionSegment segment2) {
            return (segment.getSegmentId() == segment2.getSegmentId());
        }

        @Override
        public boolean areContentsTheSame(ConnectionSegment segment, ConnectionSegment segment2) {
            return segment.equals(segment2);
        }
    };

    private final SelectedAreaListener listener;
    /**
     * Supplied by the owner; ItemTouchHelper.startDrag acts only once the helper is attached to
     * the RecyclerView.
     */
    private final ItemTouchHelper dragHelper;

    SelectedAreaAdapter(SelectedAreaListener l, ItemTouchHelper h) {
        // ListAdapter uses diffCallback to work out moves, inserts and changes between the old and
        // new lists.
        super(diffCallback);
        listener = l;
        dragHelper = h;
    }

    @Override
    public SelectedAreaHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View item = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_selected_area, parent,
                false);
        return new SelectedAreaHolder(item);
    }

    @Override
    public void onBindViewHolder(SelectedAreaHolder holder, int i) {
        holder.bind(getItem(i));
    }

    class SelectedAreaHolder extends RecyclerView.ViewHolder {
        private final TextView nameView;
        private final Switch windLinkSwitch;

        SelectedAreaHolder(View view) {
            super(view);
            nameView = (TextView) view.findViewById(R.id.name_tv);
            ImageButton btn = (ImageButton) view.findViewById(R.id.remove_btn);
            btn.setOnClickListener(this::onRemoveClicked);

            btn = (ImageButton) view.findViewById(R.id.center_btn);
            btn.setOnClickListener(this::onCenterClicked);

            windLinkSwitch = (Switch) view.findViewById(R.id.wind_link_switch);
            // A click listener is used rather than a checked-change listener, so setChecked in
            // bind does not report a toggle. The callback learns only which segment was tapped,
            // not the switch's new state.
            windLinkSwitch.setOnClickListener(this::onWindLinkClicked);

            btn = (ImageButton) view.findViewById(R.id.drag_handle_icon);
            btn.setOnTouchListener(this::onDragHandleTouched);

        }

        private void onRemoveClicked(View view) {
            int position = getAdapterPosition();
            // A row that is being removed or is not yet laid out has no position; the tap is
            // ignored rather than calling getItem with -1.
            if (position == RecyclerView.NO_POSITION) {
                return;
            }
            listener.onAreaRemoved(SelectedAreaAdapter.this.getItem(position));
        }

        private void onCenterClicked(View view) {
            listener.onAreaCentered(SelectedAreaAdapter.this.getItem(getAdapterPosition()));
        }

        private void onWindLinkClicked(View view) {
            listener.onWindLinkToggled(SelectedAreaAdapter.this.getItem(getAdapterPosition()));
        }

        /**
         * The drag starts on the first finger-down on the handle rather than after a long press.
         * Returning false leaves the event unconsumed.
         */
        private boolean onDragHandleTouched(View v, MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                dragHelper.startDrag(this);
            }
            return false;
        }


        void bind(ConnectionSegment segment) {
            this.nameView.setText(segment.getAltitudeRule().getName());
            // The switch is reset from isFixed on every bind, which overrides any state left over
            // from a recycled row.
            windLinkSwitch.setChecked(segment.isFixed());
        }
    }

    /**
     * Each callback receives the segment whose row was tapped.
     */
    interface SelectedAreaListener {
        void onAreaRemoved(ConnectionSegment segment);

        void onAreaCentered(ConnectionSegment segment);

        void onWindLinkToggled(ConnectionSegment segment);
    }
}
