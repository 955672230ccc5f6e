/*
 * A tab header made of an icon and a number, inflated from icon_tab_layout. setStatus swaps the
 * icon for each checklist status. NEUTRAL shows a circle drawable with the number visible. OK,
 * ERROR and WARNING show a tinted check or warning icon and hide the number. setNumber only sets
 * the text, so whether it is seen depends on the last status set.
 */
package com.dalvetia.goldilocks.ui.viewpagers;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.delair.delairflightdeck.R;
import com.dalvetia.goldilocks.helpers.GeoUtils;
import com.dalvetia.goldilocks.ui.checklists.newpreflight.commons.ChecklistStatus;

public class IconTab extends RelativeLayout {

    private ImageView icon;
    private TextView numberText;

    public IconTab(Context context) {
        super(context);
        init(context);
    }

    public IconTab(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public IconTab(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    public IconTab(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context);
    }

    /**
     * inflate attaches the layout to this view, so the lookups below search the new children.
     */
    private void init(Context context) {
        inflate(context, R.layout.icon_tab_layout, this);
        icon = findViewById(R.id.icon_tab_image);
        numberText = findViewById(R.id.icon_tab_tv_number);
    }

    public void setStatus(ChecklistStatus status) {
        // There is no default branch, so a status outside these four cases leaves the icon as it
        // was. A null status throws a NullPointerException from the switch.
        switch (status) {
            case NEUTRAL:
                icon.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.checklist_circle_icon_tab));
                numberText.setVisibility(VISIBLE);
                break;
            case OK:
                icon.setImageDrawable(GeoUtils.tintDrawable(getContext(), R.drawable.ic_check_circle_white_24dp, ContextCompat.getColor(getContext(), R.color.ok_checklist)));
                numberText.setVisibility(GONE);
                break;
            // ERROR and WARNING use the same warning drawable and differ only in their tint
            // colour.
            case ERROR:
                icon.setImageDrawable(GeoUtils.tintDrawable(getContext(), R.drawable.ic_warning_white_24dp, ContextCompat.getColor(getContext(), R.color.error_icon_checklist)));

                numberText.setVisibility(GONE);
                break;
            case WARNING:
                icon.setImageDrawable(GeoUtils.tintDrawable(getContext(), R.drawable.ic_warning_white_24dp, ContextCompat.getColor(getContext(), R.color.orange_full)));

                numberText.setVisibility(GONE);
                break;
        }
    }

    public void setNumber(String number) {
        numberText.setText(number);
    }
}
