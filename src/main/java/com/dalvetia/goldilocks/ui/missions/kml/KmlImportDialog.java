/*
 * A dialog lets the user pick one .kml or .KML file from the public downloads directory and hands
 * it to a KmlFileCallback. newInstance stores an isArea flag in the fragment arguments, and that
 * flag chooses the dialog icon. The constructor creates the directory if it is missing. The
 * lifecycle matches the DEM import dialog: build in onCreateDialog, disable OK in onStart, rescan
 * and install a fresh adapter in onResume, enable OK on a row tap.
 */
package com.dalvetia.goldilocks.ui.missions.kml;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;

import com.delair.delairflightdeck.R;
import com.dalvetia.goldilocks.helpers.FileHelper;
import com.dalvetia.goldilocks.logging.LogManager;
import com.dalvetia.goldilocks.ui.commons.FileListAdapter;

import java.io.File;
import java.util.EnumSet;

public class KmlImportDialog extends DialogFragment {
    private AlertDialog dialog;
    private ListView fileList;
    private Button okButton;
    private KmlFileCallback callback;

    private static final String[] kmlExtensions = new String[]{"kml", "KML"};
    private static final File kmlDirectory = FileHelper.getPublicDownloadsDirectory();
    private FileListAdapter fileAdapter;

    /**
     * The flag lives in the arguments bundle, which Android restores when the fragment is
     * recreated.
     */
    public static KmlImportDialog newInstance(boolean isArea){
        KmlImportDialog fragment = new KmlImportDialog();

        Bundle bundle = new Bundle();
        bundle.putBoolean("isArea", isArea);
        fragment.setArguments(bundle);
        return fragment;
    }

    @SuppressWarnings("SpellCheckingInspection")
    public KmlImportDialog() {
        // Runs on every instantiation. The mkdirs result is ignored, so if creation fails the list
        // simply comes up empty.
        if(!kmlDirectory.exists()){
            //noinspection ResultOfMethodCallIgnored
            kmlDirectory.mkdirs();
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle spInstanceState) {
        View view = View.inflate(getActivity(), R.layout.dialog_import_file, null);
        fileList = view.findViewById(R.id.file_list);
        fileList.setEmptyView(view.findViewById(R.id.empty_list_tv));

        // The generic icon is used only when no arguments are set; otherwise the area or
        // no-fly-zone icon replaces it. mutate() keeps the black tint below from changing other
        // users of the same drawable.
        Drawable drawable = ContextCompat.getDrawable(getContext(), R.drawable.ic_description_white_48dp).mutate();
        if (getArguments() != null) {
            if(getArguments().getBoolean("isArea")) {
                drawable = ContextCompat.getDrawable(getContext(), R.drawable.ic_import_area).mutate();
            }else {
                drawable = ContextCompat.getDrawable(getContext(), R.drawable.ic_import_no_fly_zone).mutate();
            }
        }

        // SRC_ATOP paints black only over the icon's opaque pixels, keeping its shape.
        drawable.setColorFilter(Color.BLACK, PorterDuff.Mode.SRC_ATOP);

        LogManager.getInstance().logCategories(
                "LoadKmlDialog",
                EnumSet.of(LogManager.LogCategory.UI, LogManager.LogCategory.DIALOG),
                "'Select a KML file'");

        setCancelable(false);
        dialog = new AlertDialog.Builder(getContext())
                .setIcon(drawable)
                .setTitle(R.string.kml_load_title_string)
                .setView(view)
                .setPositiveButton(R.string.ok, new ConfirmClickListener())
                .setNegativeButton(R.string.cancel, null)
                .setCancelable(false)
                .create();
        return dialog;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Fetched after super.onStart shows the dialog, so OK starts disabled until a row is
        // tapped.
        okButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        okButton.setEnabled(false);
    }

    @Override
    public void onResume() {
        super.onResume();

        if(okButton != null) {
            okButton.setEnabled(false);
        }

        // Rescanned on every resume, so files added meanwhile show up.
        File[] fileArray = FileHelper.listMatchingFiles(kmlDirectory, kmlExtensions);
        fileAdapter = new FileListAdapter(getActivity(), R.layout.file_item_selectable, fileArray);
        fileList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                okButton.setEnabled(true);
            }
        });
        fileList.setAdapter(fileAdapter);
    }

    /**
     * Must be called before OK is pressed; the confirm listener calls the callback without
     * checking it.
     */
    public void setCallback(KmlFileCallback callback) {
        this.callback = callback;
    }

    /**
     * Sends the checked file only when a row is checked and its position is inside the current
     * adapter; otherwise the dialog just closes.
     */
    private class ConfirmClickListener implements DialogInterface.OnClickListener{
        @Override
        public void onClick(DialogInterface dialog, int which) {
            if (fileList.getCheckedItemCount() != 0
                    && fileList.getCheckedItemPosition() < fileAdapter.getCount()
                    && fileList.getCheckedItemPosition() >= 0) {
                File file = fileAdapter.getItem(fileList.getCheckedItemPosition());

                LogManager.getInstance().logCategories(
                        "LoadKmlDialog",
                        EnumSet.of(LogManager.LogCategory.UI, LogManager.LogCategory.DIALOG),
                        "Selected the file " + file.getAbsolutePath() + " " + file.getName());

                callback.onFileSelected(file);
            }
        }
    }
}
