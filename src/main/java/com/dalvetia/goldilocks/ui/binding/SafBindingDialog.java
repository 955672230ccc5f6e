/*
 * Shows a list of SafDocument entries in an AlertDialog and reports the tapped one to an optional
 * listener. The chained setters only store values in fields, and onCreateDialog reads them once to
 * build a RecyclerView backed by SafListAdapter. The adapter's clicks go to onItemSelected, which
 * forwards the item and then dismisses. The dialog also dismisses itself in onPause, so it does
 * not outlive the host pausing.
 */
package com.dalvetia.goldilocks.ui.binding;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.delair.delairflightdeck.R;
import com.dalvetia.goldilocks.models.saf.SafDocument;
import com.dalvetia.goldilocks.ui.maintenance.saf.SafListAdapter.OnItemClickListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Dialog that lists SafDocument entries for selection. The setters return this so they can be
 * chained, but each value is read only when onCreateDialog() builds the content, so they must be called before
 * that.
 */
public class SafBindingDialog extends AppCompatDialogFragment {

    private OnItemClickListener listener;
    private SafDocument selectedItem;
    private List<SafDocument> items;
    private String profileName;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View contentView = View.inflate(requireActivity(), R.layout.dialog_saf_binding_list, null);

        RecyclerView listView = contentView.findViewById(R.id.list_view_saf);

        listView.setLayoutManager(new LinearLayoutManager(getContext()));
        listView.setHasFixedSize(true);

        // A null list becomes an empty one, so the adapter always gets a list and the dialog shows
        // no rows.
        if (items == null) {
            items = new ArrayList<>();
        }

        // selectedItem and profileName are passed exactly as set and may still be null here.
        SafListAdapter adapter = new SafListAdapter(items, selectedItem, profileName);
        // Clicks go through onItemSelected rather than straight to the listener, so every pick
        // also closes the dialog.
        adapter.setItemClickListener(this::onItemSelected);
        listView.setAdapter(adapter);

        // The Cancel button has no listener; AlertDialog closes itself when it is pressed.
        return new androidx.appcompat.app.AlertDialog.Builder(requireActivity())
                .setTitle(R.string.checklist_com_profile_select_uav)
                .setView(contentView)
                .setNegativeButton(R.string.cancel, null)
                .create();
    }

    /**
     * The listener is optional; dismiss() runs after a click whether or not one was set.
     */
    private void onItemSelected(SafDocument item) {
        if (listener != null) {
            listener.onItemClicked(item);
        }
        dismiss();
    }

    @Override
    public void onPause() {
        // Dismissing before super.onPause removes the fragment, so the dialog is not shown again
        // after the host resumes.
        dismiss();
        super.onPause();
    }

    public SafBindingDialog setListener(OnItemClickListener listener) {
        this.listener = listener;
        return this;
    }

    public SafBindingDialog setSelectedItem(SafDocument selectedItem) {
        this.selectedItem = selectedItem;
        return this;
    }

    public SafBindingDialog setItems(List<SafDocument> items) {
        this.items = items;
        return this;
    }

    public SafBindingDialog setProfileName(String profileName) {
        this.profileName = profileName;
        return this;
    }
}
