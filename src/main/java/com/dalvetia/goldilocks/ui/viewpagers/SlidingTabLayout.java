/*
 * A vertically scrolling list of tabs kept in step with a ViewPager. setViewPager builds one tab
 * per adapter page inside a TabIndicatorView strip and registers an inner page listener. That
 * listener moves the strip's selection bar, marks the selected title, scrolls the list while pages
 * move, and forwards each event to the optional outside listener. Clicking a tab sets the pager's
 * current item. setTabResources has to come before setViewPager because tabs are built at that
 * point, and setTabStatus depends on the icon id given there.
 */
package com.dalvetia.goldilocks.ui.viewpagers;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;

import com.delair.delairflightdeck.R;
import com.dalvetia.goldilocks.ui.checklists.newpreflight.commons.ChecklistStatus;

import java.util.Locale;

public class SlidingTabLayout extends ScrollView {

    public interface OnTabItemClickListener {
        void onTabClick();
    }

    private int tabIconId;
    private int tabLayoutId;
    private int tabTitleId;
    /**
     * A fixed dimension that scrollToTab leaves above the selected tab, so the tab before it stays
     * partly visible.
     */
    private int tabHeight;

    private androidx.viewpager.widget.ViewPager.OnPageChangeListener pageChangeListener;
    private OnTabItemClickListener itemClickListener;

    private final TabIndicatorView tabStrip;
    private androidx.viewpager.widget.ViewPager viewPager;
    private InternalPageListener internalPageListener;

    public SlidingTabLayout(Context context) {
        this(context, null);
    }

    public SlidingTabLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SlidingTabLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Fill-viewport stretches the strip to the full height when the tabs are shorter than the
        // list.
        setFillViewport(true);
        tabHeight = context.getResources().getDimensionPixelSize(R.dimen.min_height_item_left_menu);

