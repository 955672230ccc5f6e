/*
 * A read-only checklist row that shows a status as an indeterminate spinner or a tinted icon, plus
 * two text lines and a help button hidden until a listener is set. Callers push ChecklistDataItem
 * values to setState. The status chooses between spinner and icon and sets the second line's
 * colour, and the message decides whether that line shows at all. New rows start in WAITING_DRONE
 * with no message, so a fresh row shows a spinner and only its first line.
 */
package com.dalvetia.goldilocks.ui.checklists.commons;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.delair.delairflightdeck.R;
import com.dalvetia.goldilocks.helpers.GeoUtils;

public class ChecklistItemView extends RelativeLayout {

    private ImageView stateIcon;
    private ProgressBar progressBar;
    private TextView line1Text;
    private TextView line2Text;
    private ImageButton helpButton;

    public ChecklistItemView(Context context) {
        super(context);
        initViews(context);
    }

    public ChecklistItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    public ChecklistItemView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context);
    }

    public ChecklistItemView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initViews(context);
    }

    private void initViews(Context context) {
        inflate(context, R.layout.item_checklist_basic, this);

        stateIcon = findViewById(R.id.checklist_item_icon_state);
        progressBar = findViewById(R.id.checklist_item_progress_indeterminate);
        line1Text = findViewById(R.id.checklist_item_line1);
        line2Text = findViewById(R.id.checklist_item_line2);
        helpButton = findViewById(R.id.checklist_item_icon_help);

        // Hidden until setOnHelpClickListener makes it visible.
        helpButton.setVisibility(GONE);

        // A clickable view handles touches itself, so taps on the row do not pass through to its
        // parent even without a click listener.
        setClickable(true);

        setState(new ChecklistDataItem(ChecklistStatus.WAITING_DRONE));
    }

    public void setState(ChecklistDataItem state) {
        // A null item is ignored and the row keeps its current look; a non-null item whose status
        // is null throws NullPointerException from the switch below.
        if (state == null) return;

        switch (state.status) {
            case WAITING_DRONE:
                progressBar.setVisibility(VISIBLE);
                // INVISIBLE, unlike GONE, keeps the icon's space in the layout while the spinner
                // shows.
                stateIcon.setVisibility(INVISIBLE);
                line2Text.setTextColor(GeoUtils.getThemeColor(getContext(), android.R.attr.textColorPrimary));
                break;
            case OK:
                progressBar.setVisibility(GONE);
                stateIcon.setVisibility(VISIBLE);
                // The white drawable is tinted with a colour resource, so one icon serves several
                // states.
                stateIcon.setImageDrawable(GeoUtils.tintDrawable(getContext(), R.drawable.ic_check_white_48dp, androidx.core.content.ContextCompat.getColor(getContext(), R.color.ok_checklist)));
                line2Text.setTextColor(GeoUtils.getThemeColor(getContext(), android.R.attr.textColorPrimary));
                break;
            case ERROR:
                progressBar.setVisibility(GONE);
                stateIcon.setVisibility(VISIBLE);
                stateIcon.setImageDrawable(GeoUtils.tintDrawable(getContext(), R.drawable.ic_warning_white_36dp, androidx.core.content.ContextCompat.getColor(getContext(), R.color.error_icon_checklist)));
                // For ERROR the text uses its own error colour, while WARNING below reuses the
                // icon colour for the text.
                line2Text.setTextColor(androidx.core.content.ContextCompat.getColor(getContext(), R.color.error_text_checklist));
                break;
            case WARNING:
                progressBar.setVisibility(GONE);
                stateIcon.setVisibility(VISIBLE);
                stateIcon.setImageDrawable(GeoUtils.tintDrawable(getContext(), R.drawable.ic_warning_white_36dp, androidx.core.content.ContextCompat.getColor(getContext(), R.color.warning_icon_checklist)));
                line2Text.setTextColor(androidx.core.content.ContextCompat.getColor(getContext(), R.color.warning_icon_checklist));
                break;
            // Shows neither spinner nor icon, and the second line in the accent colour marks that
            // the user has to act.
            case WAITING_USER_ACTION:
                progressBar.setVisibility(GONE);
                stateIcon.setVisibility(INVISIBLE);
                line2Text.setTextColor(androidx.core.content.ContextCompat.getColor(getContext(), R.color.colorAccent));
                break;
        }

        // Set message
        if (state.message == null) {
            line2Text.setVisibility(GONE);
        } else {
            line2Text.setVisibility(VISIBLE);
            line2Text.setText(state.message);
        }
    }

    // Properties

    public void setOnHelpClickListener(OnClickListener onClickListener) {
        helpButton.setVisibility(VISIBLE);
        helpButton.setOnClickListener(onClickListener);
    }

    public TextView getLine1Text() {
        return line1Text;
    }

    public TextView getLine2Text() {
        return line2Text;
    }

    public ImageButton getHelpButton() {
        return helpButton;
    }

}
