/*
 * Overlay that inflates its own layout and shows build progress as a single line of text.
 * AddScopeFragment toggles its visibility and feeds it deferred-action counts through setProgress.
 */
package com.dalvetia.goldilocks.ui.missions.scope;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.delair.delairflightdeck.R;

public class FlightPathBuildProgressView extends FrameLayout {
    private TextView progressText;

    public FlightPathBuildProgressView(Context context) {
        super(context);
        initView();
    }

    public FlightPathBuildProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public FlightPathBuildProgressView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    public FlightPathBuildProgressView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initView();
    }

    /**
     * All four constructors call this, so progressText is bound however the view is created.
     */
    private void initView() {
        inflate(getContext(), R.layout.flight_path_progress_view, this);

        // Being clickable, the overlay consumes touches instead of passing them to the views
        // beneath it.
        setClickable(true);
        setFocusable(true);

        progressText = findViewById(R.id.progress_text);
    }

    public void setProgress(int done, int total) {
        // Passes done + 1 so the text names the step in progress: done = 0 and total = 3 give 1
        // and 3.
        String text = getContext().getString(R.string.scope_path_build_progress, done + 1, total);
        progressText.setText(text);
    }
}
