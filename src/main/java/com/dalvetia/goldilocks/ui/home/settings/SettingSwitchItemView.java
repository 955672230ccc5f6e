/*
 * A reusable settings row that stacks a title, a description, a help button and a switch in a
 * vertical LinearLayout. Every constructor runs init, which inflates the row's layout, caches its
 * child views and fills the title and description from XML attributes when they are given. Callers
 * then set the checked state and attach listeners through the public setters, which forward to the
 * cached children.
 */
package com.dalvetia.goldilocks.ui.home.settings;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.delair.delairflightdeck.R;
import com.dalvetia.goldilocks.AppStyleables;

public class SettingSwitchItemView extends LinearLayout
{
    /**
     * These are assigned once in init, after the layout is inflated. The setters below rely on
     * that, so they must not be called before construction finishes.
     */
    private TextView titleView;
    private TextView descriptionView;
    private ImageButton helpButton;
    private Switch switchButton;

    public SettingSwitchItemView(Context context)
    {
        super(context);
        init(context, null);
    }

    public SettingSwitchItemView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init(context, attrs);
    }

    public SettingSwitchItemView(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    public SettingSwitchItemView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes)
    {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs)
    {
        // Passing this as the root attaches the inflated children directly to this LinearLayout.
        // setOrientation then stacks them vertically.
        inflate(context, R.layout.item_switch_settings, this);
        setOrientation(VERTICAL);

        titleView = (TextView) findViewById(R.id.title_text_view);
        helpButton = (ImageButton) findViewById(R.id.help_btn);
        switchButton = (Switch) findViewById(R.id.switch_btn);
        descriptionView = findViewById(R.id.switch_description_text_view);
        // A tap anywhere on the switch_layout area is forwarded to the switch, so the user does
        // not have to hit the switch itself.
        findViewById(R.id.switch_layout).setOnClickListener(view -> onSwitchLayoutClicked(view));

        // attrs is null only when the view is built in code through the single-argument
        // constructor, so no XML attributes are read then.
        if(attrs != null)
        {
            TypedArray a = getContext().obtainStyledAttributes(attrs, AppStyleables.Styleables.SettingSwitchItemView);

            // Index 1 of the styleable array is read as the title and index 0 as the description.
            // A null result means the attribute was not set, and the layout's own text stays in
            // place.
            String title = a.getString(1);
            if(title != null)
            {
                setTitle(title);
            }

            String description = a.getString(0);
            if(description != null)
            {
                setDescription(description);
            }


            // Release the TypedArray so that it can be reused.
            a.recycle();
        }
    }

    private void onSwitchLayoutClicked(View view)
    {
        // performClick toggles the switch and fires its checked-change listener, so a row tap
        // gives the same result as tapping the switch itself.
        switchButton.performClick();
    }

    public void setTitle(String title)
    {
        titleView.setText(title);
    }

    public void setDescription(String description)
    {
        descriptionView.setText(description);
    }

    public void setChecked(boolean isChecked)
    {
        switchButton.setChecked(isChecked);
    }

    public void setOnSwitchCheckedChangeListener(CompoundButton.OnCheckedChangeListener listener)
    {
        // The listener is set straight on the switch, so it replaces any previous one and fires
        // both on user toggles and on setChecked calls that change the state.
        switchButton.setOnCheckedChangeListener(listener);
    }

    public void setOnHelpBtnListener(OnClickListener listener)
    {
        helpButton.setOnClickListener(listener);
    }
}
