/*
 * Shows stored pictures as a vertical RecyclerView, with a reversed layout so item 0 sits at the
 * bottom and the newest item at the top. It owns a PictureAdapter and forwards list changes to it.
 * When a picture is appended while the view is already at the end, it scrolls to keep the newest
 * item visible. Tapping a row opens that picture in a fullscreen dialog that closes on tap.
 */
package com.dalvetia.goldilocks.ui.monitoring.photo.preview;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.delair.delairflightdeck.R;
import com.github.chrisbanes.photoview.PhotoView;
import com.dalvetia.goldilocks.models.picture.PictureFileDeleted;
import com.dalvetia.goldilocks.models.picture.StoredPicture;

import java.io.File;
import java.util.List;
import java.util.Locale;

public class PictureCarousel extends RecyclerView {

    /**
     * Declared before the adapter because field initializers run in order. The adapter is built
     * with this listener, which would still be null if the order were swapped.
     */
    private final View.OnClickListener onItemClickListener = (view) -> onItemClicked(view);

    private final PictureAdapter adapter = new PictureAdapter(onItemClickListener);

    public PictureCarousel(Context context) {

        super(context);
        setupCarousel();
    }

    public PictureCarousel(Context context, AttributeSet attrs) {

        super(context, attrs);
        setupCarousel();
    }

    public PictureCarousel(Context context, AttributeSet attrs, int defStyleAttr) {

        super(context, attrs, defStyleAttr);
        setupCarousel();
    }

    private void setupCarousel() {
        setAdapter(adapter);
        // The third argument reverses the layout, so the end of the list, the newest picture, is
        // drawn at the top.
        setLayoutManager(new LinearLayoutManager(getContext(), VERTICAL, true));
        setHasFixedSize(true);
        addItemDecoration(new DividerItemDecoration(getContext(), DividerItemDecoration.VERTICAL));
    }

    public void setIsAgAdapter(boolean isAgAdapter) {
        adapter.setAgMode(isAgAdapter);
    }

    private void onItemClicked(final View view) {
        // Returns RecyclerView.NO_POSITION (-1) for a view not bound to an item, which the range
        // check below rejects.
        final int position = getChildAdapterPosition(view);

        if (position >= 0 && position < adapter.getItemCount()) {
            showFullscreenPicture(adapter.getPicture(position).getFile(), position);
        }
    }

    private LinearLayoutManager getLinearLayoutManager() {
        return (LinearLayoutManager) getLayoutManager();
    }

    private void showFullscreenPicture(final File imageFile, final int position) {
        final Dialog dialog = new Dialog(getContext());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.fullscreen_picture_layout);
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);
        final Window window = dialog.getWindow();
        // The dialog is shown only when it has a window, and only then are the size and
        // transparent background applied.
        if (window != null) {
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            dialog.show();
        }

        final ViewGroup root = dialog.findViewById(R.id.root);
        final PhotoView photoView = dialog.findViewById(R.id.photo_view);
        ((TextView) dialog.findViewById(R.id.number)).setText(String.format(Locale.getDefault(), "%d", position + 1));

        root.setOnClickListener((view) -> dismissDialog(dialog, view));

        // The full image is set 250 ms later through the carousel's handler, so loading does not
        // happen in the same step as showing the dialog.
        postDelayed(() -> loadFullscreenImage(photoView, imageFile), 250);
    }

    private static void dismissDialog(final Dialog dialog, final View view) {
        dialog.dismiss();
    }

    private static void loadFullscreenImage(final PhotoView photoView, final File imageFile) {
        photoView.setImageURI(Uri.fromFile(imageFile));
    }

    public void setPictureList(List<StoredPicture> pictures) {
        adapter.setPictures(pictures);
    }

    public void addPicture(StoredPicture picture) {
        // Checked before inserting, since the new item would make the old last item no longer the
        // end. With an empty list both sides are -1, so the first picture also scrolls into view.
        final boolean shouldScroll = isAtEnd();
        adapter.addPicture(picture);
        if (shouldScroll) {
            scrollToEnd();
        }
    }

    public void removePicture(PictureFileDeleted event) {
        adapter.removePicture(event.getFile());
    }

    public boolean isAtEnd() {
        // Compares the last fully visible position with the last index. A partly visible last row
        // counts as not at the end.
        return getLinearLayoutManager().findLastCompletelyVisibleItemPosition() == adapter.getItemCount() - 1;
    }

    public boolean isAtStart() {
        return getLinearLayoutManager().findFirstCompletelyVisibleItemPosition() == 0;
    }

    public void scrollToEnd() {
        // Offset 0 aligns the last item with the start edge of the reversed layout, which is the
        // top.
        getLinearLayoutManager().scrollToPositionWithOffset(getAdapter().getItemCount() - 1, 0);
    }

    public void scrollToStart() {
        getLinearLayoutManager().scrollToPositionWithOffset(0, 0);
    }
}
