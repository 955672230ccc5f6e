/*
 * Compound layout that inflates its own child layout and shows a speed given in meters per second,
 * converted to the unit chosen in settings and formatted with that unit's abbreviation.
 */
package com.dalvetia.goldilocks.ui.monitoring;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.delair.delairflightdeck.R;
import com.dalvetia.goldilocks.helpers.UnitSettings;

public class SpeedIndicatorView extends LinearLayout {

    private TextView speedText;
    private UnitSettings.SpeedUnit speedUnit;

    public SpeedIndicatorView(Context context) {
        super(context);
        initView(context);
    }

    public SpeedIndicatorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public SpeedIndicatorView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    public SpeedIndicatorView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initView(context);
    }

    private void initView(Context context) {
        inflate(context, R.layout.speed_indicator_view, this);
        setOrientation(VERTICAL);
        speedText = findViewById(R.id.text);
        // The speed unit is read once here, so a later change of the setting is not applied to an
        // existing view.
        speedUnit = UnitSettings.getSpeedUnit(context);
    }

    /**
     * Builds the text from the speed_value string resource, with the converted number and the unit
     * abbreviation as format arguments.
     */
    public void setSpeedValue(float metersPerSec) {
        speedText.setText(getResources().getString(R.string.speed_value,
                speedUnit.valueFromMetersPerSec(metersPerSec),
                getResources().getString(speedUnit.resourceAbbrID)));
    }
}
