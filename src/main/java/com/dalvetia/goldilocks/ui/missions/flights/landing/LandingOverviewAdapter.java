/*
 * Lists landing strips as rows with a name, a radio button and a "more" button, and forwards row
 * actions to the LandingActionListener given to the constructor. getView reuses recycled rows
 * through a holder kept in the view tag, and the holder's bind rewires every listener for the
 * strip the row now shows. The "more" button opens a popup menu whose choice arrives later in
 * onMenuItemClick. The strip the menu concerns is kept in selectedLanding between those two calls,
 * and while it is set no second popup opens.
 */
package com.dalvetia.goldilocks.ui.missions.flights.landing;

import android.content.Context;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;

import com.delair.delairflightdeck.R;
import com.dalvetia.goldilocks.logging.LogManager;
import com.dalvetia.goldilocks.models.zone.LandingStrip;
import com.dalvetia.goldilocks.models.zone.Zone;

final class LandingOverviewAdapter extends ArrayAdapter<LandingStrip> implements PopupMenu.OnMenuItemClickListener {
    /**
     * Callbacks the host receives for row actions; each one is given the strip shown in the row
     * the user acted on.
     */
    interface LandingActionListener {
        void centerOnLanding(Zone landing);

        void setLandingChecked(Zone landing, boolean checked);

        void requestDelete(Zone landing);
    }

    /**
     * Strip whose popup menu is open, or null when none is. Only showPopupMenu sets it, and it is
     * cleared when a menu item is handled or the menu is dismissed, so it also acts as the guard
     * against opening two menus at once.
     */
    private Zone selectedLanding;

    private Context context;
    /**
     * May be null; every call to it below is checked first.
     */
    private LandingActionListener listener;

    LandingOverviewAdapter(Context context, LandingActionListener listener) {
        super(context, R.layout.item_select_landing);
        this.context = context;
        this.listener = listener;
        selectedLanding = null;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LandingItemHolder holder;

        // A null convertView means the list has no recycled row to offer, so a row is inflated and
        // its child views are looked up once and cached in the tag; otherwise the cached holder is
        // reused without further lookups.
        if (convertView == null) {
            convertView = View.inflate(context, R.layout.item_select_landing, null);

            holder = new LandingItemHolder();
            holder.rootView = convertView.findViewById(R.id.mission_prep_landing_group_item_root_view);
            holder.textView = convertView.findViewById(R.id.mission_prep_landing_group_item_text_view);
            holder.moreButton = convertView.findViewById(R.id.icon_more_actions);
            holder.radioButton = convertView.findViewById(R.id.mission_prep_landing_group_item_radio_button);

            convertView.setTag(holder);
        } else {
            holder = (LandingItemHolder) convertView.getTag();
        }

        // Binding runs on every call, recycled or not, because a reused row still carries the
        // listeners and checked state of the strip it showed before.
        holder.bind(getItem(position));
        return convertView;
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        // Both handled items log, call the listener only when one is set, then clear
        // selectedLanding so a new popup can open; any other id returns false to report the click
        // as not handled.
        switch (item.getItemId()) {
            case R.id.menu_delete:
                if (this.listener != null) {
                    LogManager.getInstance().log("LandingOverviewAdapter", LogManager.LogCategory.UI, "Clicked delete on " + selectedLanding.getName());
                    this.listener.requestDelete(selectedLanding);
                }
                selectedLanding = null;
                return true;
            case R.id.menu_center:
                if (this.listener != null) {
                    LogManager.getInstance().log("LandingOverviewAdapter", LogManager.LogCategory.UI, "Clicked center on " + selectedLanding.getName());
                    this.listener.centerOnLanding(selectedLanding);
                }
                selectedLanding = null;
                return true;
            default:
                return false;
        }
    }

    private void setLandingChecked(Zone mission, boolean checked) {
        if (this.listener != null) {
            this.listener.setLandingChecked(mission, checked);
        }
    }

    private void showPopupMenu(View view, Zone landing) {
        // Taps are ignored while another menu's strip is still held, so selectedLanding cannot be
        // replaced while the user is choosing.
        if (selectedLanding == null) {
            selectedLanding = landing;
            PopupMenu popupMenu = new PopupMenu(this.context, view);
            MenuInflater inflater = popupMenu.getMenuInflater();
            popupMenu.setOnMenuItemClickListener(this);
            // Dismissing without choosing also clears the held strip; without this, the guard
            // above would block every later popup.
            popupMenu.setOnDismissListener(new PopupMenu.OnDismissListener() {
                @Override
                public void onDismiss(PopupMenu menu) {
                    selectedLanding = null;
                }
            });

            inflater.inflate(R.menu.menu_pop_up_landing_item_more_actions, popupMenu.getMenu());
            popupMenu.show();
        }
    }

    private class LandingItemHolder {
        //Fields
        private View rootView;
        private TextView textView;
        private ImageButton moreButton;
        private RadioButton radioButton;

        void bind(final Zone landing) {
            //Set up fields
            textView.setText(landing.getName().trim());
            //the logic to make the button respond to click events is in the root view of the item
            //so we just disable it
            textView.setClickable(false);
            // The activated state mirrors the strip's selection so the row can be drawn as
            // highlighted.
            rootView.setActivated(landing.isSelected());

            //Landing "more" button
            moreButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showPopupMenu(v, landing);
                }
            });

            //Landing radio button
            radioButton.setOnCheckedChangeListener(null);
            // The previous listener was removed just above, so setting the checked state for this
            // strip does not fire the listener left over from the strip the row showed before.
            radioButton.setChecked(landing.isSelected());
            // The radio button takes no taps itself; the row's root view toggles it instead.
            radioButton.setClickable(false);

            //Clicking on root view toggles the radio button
            rootView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A row tap sets the radio to the opposite of the strip's current selection;
                    // the listener attached below turns that change into a setLandingChecked call,
                    // which is how a tap reaches the host.
                    radioButton.setChecked(!landing.isSelected());
                }
            });

            // Attached only after setChecked, so only changes that come after binding are
            // forwarded.
            radioButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    setLandingChecked(landing, isChecked);
                }
            });

            // Every control in the row follows isShared, so a strip for which it is false is shown
            // but takes no taps, menu or selection.
            boolean enabled = landing.isShared();
            rootView.setEnabled(enabled);
            textView.setEnabled(enabled);
            moreButton.setEnabled(enabled);
            radioButton.setEnabled(enabled);

        }
    }
}
