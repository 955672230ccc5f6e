/*
 * Shows a named pair of values, an actual value and a command value, each formatted with the same
 * pattern and unit. Minus and plus buttons stay hidden until expand is called. Button clicks
 * change nothing locally; they report a signed step to the change listener, and the owner is
 * expected to push the new command through setCommandValue. Text updates are posted to the view's
 * queue, and the command field is kept at least as wide as the value field.
 */
package com.dalvetia.goldilocks.ui.commons;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.delair.delairflightdeck.R;
import com.dalvetia.goldilocks.AppStyleables;

import java.util.Locale;

public final class PlusMinusView extends LinearLayout {

    private float actualValue;
    private float commandValue;
    private String unit;
    private boolean expanded;

    public interface ValueChangeListener {
        void onChangeRequested(float delta);
    }

    private TextView valueText;
    private String valueFormat;

    private float step;
    private TextView commandText;

    private String name;
    private float maxValue;
    private float minValue;
    /**
     * Set by setCommandValue and read only by setEnabled, which disables the minus or plus button
     * at a bound.
     */
    private boolean atMin;
    private boolean atMax;
    private ImageView minusButton;
    private ImageView plusButton;

    private ValueChangeListener changeListener;

    public PlusMinusView(Context context) {
        super(context);
        initView(context, null);

    }

    public PlusMinusView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context, attrs);
    }

    public PlusMinusView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context, attrs);
    }

    public PlusMinusView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initView(context, attrs);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        minusButton.setEnabled(enabled && !atMin);
        plusButton.setEnabled(enabled && !atMax);
        commandText.setEnabled(enabled);
    }

    public void setValueChangeRequestListener(ValueChangeListener changeListener) {
        this.changeListener = changeListener;
    }

    public void setCommandValue(float value) {
        commandValue = value;
        // Bounds are inclusive: with the default max of 1000, a command of 1000 marks the top.
        // Button enablement only follows these flags on the next setEnabled call.
        atMax = commandValue >= maxValue;
        atMin = commandValue <= minValue;
        // Posted rather than applied now, so the texts are refreshed later on the UI thread.
        post(this::refreshText);
    }

    public void setActualValue(float value) {
        actualValue = value;
        post(this::refreshText);
    }

    public void setUnitString(String unit) {
        this.unit = unit;
    }

    /**
     * Like the min setter, takes effect at the next setCommandValue, which recomputes the bound
     * flags.
     */
    public void setMaxHeightValue(float max) {
        maxValue = max;
    }

    public void setMinHeightValue(float min) {
        minValue = min;
    }

    public void setStep(int step) {
        this.step = step;
    }

    private void readAttributes(Context context, AttributeSet attrs) {
        // Indices follow the styleable order: 0 format, 1 name, 2 step, 3 unit.
        final TypedArray a = context.obtainStyledAttributes(attrs, AppStyleables.Styleables.PlusMinusView);
        name = a.getString(1);
        unit = a.getString(3);
        valueFormat = a.getString(0);
        // A missing step keeps 1, but the text attributes read as null and are replaced by
        // defaults in initView.
        step = a.getFloat(2, 1);
        a.recycle();
    }

    private void initView(Context context, AttributeSet attrs) {
        changeListener = null;
        actualValue = 0;
        commandValue = 0;
        // Defaults are set before the attributes are read so that the layout can override them.
        step = 1;
        maxValue = 1000;
        minValue = -1000;

        if (attrs != null) {
            readAttributes(context, attrs);
        }
        if (name == null) {
            name = context.getString(R.string.speed);
        }

        if (valueFormat == null) {
            valueFormat = context.getString(R.string.no_decimal_plus_string);
        }
        if (unit == null) {
            unit = context.getString(R.string.units_meters_per_second);
        }

        View v = inflate(context, R.layout.plus_minus_view, this);
        setOrientation(HORIZONTAL);
        valueText = v.findViewById(R.id.tv_value);
        commandText = v.findViewById(R.id.tv_command);
        // After each layout of the value text, the command text is widened to match if narrower;
        // it is never narrowed back.
        valueText.addOnLayoutChangeListener((view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> post(() -> {
            if (commandText.getWidth() < valueText.getWidth()) {
                commandText.setWidth(valueText.getWidth());
            }
        }));
        TextView nameText = v.findViewById(R.id.tv_name);
        nameText.setText(name);
        minusButton = v.findViewById(R.id.btn_minus);
        minusButton.setOnClickListener(this::onMinusClicked);
        plusButton = v.findViewById(R.id.btn_plus);
        plusButton.setOnClickListener(this::onPlusClicked);
        refreshText();
        updateButtons();
    }

    private void onPlusClicked(View view) {
        if (changeListener != null) {
            changeListener.onChangeRequested(step);
        }
    }

    private void onMinusClicked(View view) {
        if (changeListener != null) {
            // Sends the negative step; a step of 5 requests -5.
            changeListener.onChangeRequested(-step);
        }
    }

    private void refreshText() {
        // The format must take a float followed by a string, the value and then the unit.
        valueText.setText(String.format(Locale.getDefault(), valueFormat, actualValue, unit));
        commandText.setText(String.format(Locale.getDefault(), valueFormat, commandValue, unit));
    }

    public void expand() {
        // One-way: nothing collapses the view again.
        if (expanded) return;
        expanded = true;
        updateButtons();
    }

    private void updateButtons() {
        if (expanded) {
            minusButton.setVisibility(VISIBLE);
            plusButton.setVisibility(VISIBLE);
        } else {
            minusButton.setVisibility(GONE);
            plusButton.setVisibility(GONE);
        }
        requestLayout();
    }
}
