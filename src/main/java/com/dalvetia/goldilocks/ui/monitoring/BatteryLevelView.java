/*
 * Draws a battery icon whose fill rises with a charge percentage and whose fill color follows a
 * coarse battery state. Callers pass both values through setLevel, which recolors the fill paint
 * and requests a new layout. onMeasure then rebuilds the outline and fill paths from the measured
 * size and the stored level. onDraw paints the fill first and the outline on top. The two paints
 * and two paths are allocated once and reused on every pass.
 */
package com.dalvetia.goldilocks.ui.monitoring;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.content.ContextCompat;

import com.delair.delairflightdeck.R;
import com.dalvetia.goldilocks.helpers.GeoUtils;
import com.dalvetia.goldilocks.models.status.BatteryStatus;

public class BatteryLevelView extends AppCompatImageView {

    private final Paint strokePaint = new Paint();
    private final Paint fillPaint = new Paint();

    /**
     * The outline is a body spanning 17–83% of the width and 15–95% of the height, with a terminal
     * cap from 35–65% of the width that reaches up to 5% of the height.
     */
    private final android.graphics.Path outlinePath = new android.graphics.Path();
    private final android.graphics.Path fillPath = new android.graphics.Path();

    /**
     * Charge as a percentage of the body height: 100 fills the whole body and 0 leaves it empty.
     */
    private float level;

    /**
     * The last state passed to setLevel; it must be non-null whenever updateFillColor runs,
     * because a Java switch on a null enum throws.
     */
    private BatteryStatus.BatteryLevel state;

    public BatteryLevelView(Context context) {
        super(context);
        initPaints();
    }

    public BatteryLevelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaints();
    }

    public BatteryLevelView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initPaints();
    }

    public BatteryLevelView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr);
        initPaints();
    }

    private void initPaints() {
        strokePaint.reset();
        strokePaint.setStrokeWidth(3f);
        strokePaint.setColor(GeoUtils.getThemeColor( getContext(), android.R.attr.textColorPrimary));
        strokePaint.setStyle(Paint.Style.STROKE);

        fillPaint.reset();
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setColor(ContextCompat.getColor(getContext(), R.color.transparent));

        // Assigns a non-null state before any color lookup, so the icon starts empty with a grey
        // fill.
        setLevel(0f, BatteryStatus.BatteryLevel.UNKNOWN);
        updateFillColor();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        float width = MeasureSpec.getSize(widthMeasureSpec);
        float height = MeasureSpec.getSize(heightMeasureSpec);

        outlinePath.reset();
        outlinePath.moveTo(0.17f * width, 0.95f * height);
        outlinePath.lineTo(0.83f * width, 0.95f * height);
        outlinePath.lineTo(0.83f * width, 0.15f * height);
        outlinePath.lineTo(0.65f * width, 0.15f * height);
        outlinePath.lineTo(0.65f * width, 0.05f * height);
        outlinePath.lineTo(0.35f * width, 0.05f * height);
        outlinePath.lineTo(0.35f * width, 0.15f * height);
        outlinePath.lineTo(0.17f * width, 0.15f * height);
        outlinePath.close();

        // Fill height is the level percentage of the battery body height.
        float fillHeight = (0.01f * level) * (0.95f - 0.15f) * height;
        // Example: a height of 100 and a level of 50 give fillHeight 0.5 × 0.8 × 100 = 40, so the
        // fill spans y 55 to 95 across the body width.
        fillPath.reset();
        fillPath.moveTo(0.17f * width, 0.95f * height);
        fillPath.lineTo(0.83f * width, 0.95f * height);
        fillPath.lineTo(0.83f * width, (0.95f * height) - fillHeight);
        fillPath.lineTo(0.17f * width, (0.95f * height) - fillHeight);
        fillPath.close();
    }

    public void setLevel(float level, BatteryStatus.BatteryLevel state) {
        this.level = level;
        this.state = state;
        updateFillColor();
        // The fill path is built in onMeasure, so a new level needs a new layout pass.
        requestLayout();
        invalidate();
    }

    /**
     * Maps the state to a red, deep-orange, green or grey fill resource; UNKNOWN and any unlisted
     * value get grey.
     */
    private void updateFillColor() {
        switch (state) {
            case VERY_LOW:
                fillPaint.setColor(ContextCompat.getColor(getContext(), R.color.red_25));
                break;
            case LOW:
                fillPaint.setColor(ContextCompat.getColor(getContext(), R.color.deepOrange_25));
                break;
            case OK:
                fillPaint.setColor(ContextCompat.getColor(getContext(), R.color.green_25));
                break;
            case UNKNOWN:
            default:
                fillPaint.setColor(ContextCompat.getColor(getContext(), R.color.grey_25));
                break;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {

        // Using the save/restore pattern here just make sure that
        // any transformation (including clipping) is reverted
        // appropriately before exiting this method.
        canvas.save();
        // The fill is drawn before the outline so the stroke stays visible over the edge of the
        // body.
        canvas.drawPath(fillPath, fillPaint);
        canvas.drawPath(outlinePath, strokePaint);
        canvas.restore();
    }
}
