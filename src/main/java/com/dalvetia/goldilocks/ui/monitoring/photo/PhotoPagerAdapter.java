/*
 * Supplies the pages of the photo panel's pager: info at position 0, preview at 1 and, only when
 * the config enables settings, capture settings at 2. Each page view is built once, kept in a
 * field, and reused whenever the pager instantiates that position again, with info and preview
 * refreshed from the config on each reuse. The adapter also listens to the tab bar, so that
 * selecting the preview tab asks an already built preview page to schedule a scroll.
 */
package com.dalvetia.goldilocks.ui.monitoring.photo;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.delair.delairflightdeck.R;
import com.dalvetia.goldilocks.models.picture.PictureFileStore;
import com.dalvetia.goldilocks.ui.monitoring.photo.info.PhotoInfoLayout;
import com.dalvetia.goldilocks.ui.monitoring.photo.preview.PicturePreviewLayout;
import com.dalvetia.goldilocks.ui.monitoring.photo.settings.CaptureSettingsView;
import com.google.android.material.tabs.TabLayout;

/**
 * Paged adapter for the bottom pager of the {@link PhotoPanelLayout}
 */
public class PhotoPagerAdapter extends PagerAdapter implements TabLayout.OnTabSelectedListener {

    private final ViewPager viewPager;
    private final PhotoModeConfig modeConfig;
    private PicturePreviewLayout previewLayout = null;
    private CaptureSettingsView settingsLayout = null;
    private final int cameraIndex;
    private PhotoInfoLayout infoLayout = null;

    /**
     * The camera index is fixed for the adapter's lifetime, so a different camera index needs a
     * new adapter.
     */
    PhotoPagerAdapter(ViewPager viewPager, int initialCameraIndex, PhotoModeConfig modeConfig) {
        this.viewPager = viewPager;
        this.cameraIndex = initialCameraIndex;
        this.modeConfig = modeConfig;
    }

    @Override
    public int getCount() {

        //if settings are enabled for this model, show all 3 panels, else only the info and preview panels
        if(modeConfig.getSettings()) {
            return 3;
        }
        return 2;

    }

    @Override
    public Object instantiateItem(ViewGroup collection, int position) {
        View v;
        Context ctxt = viewPager.getContext();
        switch (position) {
            case 0:
            // The default shares the info case, so any position outside 0 to 2 shows the info
            // page.
            default: //show the info layer
                if (infoLayout == null) {
                    infoLayout = new PhotoInfoLayout(ctxt);
                }
                infoLayout.setPhotoState(modeConfig);
                v = infoLayout;
                break;
            case 1:
                if (previewLayout == null) {
                    previewLayout = new PicturePreviewLayout(ctxt);
                }
                // On each instantiation the preview gets the current camera index and config,
                // leaves calibration mode, and has its picture list reloaded from
                // PictureFileStore.
                previewLayout.updateMode(cameraIndex, modeConfig);
                previewLayout.setInCalibrationMode(false);
                previewLayout.setPictureList(PictureFileStore.listPictures(false));
                v = previewLayout;
                break;
            case 2:
                if (settingsLayout == null) {
                    settingsLayout = new CaptureSettingsView(ctxt);
                }

                v = settingsLayout;
                break;

        }

        // Each page fills the pager's width and wraps its content in height.
        v.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        // The view itself is returned as the page key, which isViewFromObject compares by identity
        // and destroyItem removes from the container, while the cached field keeps it for reuse.
        collection.addView(v);
        return v;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        Context ctxt = viewPager.getContext();
        switch (position) {
            case 0:
                return ctxt.getString(R.string.photo_tab_info);
            case 1:
                return ctxt.getString(R.string.photo_tab_preview);
            case 2:
                return ctxt.getString(R.string.settings);
            default:
                return ctxt.getString(R.string.photo_tab_info);
        }
    }

    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        // The preview field stays null until position 1 has been instantiated once, so an earlier
        // selection does nothing.
        if (tab.getPosition() == 1 && previewLayout != null) {
            previewLayout.scheduleScroll();
        }
    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {

    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {

    }

    @Override
    public boolean isViewFromObject(View view, Object o) {
        return view == o;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View)object);
    }
}
