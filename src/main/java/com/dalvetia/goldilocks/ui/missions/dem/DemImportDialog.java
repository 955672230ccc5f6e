/*
 * A dialog lets the user pick one GeoTIFF-extension file from the external downloads directory and
 * hands it to a FileSelectListener. onCreateDialog builds the view and an AlertDialog that cannot
 * be cancelled. onStart fetches the OK button and disables it, and onResume rescans the folder and
 * installs a fresh adapter. Tapping a row enables OK, and OK passes the checked file to the
 * listener when the position is valid.
 */
package com.dalvetia.goldilocks.ui.missions.dem;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.delair.delairflightdeck.R;
import com.dalvetia.goldilocks.helpers.FileHelper;
import com.dalvetia.goldilocks.logging.LogManager;
import com.dalvetia.goldilocks.models.gis.GeoTiffRaster;
import com.dalvetia.goldilocks.ui.commons.FileListAdapter;

import java.io.File;
import java.util.EnumSet;

public class DemImportDialog extends DialogFragment {
    private AlertDialog dialog;
    private FileSelectListener listener;
    private ListView fileList;
    private Button okButton;
    private FileListAdapter adapter;

    /**
     * Both statics are resolved once, when the class is first loaded, not per dialog.
     */
    private static final String[] demExtensions = GeoTiffRaster.EXTENSIONS;
    private static final File demDirectory = FileHelper.getExternalDownloadsDirectory();

    public static DemImportDialog newInstance() {
        return new DemImportDialog();
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        LogManager.getInstance().logCategories(
                "ImportDemDialog", EnumSet.of(LogManager.LogCategory.UI, LogManager.LogCategory.DIALOG), "'Select a DEM file'");

        View view = View.inflate(getActivity(), R.layout.dialog_import_file, null);
        fileList = view.findViewById(R.id.file_list);
        fileList.setEmptyView(view.findViewById(R.id.empty_list_tv));

        // The fragment and the AlertDialog are both non-cancelable, so back presses and outside
        // touches do not close it; only OK or Cancel does.
        setCancelable(false);
        dialog = new AlertDialog.Builder(requireContext())
                .setTitle(R.string.dialog_import_dem_title)
                .setView(view)
                .setPositiveButton(R.string.ok, (d, which) -> DemImportDialog.this.onOkClicked(d, which))
                .setNegativeButton(R.string.cancel, null)
                .setCancelable(false)
                .create();
        return dialog;
    }

    private void onOkClicked(DialogInterface dialog, int which) {
        importSelectedFile();
    }

    @Override
    public void onStart() {
        super.onStart();
        // The positive button is looked up here, after super.onStart has shown the dialog, so it
        // can be disabled until a row is tapped.
        okButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        okButton.setEnabled(false);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Disabled again on each resume because the adapter below is replaced, which drops any
        // earlier choice.
        if(okButton != null) {
            okButton.setEnabled(false);
        }

        // file list
        File[] fileArray = FileHelper.listMatchingFiles(demDirectory, demExtensions);
        adapter = new FileListAdapter(getActivity(), R.layout.file_item_selectable, fileArray);
        fileList.setOnItemClickListener(DemImportDialog.this::onItemClicked);
        fileList.setAdapter(adapter);
    }

    /**
     * Any row tap enables OK; it stays enabled until the next resume.
     */
    private void onItemClicked(AdapterView parent, View view, int position, long id){
        okButton.setEnabled(true);
    }

    public void setListener(FileSelectListener listener) {
        this.listener = listener;
    }

    /**
     * Nothing is sent when no row is checked or the checked position falls outside the current
     * adapter, but the dialog still closes. The listener must be set before OK is pressed.
     */
    private void importSelectedFile() {
        if (fileList.getCheckedItemCount() != 0
                && fileList.getCheckedItemPosition() < adapter.getCount()
                && fileList.getCheckedItemPosition() >= 0) {
            File file = adapter.getItem(fileList.getCheckedItemPosition());
            if (file != null) {
                LogManager.getInstance().logCategories(
                        "ImportDemDialog",
                        EnumSet.of(LogManager.LogCategory.UI, LogManager.LogCategory.DIALOG),
                        "Selected the file " + file.getAbsolutePath());
                listener.onFileSelected(file);
            }
        }
    }

    public interface FileSelectListener {
        void onFileSelected(File file);
    }
}
