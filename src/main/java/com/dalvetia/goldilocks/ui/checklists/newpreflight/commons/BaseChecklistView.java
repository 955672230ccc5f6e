/*
 * A scrolling container that inflates a fixed checklist layout into itself, then sends every
 * addView overload to the inner view found by id. Children declared in XML or added in code
 * therefore land in that content view and not directly in the scroll view, which can hold only one
 * direct child. While contentView is still null, that is, during the inflate call and before
 * findViewById runs, the overloads fall through to NestedScrollView; this is how the layout's own
 * root gets attached.
 */
package com.dalvetia.goldilocks.ui.checklists.newpreflight.commons;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.core.widget.NestedScrollView;

import com.delair.delairflightdeck.R;

public final class BaseChecklistView extends NestedScrollView {
    private LinearLayout contentView;

    public BaseChecklistView(Context context) {
        super(context);
        initView(context);
    }

    public BaseChecklistView(Context context, AttributeSet set) {
        super(context, set);
        initView(context);
    }

    public BaseChecklistView(Context context, AttributeSet set, int defStyleAttr) {
        super(context, set, defStyleAttr);
        initView(context);
    }

    private void initView(Context context) {
        inflate(context, R.layout.checklist_base_layout, this);
        // If the layout has no view with this id, contentView stays null and all later children go
        // to the scroll view directly.
        contentView = findViewById(R.id.content_view);
    }

    @Override
    public void addView(View child, ViewGroup.LayoutParams params) {
        if (contentView == null) {
            super.addView(child, params);
        } else {
            contentView.addView(child, params);
        }
    }

    @Override
    public void addView(View child) {
        if (contentView == null) {
            super.addView(child);
        } else {
            contentView.addView(child);
        }
    }

    @Override
    public void addView(View child, int index) {
        if (contentView == null) {
            super.addView(child, index);
        } else {
            contentView.addView(child, index);
        }
    }

    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        if (contentView == null) {
            super.addView(child, index, params);
        } else {
            contentView.addView(child, index, params);
        }
    }

    @Override
    public void addView(View child, int width, int height) {
        if (contentView == null) {
            super.addView(child, width, height);
        } else {
            contentView.addView(child, width, height);
        }
    }
}