        // Create the tab strip
        tabStrip = new TabIndicatorView(context);
        addView(tabStrip);
    }

    public void setSelectedIndicatorColors(int... colors) {
        tabStrip.setIndicatorColors(colors);
    }

    public void setOnPageChangeListener(androidx.viewpager.widget.ViewPager.OnPageChangeListener listener) {
        this.pageChangeListener = listener;
    }

    public void setOnItemClickListener(OnTabItemClickListener listener) {
        this.itemClickListener = listener;
    }

    public void setTabResources(int layoutId, int titleId, int iconId) {
        this.tabLayoutId = layoutId;
        this.tabTitleId = titleId;
        this.tabIconId = iconId;
    }

    public void setViewPager(androidx.viewpager.widget.ViewPager viewPager) {
        // Old tabs and the old listener are dropped before rebinding, so a second call does not
        // leave duplicate tabs or callbacks. Passing null just clears everything.
        this.tabStrip.removeAllViews();
        if (this.viewPager != null && internalPageListener != null) {
            this.viewPager.removeOnPageChangeListener(internalPageListener);
        }

        this.viewPager = viewPager;
        if (viewPager != null) {
            internalPageListener = new InternalPageListener();
            viewPager.addOnPageChangeListener(internalPageListener);
            populateTabs();
        }
    }

    /**
     * Used for each page when no custom tab layout id has been set.
     */
    protected TextView createDefaultTabView(Context context) {
        TextView textView = new TextView(context);
        textView.setGravity(Gravity.CENTER);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        textView.setTypeface(Typeface.DEFAULT_BOLD);

        TypedValue outValue = new TypedValue();
        getContext().getTheme().resolveAttribute(android.R.attr.selectableItemBackground, outValue, true);
        textView.setBackgroundResource(outValue.resourceId);

        int padding = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, getResources().getDisplayMetrics()));
        textView.setPadding(padding, padding, padding, padding);

        return textView;
    }

    private class InternalPageListener implements androidx.viewpager.widget.ViewPager.OnPageChangeListener {
        private int scrollState;

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            int tabStripChildCount = tabStrip.getChildCount();
            // Positions outside the strip are ignored, so the strip and the title lookups below
            // never index a missing child.
            if ((tabStripChildCount == 0) || (position < 0) || (position >= tabStripChildCount)) {
                return;
            }

            tabStrip.setScrollPosition(position, positionOffset);

            updateSelectedTitle(position);

            // The scroll follows the drag by a fraction of the current tab's height. For example,
            // an offset of 0.5 on an 80 px tab adds 40 px.
            int yScroll = 0;
            View selectedChild = tabStrip.getChildAt(position);
            if (selectedChild != null) {
                yScroll = (int) (positionOffset * selectedChild.getHeight());
            }

            scrollToTab(position, yScroll);

            if (pageChangeListener != null) {
                pageChangeListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
            }

        }

        void updateSelectedTitle(int position) {
            // A tab without a view with tabTitleId (such as a default tab) uses the whole tab.
            // Clearing all titles first leaves exactly one selected.
            for (int i = 0; i < tabStrip.getChildCount(); i++) {
                titleOf(tabStrip.getChildAt(i)).setSelected(false);
            }
            View selectedTab = tabStrip.getChildAt(position);
            titleOf(selectedTab).setSelected(true);
        }

        private View titleOf(View tab) {
            View title = tab.findViewById(tabTitleId);
            return title != null ? title : tab;
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            // Stored so that onPageSelected moves the indicator only when the pager is idle; during a drag
            // onPageScrolled already moves it.
            scrollState = state;

            if (pageChangeListener != null) {
                pageChangeListener.onPageScrollStateChanged(state);
            }
        }

        @Override
        public void onPageSelected(int position) {
            if (scrollState == androidx.viewpager.widget.ViewPager.SCROLL_STATE_IDLE) {
                // Titles are not re-marked here; that happens only in onPageScrolled.
                tabStrip.setScrollPosition(position, 0f);
                scrollToTab(position, 0);
            }

            if (pageChangeListener != null) {
                pageChangeListener.onPageSelected(position);
            }
        }

    }

    /**
     * The pager must already have an adapter. All tabs share one click listener, which finds the
     * tapped tab by its position in the strip.
     */
    private void populateTabs() {
        PagerAdapter adapter = viewPager.getAdapter();
        TabClickListener tabClickListener = new TabClickListener();
        for (int i = 0; i < adapter.getCount(); i++) {
            View tabView = null;
            TextView tabTitleView = null;

            //  Check to see if custom tab layout is provided...
            if (tabLayoutId != 0) {
                //  Inflate the view (ignoring the attach-to-root)...
                tabView = LayoutInflater.from(getContext()).inflate(tabLayoutId, tabStrip, false);
                //  tabTitleId is the ID you assigned to the text item in your custom tab layout...
                tabTitleView = tabView.findViewById(tabTitleId);
                // When an icon id is set, every custom tab must contain an IconTab with that id.
                // Its number is the page index plus one, formatted in the default locale.
                if (tabIconId != 0) {
                    IconTab iconTab = tabView.findViewById(tabIconId);
                    iconTab.setNumber(String.format(Locale.getDefault(), "%d", i + 1));
                    iconTab.setStatus(ChecklistStatus.NEUTRAL);
                }
            }

            // If custom tab layout was not provided (or failed) provide a default...
            if (tabView == null) {
                tabView = createDefaultTabView(getContext());
            }
            // If we didn't find a view for the tabTitleView, and our  tab implements textview,
            // then default to the whole tab.
            if (tabTitleView == null && TextView.class.isInstance(tabView)) {
                tabTitleView = (TextView) tabView;
            }

            // A custom title is only overwritten when the adapter provides one; otherwise the
            // layout's own text stays.
            if (adapter.getPageTitle(i) != null && tabTitleView != null) {
                tabTitleView.setText(adapter.getPageTitle(i));
            }

            tabView.setOnClickListener(tabClickListener);

            tabStrip.addView(tabView);
        }
    }

    private class TabClickListener implements OnClickListener {
        @Override
        public void onClick(View v) {
            // The tab is matched by identity against the strip's children. The first match selects
            // that page and notifies the click listener once.
            for (int i = 0; i < tabStrip.getChildCount(); i++) {
                if (v == tabStrip.getChildAt(i)) {
                    viewPager.setCurrentItem(i);
                    if (itemClickListener != null) {
                        itemClickListener.onTabClick();
                    }
                    return;
                }
            }
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        if (viewPager != null) {
            // Scroll positions are lost before attachment, so the list is re-aligned to the
            // current page here.
            scrollToTab(viewPager.getCurrentItem(), 0);
        }
    }

    /**
     * The position must be a valid tab index, and that tab must contain an IconTab with the id
     * given to setTabResources.
     */
    public void setTabStatus(int position, ChecklistStatus status) {
        IconTab iconTab = tabStrip.getChildAt(position).findViewById(tabIconId);
        iconTab.setStatus(status);
    }

    /**
     * Scrolls so the tab sits tabHeight below the top of the list. The first tab at rest is the
     * exception and goes to the very top. For example, a tab top of 400 with tabHeight 60 scrolls
     * to 340, while tab 0 at offset 0 scrolls to 0.
     */
    private void scrollToTab(int tabIndex, int positionOffset) {
        final int tabStripChildCount = tabStrip.getChildCount();
        if ((tabStripChildCount == 0) || (tabIndex < 0) || (tabIndex >= tabStripChildCount)) {
            return;
        }

        View selectedChild = tabStrip.getChildAt(tabIndex);
        if (selectedChild != null) {
            int yScroll = selectedChild.getTop() + positionOffset;
            if (tabIndex > 0 || positionOffset > 0) {
                yScroll -= tabHeight;
            }
            scrollTo(0, yScroll);
        }
    }

}
