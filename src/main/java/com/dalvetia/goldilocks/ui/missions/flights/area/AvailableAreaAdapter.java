/*
 * Lists zones in a RecyclerView, one row per zone showing its name and a center button. setAreas
 * replaces the backing list and redraws every row. Taps on a row or on its center button look up
 * the zone at the holder's current position and pass it to AvailableAreaListener.
 */
package com.dalvetia.goldilocks.ui.missions.flights.area;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.delair.delairflightdeck.R;
import com.dalvetia.goldilocks.models.zone.Zone;

import java.util.ArrayList;
import java.util.List;

class AvailableAreaAdapter extends RecyclerView.Adapter<AvailableAreaAdapter.AvailableAreaHolder> {
    private final AvailableAreaListener listener;
    /**
     * Starts empty, so getItemCount returns 0 until setAreas is called.
     */
    private List<Zone> areas = new ArrayList<>();

    AvailableAreaAdapter(AvailableAreaListener l) {
        listener = l;
    }

    @Override
    public AvailableAreaHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_available_area, parent, false);
        return new AvailableAreaHolder(view);
    }

    @Override
    public void onBindViewHolder(AvailableAreaHolder holder, int i) {
        holder.bind(areas.get(i));
    }

    @Override
    public int getItemCount() {
        return areas.size();
    }

    /**
     * Keeps the caller's list itself rather than a copy. notifyDataSetChanged rebinds all rows
     * because no diff is computed.
     */
    void setAreas(List<Zone> areas) {
        this.areas = areas;
        notifyDataSetChanged();
    }

    class AvailableAreaHolder extends RecyclerView.ViewHolder {
        private final TextView nameView;

        AvailableAreaHolder(View view) {
            super(view);
            // Listeners are attached once per holder. The zone is looked up when the click
            // happens, because the holder is rebound to other positions as it is recycled.
            view.setOnClickListener(this::onItemClicked);
            nameView = (TextView) view.findViewById(R.id.select_area_item_name_tv);

            ImageButton btn = (ImageButton) view.findViewById(R.id.select_area_item_center_btn);
            btn.setOnClickListener(this::onCenterClicked);
        }

        private void onItemClicked(View view) {
            listener.onAreaSelected(areas.get(getAdapterPosition()));
        }

        private void onCenterClicked(View view) {
            listener.onAreaCentered(areas.get(getAdapterPosition()));
        }

        void bind(Zone area) {
            this.nameView.setText(area.getName());
            // Selected zones mark the row as activated, which lets the layout style them.
            itemView.setActivated(area.isSelected());
        }
    }

    interface AvailableAreaListener {
        void onAreaSelected(Zone area);

        void onAreaCentered(Zone area);
    }
}
