/*
 * Builds and drives the two area lists of the selection screen: the selected segments, which can
 * be reordered by drag, and the available zones, which collapse behind an expand row. Drag moves
 * are sent to the ReorderListener step by step through onItemMoved, and each drag ends with one
 * onOrderCommitted call carrying the first start position and the last target. When the selected
 * list becomes empty, an empty-state text fades in.
 */
package com.dalvetia.goldilocks.ui.missions.flights.area;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.ItemTouchHelper;

import com.delair.delairflightdeck.R;
import com.dalvetia.goldilocks.models.connection.ConnectionSegment;
import com.dalvetia.goldilocks.models.zone.Zone;

import java.util.List;

/**
 * Manages views displaying areas
 */
class AreasSelectionPanels
{
    private final Context context;
    /**
     * Root of both lists; the fragment shows or hides it when switching tabs.
     */
    private final View view;
    private final TextView emptyView;
    private final SelectedAreaAdapter selectedAdapter;
    private final AvailableAreaAdapter availableAdapter;
    private final ReorderListener reorderListener;

    AreasSelectionPanels(View parent, SelectedAreaAdapter.SelectedAreaListener selectedListener, ReorderListener reorderListener,
                         AvailableAreaAdapter.AvailableAreaListener availableListener)
    {
        this.view = parent;
        this.reorderListener = reorderListener;
        context = view.getContext();
        emptyView = parent.findViewById(R.id.selected_areas_empty_view);

        RecyclerView recyclerView = parent.findViewById(R.id.selected_areas_recyclerview);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        // The same ItemTouchHelper is attached to the list and also given to the selected adapter.
        ItemTouchHelper callback = new ItemTouchHelper(new SelectedAreasTouchCallback());
        callback.attachToRecyclerView(recyclerView);
        selectedAdapter = new SelectedAreaAdapter(selectedListener, callback);
        recyclerView.setAdapter(selectedAdapter);
        recyclerView.addItemDecoration(new DividerItemDecoration(context, LinearLayoutManager.VERTICAL));

        availableAdapter = new AvailableAreaAdapter(availableListener);
        RecyclerView availableRV = parent.findViewById(R.id.available_areas_recyclerview);
        availableRV.setLayoutManager(new LinearLayoutManager(context));
        availableRV.setAdapter(availableAdapter);

        ImageButton toggleButton = parent.findViewById(R.id.expand_image_btn);
        // A click anywhere on the expand row toggles the available list and its arrow icon.
        parent.findViewById(R.id.expand_linear).setOnClickListener((View v) ->
                toggleAreaList(availableRV, toggleButton, v));
    }

    private static void toggleAreaList(RecyclerView areaList, ImageButton toggleButton, View v)
    {
        // A collapsed list shows the up arrow and an expanded list shows the down arrow.
        if (areaList.getVisibility() == View.VISIBLE)
        {
            areaList.setVisibility(View.GONE);
            toggleButton.setImageResource(R.drawable.ic_keyboard_arrow_up_24dp);
        }
        else
        {
            areaList.setVisibility(View.VISIBLE);
            toggleButton.setImageResource(R.drawable.ic_keyboard_arrow_down_24dp);
        }
    }

    View getView()
    {
        return view;
    }

    void setSelectedAreas(List<ConnectionSegment> areas)
    {
        selectedAdapter.submitList(areas);
        // An empty list fades the empty view from alpha 0 to 1 over the platform's short animation
        // time; a non-empty list hides it without animation.
        if (areas.size() == 0)
        {
            int duration = context.getResources().getInteger(android.R.integer.config_shortAnimTime);
            ObjectAnimator.ofFloat(emptyView, "alpha", 0f, 1f)
                    .setDuration(duration)
                    .start();
            emptyView.setVisibility(View.VISIBLE);
        }
        else
            emptyView.setVisibility(View.GONE);
    }

    void setAvailableAreas(List<Zone> areas)
    {
        availableAdapter.setAreas(areas);
    }

    /**
     * Handles drag reordering for the selected areas list
     */
    private class SelectedAreasTouchCallback extends ItemTouchHelper.SimpleCallback
    {
        /**
         * -1 means no drag is in progress; clearView resets both values after each drag.
         */
        private int dragFrom = -1, dragTo = -1;

        SelectedAreasTouchCallback()
        {
            // up | down drag directions, no swipe
            super(3, 0);
        }

        // Called while an item is dragged over another one
        @Override
        public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target)
        {
            final int fromPos = viewHolder.getAdapterPosition();
            final int toPos = target.getAdapterPosition();
            // update the underlying list
            if (dragFrom == -1)
                dragFrom = fromPos;
            // dragFrom keeps the first position, while dragTo follows every step; dragging item 0
            // down two rows calls onMove(0,1), then onMove(1,2), leaving dragFrom 0 and dragTo 2.
            dragTo = toPos;
            reorderListener.onItemMoved(fromPos, toPos);
            return true;
        }

        @Override
        public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction)
        {

        }

        // Called when the drag ends
        @Override
        public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder)
        {
            super.clearView(recyclerView, viewHolder);
            // No onMove happened, as when an item is picked up and dropped in place, so the same
            // position is reported twice, which the listener treats as no change.
            if (dragFrom == -1)
            {
                int position = viewHolder.getAdapterPosition();
                reorderListener.onOrderCommitted(position, position);
            }
            else
                reorderListener.onOrderCommitted(dragFrom, dragTo);
            // Both are reset so the next drag starts fresh.
            dragFrom = dragTo = -1;
        }
    }

    /**
     * onItemMoved fires for each intermediate swap; onOrderCommitted fires once when the drag
     * ends.
     */
    public interface ReorderListener
    {
        void onItemMoved(int fromPosition, int toPosition);

        void onOrderCommitted(int fromPosition, int toPosition);
    }
}
