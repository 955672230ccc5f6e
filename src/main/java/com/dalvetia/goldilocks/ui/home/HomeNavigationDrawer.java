/*
 * A LinearLayout that inflates the home navigation drawer layout into itself, wires its four text
 * items to one shared click listener and keeps at most one of them marked selected. A click goes
 * through onItemClick to notifyItemSelected, which moves the selection and then reports the
 * clicked view id to the registered listener. refreshSelection marks each item by comparing its id
 * with selectedId, so setSelectedId can also be called from outside to sync the highlight. Every
 * constructor ends in setupViews, which starts with the first item selected.
 */
package com.dalvetia.goldilocks.ui.home;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.delair.delairflightdeck.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Navigation drawer view of the home screen.
 */

public class HomeNavigationDrawer extends LinearLayout {
    private OnNavItemClickListener navItemListener;
    /**
     * The four items in layout order; refreshSelection walks this list, so an item must be added
     * here to take part in the highlight.
     */
    private List<TextView> navItems = new ArrayList<>();
    /**
     * View id of the highlighted item; an id that matches no item leaves every item unselected.
     */
    private int selectedId;

    public HomeNavigationDrawer(Context context) {
        super(context);
        setupViews();
    }

    public HomeNavigationDrawer(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);

        setupViews();
    }

    public HomeNavigationDrawer(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        setupViews();
    }

    public HomeNavigationDrawer(Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);

        setupViews();
    }

    /**
     * As a field initializer this runs after the super constructor returns but before the
     * constructor body, so it is already set when setupViews attaches it.
     */
    private @NonNull
    final OnClickListener clickListener = (v) -> onItemClick(v);

    private void onItemClick(@NonNull View v) {
        notifyItemSelected(v.getId());
    }

    private void setupViews() {
        inflate(getContext(), R.layout.navigation_drawer_home, this);

        TextView myMissionsView = findViewById(R.id.home_nav_drawer_my_missions);
        TextView maintenanceView = findViewById(R.id.home_nav_drawer_maintenance);
        TextView settingsView = findViewById(R.id.home_nav_drawer_settings);
        TextView aboutView = findViewById(R.id.home_nav_drawer_about);

        myMissionsView.setOnClickListener(clickListener);
        maintenanceView.setOnClickListener(clickListener);
        settingsView.setOnClickListener(clickListener);
        aboutView.setOnClickListener(clickListener);

        navItems.add(myMissionsView);
        navItems.add(maintenanceView);
        navItems.add(settingsView);
        navItems.add(aboutView);

        final int myMissionsViewId = myMissionsView.getId();
        // The drawer always opens with the first item highlighted until setSelectedId or a click
        // changes it.
        setSelectedId(myMissionsViewId);
    }

    public void setSelectedId(final int selectedId) {
        this.selectedId = selectedId;
        refreshSelection();
    }

    public void setOnNavItemClickListener(@Nullable OnNavItemClickListener listener) {
        navItemListener = listener;
    }

    /**
     * With no listener registered a click does nothing at all, not even a change of highlight; the
     * selection is updated before the callback so the listener sees the new highlight.
     */
    private void notifyItemSelected(final int id) {
        if (navItemListener != null) {
            // update selection
            setSelectedId(id);

            // and notify listener
            navItemListener.onNavItemClick(id);
        }
    }

    private void refreshSelection() {
        for (TextView navItem : navItems) {
            // Comparing ids means at most one item is selected at a time; the previous item is
            // cleared in the same pass.
            navItem.setSelected(navItem.getId() == selectedId);
        }
    }

    public interface OnNavItemClickListener {
        void onNavItemClick(final int id);
    }
}
