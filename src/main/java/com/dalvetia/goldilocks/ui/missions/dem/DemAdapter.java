/*
 * A RecyclerView adapter lists DEM rasters, one row per raster, and marks a row activated when the
 * raster's footprint is selected. The adapter keeps its own list and refreshes rows whenever it is
 * changed through setItems, addItem or removeItem. A row tap goes straight to the
 * DemActionListener. The row's more button opens a popup whose delete, hide/show and center
 * choices are forwarded too. selectedDem remembers the raster whose popup is open and blocks a
 * second popup until it is cleared on an item choice or on dismiss.
 */
package com.dalvetia.goldilocks.ui.missions.dem;

import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.PopupMenu;
import androidx.recyclerview.widget.RecyclerView;

import com.delair.delairflightdeck.R;
import com.dalvetia.goldilocks.logging.LogManager;
import com.dalvetia.goldilocks.models.gis.GeoTiffRaster;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("UnnecessaryLocalVariable")
public class DemAdapter extends RecyclerView.Adapter<DemAdapter.DemViewHolder> implements PopupMenu.OnMenuItemClickListener {
    /**
     * This list is owned by the adapter. getItems hands out this same list, so changes made
     * through it skip the notify calls.
     */
    private final List<GeoTiffRaster> dems = new ArrayList<>();
    /**
     * Non-null only while a popup is open; it is both the target of the menu actions and the
     * one-popup-at-a-time guard.
     */
    private GeoTiffRaster selectedDem;
    private DemActionListener listener;

    DemAdapter() {
    }

    @NonNull
    @Override
    public DemViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_scope_or_dem_item, parent, false);
        return new DemViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(@NonNull DemViewHolder holder, int position) {
        holder.bind(dems.get(position));
    }

    @Override
    public int getItemCount() {
        return dems.size();
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        if (selectedDem == null) {
            return false;
        }

        switch (item.getItemId()) {
            case R.id.menu_delete:
                if (listener != null) {
                    LogManager.getInstance().log(
                            "DemAdapter", LogManager.LogCategory.UI,
                            "Clicked delete on " + selectedDem.getName());
                    listener.onDemDelete(selectedDem);
                }
                selectedDem = null;
                return true;
            case R.id.menu_hide:
                if (listener != null) {
                    LogManager.getInstance().log(
                            "DemAdapter", LogManager.LogCategory.UI,
                            "Clicked hide on " + selectedDem.getName());
                    listener.onDemHide(selectedDem);
                }
                selectedDem = null;
                return true;
            case R.id.menu_center:
                if (listener != null) {
                    LogManager.getInstance().log(
                            "DemAdapter", LogManager.LogCategory.UI,
                            "Clicked center on " + selectedDem.getName());
                    listener.onDemCenter(selectedDem);
                }
                selectedDem = null;
                return true;
        }
        return false;
    }

    /**
     * Copies the given elements, so later changes to the caller's list do not reach the adapter,
     * then redraws every row.
     */
    public void setItems(List<GeoTiffRaster> dems) {
        // set
        this.dems.clear();
        this.dems.addAll(dems);

        notifyDataSetChanged();
    }

    public List<GeoTiffRaster> getItems() {
        return dems;
    }

    /**
     * Appends and notifies only the new last position, so existing rows are not rebound.
     */
    public void addItem(GeoTiffRaster dem) {
        this.dems.add(dem);

        notifyItemInserted(dems.size() - 1);
    }

    /**
     * Removes the first equal element. If none matches, the list is unchanged but all rows are
     * still redrawn.
     */
    public void removeItem(GeoTiffRaster dem) {
        // remove
        dems.remove(dem);
        notifyDataSetChanged();
    }

    void setListener(DemActionListener listener) {
        this.listener = listener;
    }

    /**
     * A tap on any row's more button while a popup is open is ignored until the guard resets. The
     * hide entry reads "hide" when the footprint is visible and "show" otherwise.
     */
    private void showPopupMenu(View view, GeoTiffRaster dem) {
        if(selectedDem == null){
            selectedDem = dem;

            PopupMenu popupMenu = new PopupMenu(view.getContext(), view);
            MenuInflater menuInflater = popupMenu.getMenuInflater();
            popupMenu.setOnMenuItemClickListener(this);
            popupMenu.setOnDismissListener(this::onPopupDismissed);
            menuInflater.inflate(R.menu.menu_pop_up_dem_action_more, popupMenu.getMenu());
            MenuItem item = popupMenu.getMenu().findItem(R.id.menu_hide);
            item.setTitle(selectedDem.getFootprint().isVisible() ? R.string.hide : R.string.show);
            popupMenu.show();
        }
    }

    /**
     * Resets the guard however the popup closes, so the next more-button tap can open a new one.
     */
    private void onPopupDismissed(PopupMenu menu) {
        selectedDem = null;
    }

    /**
     * Each holder reads its raster from the adapter position at click time rather than keeping the
     * bound one, so clicks follow later insertions and removals.
     */
    final class DemViewHolder extends RecyclerView.ViewHolder {
        private View itemView;
        private TextView nameView;
        private ImageView iconView;
        private ImageButton moreButton;

        DemViewHolder(View itemView) {
            super(itemView);
            this.itemView = itemView;
            this.itemView.setOnClickListener(this::onItemClicked);

            nameView = itemView.findViewById(R.id.text_view_name);
            iconView = itemView.findViewById(R.id.icon_left);
            // INVISIBLE rather than GONE keeps the icon's space, so names stay aligned.
            iconView.setVisibility(View.INVISIBLE);

            moreButton = itemView.findViewById(R.id.icon_more_actions);
            moreButton.setOnClickListener(DemViewHolder.this::onMoreClicked);
        }

        private void onItemClicked(View view) {
            if (listener != null) {
                LogManager.getInstance().log(
                        "DemAdapter", LogManager.LogCategory.UI, "Clicked " + dems.get(getAdapterPosition()).getName());
                listener.onDemClicked(dems.get(getAdapterPosition()));
            }
        }

        private void onMoreClicked(View view) {
            showPopupMenu(view, dems.get(getAdapterPosition()));
        }

        void bind(GeoTiffRaster dem) {
            nameView.setText(dem.getName());
            // Activation mirrors footprint selection; bind sets the name and this state.
            itemView.setActivated(dem.getFootprint().isSelected());
        }
    }

    public interface DemActionListener {
        void onDemClicked(GeoTiffRaster dem);
        void onDemDelete(GeoTiffRaster dem);
        void onDemCenter(GeoTiffRaster dem);
        void onDemHide(GeoTiffRaster dem);
    }
}
