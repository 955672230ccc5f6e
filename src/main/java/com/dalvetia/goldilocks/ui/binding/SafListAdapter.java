/*
 * Shows SAF documents as radio-button rows in a RecyclerView and reports the tapped document to a
 * listener. The selected document and the aircraft type are final and given at construction. Every
 * bind rechecks each row against them: a row is checked when its document equals the selected one,
 * and it is enabled only when its part number equals the aircraft type. Disabled rows are greyed
 * and show a third explanatory line. Taps on the radio button or the row both go through one path
 * that looks up the document by the holder's current position.
 */
package com.dalvetia.goldilocks.ui.binding;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.delair.delairflightdeck.R;
import com.dalvetia.goldilocks.models.saf.SafDocument;
import com.dalvetia.goldilocks.ui.maintenance.saf.SafListAdapter.OnItemClickListener;

import java.util.List;

public class SafListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Read by position both in onBindViewHolder and when a click is reported, so both see the same
     * list reference passed to the constructor.
     */
    private final List<SafDocument> items;
    private final String selectedAircraftType;
    private final SafDocument selectedSaf;
    private OnItemClickListener listener;

    private final class SafViewHolder extends RecyclerView.ViewHolder {

        private final RadioButton radioButton;
        private final TextView line1Text;
        private final TextView line2Text;
        private final TextView line3Text;

        SafViewHolder(View itemView) {
            super(itemView);
            radioButton = itemView.findViewById(R.id.radio_btn);
            line1Text = itemView.findViewById(R.id.tv_line_1);
            line2Text = itemView.findViewById(R.id.tv_line_2);
            line3Text = itemView.findViewById(R.id.tv_line_3);
        }

        void bind(SafDocument item) {
            // Recomputed on every bind because holders are recycled; with a null selectedSaf no
            // row is checked, since equals(null) is false.
            radioButton.setChecked(item.equals(selectedSaf));
            // TextUtils.equals treats two nulls as equal, so a document with no part number
            // matches a null aircraft type and stays enabled.
            if (TextUtils.equals(item.getPartNumber(), selectedAircraftType)) {
                itemView.setEnabled(true);
                radioButton.setEnabled(true);
                line1Text.setEnabled(true);
                line2Text.setEnabled(true);
                line3Text.setEnabled(true);
                // Both branches set every enabled flag and the third line's visibility, so a
                // recycled holder keeps nothing from the row it showed before.
                line3Text.setVisibility(View.GONE);
            } else {
                itemView.setEnabled(false);
                radioButton.setEnabled(false);
                line1Text.setEnabled(false);
                line2Text.setEnabled(false);
                line3Text.setEnabled(false);
                line3Text.setVisibility(View.VISIBLE);
                line3Text.setText(R.string.checklist_binding_saf_not_selectable);
            }
            // The listeners capture no item; the document is looked up at click time.
            radioButton.setOnClickListener(this::onRadioClicked);
            itemView.setOnClickListener(this::onRowClicked);
            line1Text.setText(item.getSystemName());
            line2Text.setText(line2Text.getContext().getString(R.string.saf_aircraft_type, item.getPartNumber()));
        }

        private void onRadioClicked(View v) {
            notifyItemClicked();
        }

        private void onRowClicked(View v) {
            notifyItemClicked();
        }

        private void notifyItemClicked() {
            if (listener != null) {
                // Both the row and the radio button are disabled for non-matching documents, so
                // those rows do not deliver clicks to this path.
                listener.onItemClicked(items.get(getAdapterPosition()));
            }
        }
    }

    /**
     * selectedSaf and selectedAircraftType may be null; see the null cases in bind.
     */
    SafListAdapter(List<SafDocument> items, SafDocument selectedSaf, String selectedAircraftType) {
        this.items = items;
        this.selectedSaf = selectedSaf;
        this.selectedAircraftType = selectedAircraftType;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_saf_list_binding, parent, false);
        return new SafViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because onCreateViewHolder creates no other holder type.
        SafViewHolder viewHolder = (SafViewHolder) holder;
        SafDocument item = items.get(position);
        viewHolder.bind(item);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Clicks made while no listener is set are dropped, and passing null stops reporting.
     */
    void setItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }
}
