/*
 * A vertical LinearLayout that holds the tab views and paints the selection behind them. For the
 * selected child it draws a narrow coloured bar at a left margin, then a divider-coloured band to
 * its right, reaching the menu width. setScrollPosition stores the page and how far the drag has
 * moved toward the next tab. onDraw uses that to interpolate the band's top and bottom and to
 * blend its colour. Colours cycle through the list given to setIndicatorColors, which starts as
 * the single accent colour.
 */
package com.dalvetia.goldilocks.ui.viewpagers;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import androidx.core.content.ContextCompat;

import com.delair.delairflightdeck.R;

class TabIndicatorView extends LinearLayout {

    private static class IndicatorColors {

        /**
         * Colours repeat by position: with three colours, position 5 uses index 2.
         */
        private int[] colors;

        public final int getColorForPosition(int position) {
            return colors[position % colors.length];
        }

        void setColors(int... colors) {
            this.colors = colors;
        }

    }

    //  Set at runtime.
    private float selectorMarginLeft;
    private float selectorWidth;

    private int selectedPosition;
    private float positionOffset;

    private final IndicatorColors indicatorColors;
    private final Paint selectorPaint;
    private final Paint dividerPaint;

    TabIndicatorView(Context context) {
        this(context, null);
    }

    TabIndicatorView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // ViewGroups skip onDraw by default, so this is needed for the selection to be painted at
        // all.
        setWillNotDraw(false);
        setOrientation(LinearLayout.VERTICAL);

        indicatorColors = new IndicatorColors();
        indicatorColors.setColors(ContextCompat.getColor(getContext(), R.color.colorAccent));

        selectorPaint = new Paint();
        dividerPaint = new Paint();
        dividerPaint.setColor(ContextCompat.getColor(getContext(), R.color.grey_200));

        selectorWidth = getResources().getDimensionPixelSize(R.dimen.checklist_sliding_selector_width);
        selectorMarginLeft = getResources().getDimensionPixelSize(R.dimen.checklist_sliding_selector_margin_left);
    }

    void setIndicatorColors(int... colors) {
        indicatorColors.setColors(colors);
        invalidate();
    }

    void setScrollPosition(int position, float positionOffset) {
        selectedPosition = position;
        this.positionOffset = positionOffset;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {

        if (getChildCount() > 0) {
            // selectedPosition must index an existing child; SlidingTabLayout passes only
            // positions it has checked against the strip's child count.
            View selectedTitle = getChildAt(selectedPosition);
            int top = selectedTitle.getTop();
            int bottom = selectedTitle.getBottom();
            int color = indicatorColors.getColorForPosition(selectedPosition);

            if (positionOffset > 0f && selectedPosition < (getChildCount() - 1)) {
                //  Blend in the color of the next tab only if we're not on the last tab.
                int nextColor = indicatorColors.getColorForPosition(selectedPosition + 1);
                if (color != nextColor) {
                    // The colour moves toward the next tab's colour as the offset grows: at 0.25
                    // it is 25 percent next and 75 percent current.
                    color = blendColors(nextColor, color, positionOffset);
                }

                //  Draw the selection partway between the tabs.
                View nextTitle = getChildAt(selectedPosition + 1);
                // For example, a current top of 0 and a next top of 100 at offset 0.25 give a band
                // top of 25.
                top = (int) (positionOffset * nextTitle.getTop() + (1f - positionOffset) * top);
                bottom = (int) (positionOffset * nextTitle.getBottom() + (1f - positionOffset) * bottom);
            }

            selectorPaint.setColor(color);

            canvas.drawRect(selectorMarginLeft, top, selectorMarginLeft + selectorWidth, bottom, selectorPaint);
            canvas.drawRect(selectorMarginLeft + selectorWidth, top, getResources().getDimensionPixelSize(R.dimen.vertical_viewpager_left_menu_width), bottom, dividerPaint);

        }

    }

    /**
     * Each RGB channel is mixed linearly. Alpha is not carried over, because Color.rgb returns an
     * opaque colour.
     */
    private static int blendColors(int color1, int color2, float ratio) {
        final float inverseRatio = 1f - ratio;
        float r = (Color.red(color1) * ratio) + (Color.red(color2) * inverseRatio);
        float g = (Color.green(color1) * ratio) + (Color.green(color2) * inverseRatio);
        float b = (Color.blue(color1) * ratio) + (Color.blue(color2) * inverseRatio);
        return Color.rgb((int) r, (int) g, (int) b);
    }

}
