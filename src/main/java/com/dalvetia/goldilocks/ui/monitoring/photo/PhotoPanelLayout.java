/*
 * Vertical panel holding a tab bar linked to a pager of photo pages, plus a close button that
 * toggles the panel's visibility. The pager has no content until setupPages is called. Each call
 * builds a new adapter and moves the tab-selection listener over to it.
 */
package com.dalvetia.goldilocks.ui.monitoring.photo;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.delair.delairflightdeck.R;
import com.dalvetia.goldilocks.ui.viewpagers.ViewPager;
import com.google.android.material.tabs.TabLayout;

public class PhotoPanelLayout extends LinearLayout {

    private ViewPager viewPager;
    private TabLayout tabLayout;
    private PhotoPagerAdapter pagerAdapter;

    public PhotoPanelLayout(Context context) {
        super(context);
        initViews();
    }

    public PhotoPanelLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public PhotoPanelLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    public PhotoPanelLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initViews();
    }

    private void initViews() {
        inflate(getContext(), R.layout.photo_panel_layout, this);
        setOrientation(VERTICAL);

        // Views
        ImageButton closeButton = (ImageButton)findViewById(R.id.btn_close);
        tabLayout = (TabLayout)findViewById(R.id.tabs);
        viewPager = (ViewPager)findViewById(R.id.view_pager);

        // Setup
        closeButton.setOnClickListener(this::toggleVisibility);
        viewPager.setPagingEnabled(false);

        // The tab bar takes its tab titles from the adapter's page titles and rebuilds them when
        // setupPages installs a new adapter.
        tabLayout.setupWithViewPager(viewPager);
    }

    private void toggleVisibility(View v) {
        // Only VISIBLE goes to GONE; GONE or INVISIBLE both become VISIBLE.
        int newVisibility = getVisibility() == VISIBLE ? GONE : VISIBLE;
        setVisibility(newVisibility);
    }

    public void setupPages(int cameraIndex, PhotoModeConfig modeConfig) {
        // The old adapter is detached from the tab bar first, so that it and its cached preview
        // page stop reacting to tab selections.
        if (pagerAdapter != null) {
            tabLayout.removeOnTabSelectedListener(pagerAdapter);
        }
        pagerAdapter = new PhotoPagerAdapter(viewPager, cameraIndex, modeConfig);
        viewPager.setAdapter(pagerAdapter);
        tabLayout.addOnTabSelectedListener(pagerAdapter);
    }
}
