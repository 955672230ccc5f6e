/*
 * RecyclerView adapter that shows SAF documents, one row per document with its system name, part
 * number, a version warning and an optional delete button. The constructor stores the list it is
 * given as is, so removeItem also changes the caller's list. Row and delete clicks go from the
 * view holder to the listener fields. The row's current document is looked up by adapter position
 * at the moment of the click.
 */
package com.dalvetia.goldilocks.ui.maintenance.saf;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.delair.delairflightdeck.R;
import com.dalvetia.goldilocks.models.saf.SafDocument;

import java.util.List;
import java.util.Objects;

public final class SafListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    @Nullable
    private OnItemClickListener itemClickListener;

    @Nullable
    private OnDeleteListener deleteListener;

    /**
     * Same list object the constructor received; the adapter's contents follow it.
     */
    private List<SafDocument> items;

    SafListAdapter(List<SafDocument> items) {
        this.items = items;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_saf_list, parent, false);

        return new SafViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        ((SafViewHolder) holder).bind(items.get(position));
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public void setDeleteListener(@Nullable OnDeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    public void removeItem(@NonNull SafDocument item) {
        // Finds the item with equals, then notifyItemRemoved removes just that row instead of
        // rebinding the whole list.
        int position = items.indexOf(item);
        items.remove(position);
        notifyItemRemoved(position);
    }

    private final class SafViewHolder extends RecyclerView.ViewHolder {

        private final TextView nameText;
        private final TextView typeText;
        private final TextView versionWarning;
        private final ImageButton deleteButton;

        SafViewHolder(View itemView) {
            super(itemView);
            nameText = itemView.findViewById(R.id.text_view_uav_name);
            typeText = itemView.findViewById(R.id.text_view_uav_type);
            versionWarning = itemView.findViewById(R.id.text_view_version_nok);
            deleteButton = itemView.findViewById(R.id.btn_delete);
        }

        void bind(@NonNull SafDocument safDocument) {
            // Listeners and visibilities are set on every bind because holders are recycled across
            // rows; each branch sets visibility explicitly, so a reused row keeps no state from
            // its previous document.
            itemView.setOnClickListener((v) -> onRowClicked(v));

            nameText.setText(safDocument.getSystemName());
            typeText.setText(typeText.getContext()
                    .getString(R.string.saf_aircraft_type, safDocument.getPartNumber()));

            // The delete button appears only when a delete listener was set before the row was
            // bound.
            if (deleteListener == null) {
                deleteButton.setVisibility(View.GONE);
            } else {
                deleteButton.setVisibility(View.VISIBLE);
                deleteButton.setOnClickListener((v) -> onDeleteButtonClicked(v));
            }

            // Warn when the document's version is not "1"
            if (!Objects.equals(safDocument.getVersion(), "1")) {
                versionWarning.setVisibility(View.VISIBLE);
            } else {
                versionWarning.setVisibility(View.GONE);
            }
        }

        @SuppressWarnings("UnusedParameters")
        private void onRowClicked(View view) {
            if (itemClickListener != null) {
                // The document is fetched at click time by adapter position, so a row shifted by
                // an earlier removal still maps to its current document.
                itemClickListener.onItemClicked(items.get(getAdapterPosition()));
            }
        }

        @SuppressWarnings("UnusedParameters")
        private void onDeleteButtonClicked(View view) {
            if (deleteListener != null) {
                // Same position lookup as row clicks, so the listener receives the document now
                // shown in this row.
                deleteListener.onDeleteClicked(items.get(getAdapterPosition()));
            }
        }

    }

    public interface OnItemClickListener {

        void onItemClicked(SafDocument item);

    }

    interface OnDeleteListener {

        void onDeleteClicked(SafDocument item);

    }

}
