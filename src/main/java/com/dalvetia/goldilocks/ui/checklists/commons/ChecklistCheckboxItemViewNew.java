/*
 * The same checkbox row with a different text appearance on its first line. Each constructor runs
 * the parent constructor first, which inflates the layout and sets line1Text, and only then
 * applies the style.
 */
package com.dalvetia.goldilocks.ui.checklists.commons;

import android.content.Context;
import android.util.AttributeSet;

import com.delair.delairflightdeck.R;

public class ChecklistCheckboxItemViewNew extends ChecklistCheckboxItemView {

    public ChecklistCheckboxItemViewNew(Context context) {
        super(context);
        initViews(context);
    }

    public ChecklistCheckboxItemViewNew(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    public ChecklistCheckboxItemViewNew(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context);
    }

    public ChecklistCheckboxItemViewNew(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initViews(context);
    }

    /**
     * Private, so it does not override the parent's private initViews; both run, the parent's
     * first.
     */
    private void initViews(Context context) {
        line1Text.setTextAppearance(context, R.style.ItemChecklistLine1NewStyle);
    }
}
