/*
 * Lists the stored SAF associations and lets the user delete them. The list is built from
 * SafRepository.loadAll once each time onCreateView runs. A delete tap opens a confirmation
 * dialog, and only a positive answer deletes the association in the repository by system name,
 * removes the row from the adapter and updates the empty-state text.
 */
package com.dalvetia.goldilocks.ui.maintenance.saf;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.delair.delairflightdeck.R;
import com.dalvetia.goldilocks.logging.LogManager;
import com.dalvetia.goldilocks.models.saf.SafDocument;
import com.dalvetia.goldilocks.models.saf.SafRepository;
import com.dalvetia.goldilocks.ui.BaseFragment;

import java.util.EnumSet;
import java.util.List;

public final class SafListFragment extends BaseFragment {

    private SafListAdapter adapter;
    private TextView emptyView;
    private SafRepository associations;

    public static SafListFragment newInstance() {
        return new SafListFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        tag = "SafListFragment";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_saf_list, container, false);

        RecyclerView recyclerView = view.findViewById(R.id.list_view_saf);
        emptyView = view.findViewById(R.id.empty_view_saf);

        // The repository and the list are created anew each time the view is built, so returning
        // to this screen reloads the list.
        associations = SafRepository.create();
        List<SafDocument> items = associations.loadAll();

        adapter = new SafListAdapter(items);

        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.addItemDecoration(new DividerItemDecoration(getContext(), DividerItemDecoration.VERTICAL));
        recyclerView.setHasFixedSize(true);
        recyclerView.setAdapter(adapter);

        adapter.setDeleteListener((item) -> onDeleteRequested(item));
        // Runs once at creation so that an empty repository shows the empty text at once.
        updateEmptyView();

        return view;
    }

    private void onDeleteRequested(final SafDocument item) {
        LogManager.getInstance().logCategories(tag,
                EnumSet.of(LogManager.LogCategory.UI, LogManager.LogCategory.DIALOG),
                "'Delete association with "
                        + item.getSystemName()
                        + "?'");

        // Nothing is deleted until the positive button is pressed.
        new AlertDialog.Builder(getActivity())
                .setMessage(getString(R.string.saf_list_dialog_delete_message,
                        item.getSystemName()))
                .setPositiveButton(R.string.delete, (dialog, which) ->
                        confirmDelete(item, dialog, which))
                .setNegativeButton(R.string.cancel, (dialog, which) ->
                        onDeleteCancelled(dialog, which))
                .create().show();
    }

    private void confirmDelete(SafDocument item, DialogInterface dialog, int which) {
        LogManager.getInstance().logCategories(tag,
                EnumSet.of(LogManager.LogCategory.UI, LogManager.LogCategory.DIALOG), "OK clicked");
        // The stored association is deleted by system name, then the same object is removed from
        // the list the adapter shares with loadAll.
        associations.delete(item.getSystemName());
        adapter.removeItem(item);

        // Checked after each deletion so that removing the last row reveals the empty text.
        updateEmptyView();
    }

    private void updateEmptyView() {
        emptyView.setVisibility(adapter.getItemCount() == 0
                ? View.VISIBLE
                : View.GONE);
    }

    /**
     * Needs no body: an AlertDialog button closes the dialog by default, and cancelling changes
     * nothing.
     */
    private static void onDeleteCancelled(DialogInterface dialog, int which) {

    }

}
