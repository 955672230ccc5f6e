/*
 * A ViewPager whose swipe paging can be switched off and starts switched on. While pagingEnabled
 * is false, both touch handlers return false without calling the base class, so drags neither
 * intercept child touches nor turn pages. Page changes made in code through setCurrentItem are not
 * affected.
 */
package com.dalvetia.goldilocks.ui.viewpagers;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class ViewPager extends androidx.viewpager.widget.ViewPager {

    private boolean pagingEnabled;

    public ViewPager(Context context) {
        super(context);
        pagingEnabled = true;
    }

    public ViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        pagingEnabled = true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The && short-circuits, so while paging is disabled the base class never sees the event
        // and keeps no drag state from it.
        return pagingEnabled && super.onTouchEvent(event);

    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return pagingEnabled && super.onInterceptTouchEvent(event);
    }

    public void setPagingEnabled(boolean enabled) {
        pagingEnabled = enabled;
    }

}
