/*
 * A layout for one wizard step. It inflates a fixed frame holding a title, a description and an
 * image, then sends any later children into the frame's inner content area. Children declared
 * inside this view in XML therefore land inside contentLayout rather than beside the frame. The
 * getters expose the frame widgets so callers can fill them.
 */
package com.dalvetia.goldilocks.ui.wizard;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.delair.delairflightdeck.R;

public final class WizardStepView extends LinearLayout {
    private LinearLayout contentLayout;
    private TextView titleView;
    private TextView descriptionView;
    private ImageView imageView;

    public WizardStepView(Context context) {
        super(context);
        initViews(context);
    }

    public WizardStepView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    public WizardStepView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context);
    }

    public WizardStepView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initViews(context);
    }

    private void initViews(Context context) {
        inflate(context, R.layout.view_wizard_step, this);
        contentLayout = findViewById(R.id.linear_right_content);
        titleView = findViewById(R.id.text_view_title);
        descriptionView = findViewById(R.id.text_view_desc);
        imageView = findViewById(R.id.section_img);
    }

    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        // contentLayout is assigned only after inflate returns in initViews, so this null check is
        // what lets the frame's own views attach.
        if (contentLayout == null) {
            // while the own layout is being inflated, children go to this view itself
            super.addView(child, index, params);
            return;
        }
        // Here index is a position inside contentLayout, not inside this view.
        contentLayout.addView(child, index, params);
    }

    public TextView getTitle() {
        return titleView;
    }

    public TextView getDescription() {
        return descriptionView;
    }

    public ImageView getImage() {
        return imageView;
    }

    public void setImageVisibility(boolean isVisible) {
        if (isVisible) {
            imageView.setVisibility(VISIBLE);
        } else {
            // GONE frees the image's space in the layout.
            imageView.setVisibility(GONE);
        }
    }
}
