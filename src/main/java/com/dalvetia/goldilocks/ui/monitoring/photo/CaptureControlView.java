/*
 * Compound view that shows a camera icon with a capture count under it, and a background that
 * turns to the green selector while highlighted. Every constructor goes through initView, which
 * inflates the layout and looks up the children. update stores the new state and redraws it
 * through refreshView. Clicks are taken on the inner container, not on this view itself.
 */
package com.dalvetia.goldilocks.ui.monitoring.photo;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.delair.delairflightdeck.R;

import java.util.Locale;

public class CaptureControlView extends RelativeLayout {

    private ImageView icon;
    private LinearLayout container;
    private TextView countLabel;
    private boolean highlighted;
    /**
     * A negative count hides the label; the starting value 0 shows "0".
     */
    private long count = 0;

    public CaptureControlView(Context context) {
        super(context);
        initView(context);
    }

    public CaptureControlView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public CaptureControlView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    public CaptureControlView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initView(context);
    }

    private void initView(Context context) {
        count = 0;
        highlighted = false;
        // Inflating with this view as root attaches the layout as its children, so the
        // findViewById calls below can find them.
        inflate(context, R.layout.capture_control_view, this);

        container = (LinearLayout)findViewById(R.id.capture_vertical_ll);
        icon = (ImageView)findViewById(R.id.capture_camera_icon);
        container.setBackgroundResource(R.drawable.basic_selector);
        countLabel = (TextView)findViewById(R.id.capture_status_text);
        // Must come last, since refreshView uses container, icon and countLabel; the first draw is
        // unhighlighted with a count of 0.
        refreshView();
    }

    public void update(boolean highlighted, long count) {
        this.highlighted = highlighted;
        this.count = count;
        refreshView();
    }

    /**
     * The listener goes on the container set up in initView, so clicks on the rest of this view
     * are not forwarded.
     */
    public void setOnCameraClickListener(View.OnClickListener listener){
        container.setOnClickListener(listener);
    }

    private void refreshView() {
        int backgroundRes =
                highlighted ? R.drawable.basic_selector_green : R.drawable.basic_selector;
        container.setBackgroundResource(backgroundRes);

        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)icon.getLayoutParams();
        // A count of 0 or more, e.g. 12, shows "12" and gives the icon the bottom margin from the
        // dimension resource; any negative count, e.g. -1, hides the label and sets the margin to
        // 0, leaving no gap for it.
        if (count >= 0) {
            countLabel.setVisibility(VISIBLE);
            countLabel.setText(String.format(Locale.getDefault(), "%d", count));
            lp.bottomMargin = getResources()
                    .getDimensionPixelSize(R.dimen.map_top_bar_camera_margin_bottom);
        } else {
            countLabel.setVisibility(GONE);
            lp.bottomMargin = 0;
        }
        // Setting the params back requests a new layout, which editing the margin in place does
        // not do.
        icon.setLayoutParams(lp);
    }
}
