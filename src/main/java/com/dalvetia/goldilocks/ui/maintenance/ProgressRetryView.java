/*
 * A compound view that switches between an indeterminate busy bar, a determinate progress bar, and
 * an error with an optional retry button, all inside one inflated layout. Every constructor calls
 * initViews, which inflates the layout into this LinearLayout and caches the child views, so the
 * show methods work as soon as the view exists. Each show method sets the visibility of every
 * child it controls, so the last call decides what is on screen.
 */
package com.dalvetia.goldilocks.ui.maintenance;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.delair.delairflightdeck.R;

public class ProgressRetryView extends LinearLayout {

    private ProgressBar busyBar;
    private TextView progressText;

    private TextView errorText;
    private Button retryButton;

    private ProgressBar progressBar;

    private TextView warningText;


    public ProgressRetryView(Context context) {
        super(context);
        initViews(context);
    }

    public ProgressRetryView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    public ProgressRetryView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context);
    }

    public ProgressRetryView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initViews(context);
    }

    /**
     * Passing this as the root attaches the layout's children directly to this view.
     */
    private void initViews(Context context) {
        inflate(context, R.layout.view_progress_retry, this);

        busyBar = findViewById(R.id.busy_bar);
        progressText = findViewById(R.id.text_progress);

        errorText = findViewById(R.id.tv_error);
        retryButton = findViewById(R.id.btn_retry);

        progressBar = findViewById(R.id.progress_bar);

        warningText = findViewById(R.id.warning_text);
    }

    public void setOnRetryListener(OnClickListener listener) {
        retryButton.setOnClickListener(listener);
    }

    public void showError(String errorMsg) {
        busyBar.setVisibility(GONE);
        progressText.setVisibility(GONE);

        errorText.setVisibility(VISIBLE);
        // The retry button appears only once setOnRetryListener has been called, so a view with no
        // retry handler shows the error alone.
        if(retryButton.hasOnClickListeners()) {
            retryButton.setVisibility(VISIBLE);
        }

        progressBar.setVisibility(GONE);
        warningText.setVisibility(GONE);
        errorText.setText(errorMsg);
    }

    public void showBusyWithWarning(String progress, String warning) {
        // A progress of -1 makes showProgress use the indeterminate busy bar instead of the
        // determinate bar.
        showProgress(progress, -1, warning);
    }

    public void showBusy(String progress) {
        showProgress(progress, -1, "");
    }

    public void showProgress(String message, int progress, String warning) {
        progressText.setVisibility(VISIBLE);
        errorText.setVisibility(GONE);
        retryButton.setVisibility(GONE);

        // Any value other than -1 is a position for the determinate bar; for example, 40 shows
        // that bar at 40 and hides the busy bar.
        if(-1 != progress) {
            busyBar.setVisibility(GONE);

            progressBar.setVisibility(VISIBLE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                // Make use of animation that was introduced in API 24
                progressBar.setProgress(progress, true);
            } else {
                progressBar.setProgress(progress);
            }
        } else {
            busyBar.setVisibility(VISIBLE);
            progressBar.setVisibility(GONE);
        }

        progressText.setText(message);

        // An empty warning, as passed by showBusy, hides the warning line.
        if(warning.length() > 0) {
            warningText.setVisibility(VISIBLE);
            warningText.setText(warning);
        } else {
            warningText.setVisibility(GONE);
        }
    }
}
