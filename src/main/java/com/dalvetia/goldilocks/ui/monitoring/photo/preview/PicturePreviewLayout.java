/*
 * Wraps the picture carousel with up and down scroll buttons and a band toggle. Pictures arrive as
 * EventBus events while the layout is attached to a window. Each new picture is filtered by
 * calibration mode and appended, and deletions are removed by file. CtuModel events keep the
 * toggle's RGB/NDVI highlight in step with the sensor selected by updateMode. A scroll listener
 * shows each button only when the carousel is not already at that button's end.
 */
package com.dalvetia.goldilocks.ui.monitoring.photo.preview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.delair.delairflightdeck.R;
import com.dalvetia.goldilocks.models.camera.CtuModel;
import com.dalvetia.goldilocks.models.picture.PictureFileDeleted;
import com.dalvetia.goldilocks.models.picture.StoredPicture;
import com.dalvetia.goldilocks.models.session.SessionManager;
import com.dalvetia.goldilocks.ui.monitoring.photo.PhotoModeConfig;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class PicturePreviewLayout extends LinearLayout {
    private PictureCarousel carousel;
    private FloatingActionButton fabUp;
    private FloatingActionButton fabDown;
    private TogglePicturePreviewView toggleView;
    /**
     * Chooses which pictures are appended: compressed ones while true, uncompressed ones while
     * false.
     */
    private boolean inCalibrationMode = false;

    public PicturePreviewLayout(Context context) {
        super(context);
        setupViews();
    }

    public PicturePreviewLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupViews();
    }

    public PicturePreviewLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setupViews();
    }

    public PicturePreviewLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        setupViews();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Events are received only while attached, so pictures stored while detached are not
        // appended. setPictureList has to supply them.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        EventBus.getDefault().unregister(this);
    }

    private void scrollCarouselToEnd() {
        carousel.scrollToEnd();
    }

    public void scheduleScroll() {
        // Posting defers the scroll until queued work, such as the layout after a data change, has
        // run. This lets the scroll target a position that now exists.
        post(this::scrollCarouselToEnd);
    }

    /**
     * The index is stored in the toggle, but the buttons change only on the next
     * updateBandSelection. The info flag both shows the toggle and switches the adapter to ag
     * thumbnails.
     */
    public void updateMode(int mode, PhotoModeConfig config) {
        toggleView.setSelectedIndex(mode);

        if (config.getInfo()) {
            toggleView.setVisibility(VISIBLE);
            carousel.setIsAgAdapter(true);
        } else {
            toggleView.setVisibility(GONE);
            carousel.setIsAgAdapter(false);
        }
    }

    private void setupViews() {
        inflate(getContext(), R.layout.picture_preview_layout, this);
        setOrientation(LinearLayout.VERTICAL);
        carousel = findViewById(R.id.picture_preview_carousel);
        fabUp = findViewById(R.id.fab_up);
        fabDown = findViewById(R.id.fab_down);
        toggleView = findViewById(R.id.view_toggle_preview_type);
        fabUp.setOnClickListener((view) -> onFabUpClicked(view));
        fabDown.setOnClickListener((view) -> onFabDownClicked(view));

        carousel.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                final boolean carouselAtEnd = carousel.isAtEnd();
                final boolean carouselAtStart = carousel.isAtStart();

                // Because the carousel layout is reversed, the end is the top, so the up button
                // hides there. The down button hides at the start, which is the bottom.
                if (fabUp.isShown() && carouselAtEnd) {
                    fabUp.hide();
                } else if (!fabUp.isShown() && !carouselAtEnd) {
                    fabUp.show();
                }

                if (fabDown.isShown() && carouselAtStart) {
                    fabDown.hide();
                } else if (!fabDown.isShown() && !carouselAtStart) {
                    fabDown.show();
                }
            }
        });

        // Sets the initial band highlight; without a session it waits for the first CtuModel
        // event.
        SessionManager session = SessionManager.getInstance();
        if (session != null) {
            toggleView.updateBandSelection(session.getInputState());
        }
    }

    /**
     * The buttons are switched directly rather than waiting for the scroll listener, so they
     * change at once.
     */
    private void onFabUpClicked(View view) {
        fabUp.hide();
        fabDown.show();
        carousel.scrollToEnd();
    }

    private void onFabDownClicked(View view) {
        fabDown.hide();
        fabUp.show();
        carousel.scrollToStart();
    }

    public void setInCalibrationMode(boolean inCalibrationMode) {
        this.inCalibrationMode = inCalibrationMode;
    }

    public void setPictureList(List<StoredPicture> pictures) {
        carousel.setPictureList(pictures);
        // Scrolls to the newest picture once the new list has been laid out.
        scheduleScroll();
    }

    private void onPictureAdded(final StoredPicture picture) {
        // For example, with calibration mode off an uncompressed picture is added and a compressed
        // one is dropped.
        if (inCalibrationMode == picture.isCompressed()) {
            carousel.addPicture(picture);
        }
    }

    private void onPictureRemoved(final PictureFileDeleted event) {
        carousel.removePicture(event);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(final CtuModel ctuModel) {
        // Null models are ignored so the toggle keeps its last highlight.
        if (ctuModel != null) {
            toggleView.updateBandSelection(ctuModel);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(final StoredPicture picture) {
        onPictureAdded(picture);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(final PictureFileDeleted event) {
        onPictureRemoved(event);
    }
}
