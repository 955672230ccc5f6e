/*
 * Holds the picture and number views of one carousel row, looked up once so binding does not
 * search the row layout again.
 */
package com.dalvetia.goldilocks.ui.monitoring.photo.preview;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.delair.delairflightdeck.R;

public class PictureViewHolder extends RecyclerView.ViewHolder {

    public ImageView pictureImage;
    public TextView numberText;

    public PictureViewHolder(View itemView) {
        super(itemView);
        pictureImage = itemView.findViewById(R.id.picture_preview);
        numberText = itemView.findViewById(R.id.text);
    }
}
