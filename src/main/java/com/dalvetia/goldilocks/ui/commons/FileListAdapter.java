/*
 * Adapts an array of File objects to list rows. Each row is a checkable text item that shows the
 * file's name and starts unchecked. Rows are inflated from one fixed layout and reused when the
 * list passes back a recycled view.
 */
package com.dalvetia.goldilocks.ui.commons;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;

import com.delair.delairflightdeck.R;

import java.io.File;

public class FileListAdapter extends ArrayAdapter<File>
{
    private final File[] files;
    public FileListAdapter(Context context, int textViewResourceId, File[] objects)
    {
        super(context, textViewResourceId, objects);
        // Keeps its own reference to the array so that getView indexes the same entries the
        // superclass counts.
        files = objects;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        View view = convertView;
        if (view == null)
        {
            // Inflated without a parent, and only when the list offers no recycled row to reuse.
            view = View.inflate(getContext(), R.layout.file_item_selectable, null);
        }

        File file = files[position];
        // A null entry returns the view as it is, without setting text or check state.
        if (file != null)
        {
            CheckedTextView tv = (CheckedTextView) view.findViewById(R.id.file_item_tv);
            tv.setText(file.getName());
            // Each bound row is forced to unchecked, so a reused view never keeps an earlier row's
            // check mark.
            tv.setChecked(false);
        }
        return view;
    }
}
