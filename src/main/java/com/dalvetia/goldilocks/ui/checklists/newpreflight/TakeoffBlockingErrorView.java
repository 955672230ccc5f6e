/*
 * Compound view for a takeoff-blocking error: a vertical, red-bordered, padded box with a message
 * and an OK button inflated from a layout. Every constructor calls initViews, so setText and
 * setOkBtnClickListener work whichever constructor created the view.
 */
package com.dalvetia.goldilocks.ui.checklists.newpreflight;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.delair.delairflightdeck.R;

public class TakeoffBlockingErrorView extends LinearLayout {

    private TextView errorText;
    private Button okButton;

    public TakeoffBlockingErrorView(Context context) {
        super(context);

        initViews(context);
    }

    public TakeoffBlockingErrorView(Context context, AttributeSet attrs) {
        super(context, attrs);

        initViews(context);
    }

    public TakeoffBlockingErrorView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        initViews(context);
    }

    public TakeoffBlockingErrorView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);

        initViews(context);
    }

    private void initViews(Context context) {
        // Inflating with this as the root attaches the layout's children directly to this
        // LinearLayout, which lets the findViewById calls below find them.
        inflate(context, R.layout.view_blocking_takeoff_error, this);

        setOrientation(VERTICAL);

        setBackgroundResource(R.drawable.background_red_border);

        // One dimension gives the same padding on all four sides.
        int padding = getResources().getDimensionPixelSize(R.dimen.checklist_space_between_title_and_content);
        setPadding(padding, padding, padding, padding);

        okButton = findViewById(R.id.btn_ok_blocking_error);
        errorText = findViewById(R.id.tv_blocking_error);
    }

    public void setText(String text) {
        errorText.setText(text);
    }

    public void setOkBtnClickListener(View.OnClickListener clickListener) {
        okButton.setOnClickListener(clickListener);
    }
}
