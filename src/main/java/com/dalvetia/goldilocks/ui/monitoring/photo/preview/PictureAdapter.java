/*
 * Backs the picture carousel with a list of StoredPicture items. Each item is bound to a thumbnail
 * loaded by Picasso and a number label equal to its position plus one. The owning carousel
 * replaces, appends or removes items by file path, and each change sends the matching RecyclerView
 * notification. An ag flag switches thumbnails between fitted with a 2-pixel margin and unfitted
 * with no margin.
 */
package com.dalvetia.goldilocks.ui.monitoring.photo.preview;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.delair.delairflightdeck.R;
import com.dalvetia.goldilocks.models.picture.StoredPicture;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class PictureAdapter extends RecyclerView.Adapter {

    /**
     * The cast holds because createHolder only builds PictureViewHolder instances.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindPicture((PictureViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    /**
     * The adapter owns this list: setPictures copies the caller's items into it instead of keeping
     * the caller's list.
     */
    private final List<StoredPicture> pictures = new ArrayList<>();
    private final View.OnClickListener itemClickListener;
    /**
     * Read only in bindPicture, and setAgMode sends no notification, so a change applies as rows
     * are next bound.
     */
    private boolean agMode = false;

    PictureAdapter(final View.OnClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
        // Stable ids come from getItemId, so a picture keeps its id across a full refresh as long
        // as its file path is unchanged.
        setHasStableIds(true);
    }

    public PictureViewHolder createHolder(final ViewGroup parent, int viewType) {
        final View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.recycler_carousel_picture, parent, false);

        // The same click listener is shared by every row. The carousel works out which picture was
        // tapped from the clicked view's adapter position.
        v.setOnClickListener(itemClickListener);
        return new PictureViewHolder(v);
    }

    public void bindPicture(PictureViewHolder holder, final int position) {
        final Context context = holder.itemView.getContext();
        final StoredPicture picture = getPicture(position);

        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) holder.pictureImage.getLayoutParams();
        // In ag mode the image is fitted to the view with a 2-pixel margin on every side.
        // Otherwise it loads without fit and the margins are reset to 0, which undoes a recycled
        // row's old margins.
        if (agMode) {
            params.setMargins(2, 2, 2, 2);
            Picasso.with(context).load(picture.getFile()).fit().into(holder.pictureImage);
        } else {
            params.setMargins(0, 0, 0, 0);
            Picasso.with(context).load(picture.getFile()).into(holder.pictureImage);
        }
        holder.pictureImage.setLayoutParams(params);


        // Labels are 1-based, so the item at position 0 shows "1".
        holder.numberText.setText(String.format(Locale.getDefault(), "%d", position + 1));
    }

    @Override
    public int getItemCount() {
        return pictures.size();
    }

    @Override
    public long getItemId(int position) {
        // The id is the hash of the absolute path, matching how indexOfPicture identifies
        // pictures.
        return pictures.get(position).getFile().getAbsolutePath().hashCode();
    }

    public StoredPicture getPicture(int position) {
        return pictures.get(position);
    }

    void setPictures(final List<StoredPicture> pictures) {
        this.pictures.clear();
        this.pictures.addAll(pictures);
        notifyDataSetChanged();
    }

    void addPicture(final StoredPicture picture) {
        pictures.add(picture);
        // The new item always goes at the end, so only the last position is announced.
        notifyItemInserted(pictures.size() - 1);
    }

    void removePicture(File file) {
        final int index = indexOfPicture(file);
        if (index >= 0) {
            pictures.remove(index);
            // Removal triggers a full refresh rather than an item removal, so every visible label
            // is rebound with its new number.
            notifyDataSetChanged();
        }
    }

    /**
     * Matches by absolute path, so two File objects for the same path count as equal. Returns the
     * first match, or -1 when none matches or the list is empty.
     */
    private int indexOfPicture(final File file) {
        int index = 0;
        for (StoredPicture pic : pictures) {
            if (pic.getFile().getAbsolutePath().equals(file.getAbsolutePath())) {
                return index;
            }
            index++;
        }
        return -1;
    }

    public void setAgMode(boolean mode) {
        this.agMode = mode;
    }
}
