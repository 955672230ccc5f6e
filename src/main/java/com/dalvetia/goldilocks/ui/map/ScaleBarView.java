/*
 * Draws a map scale bar: a half-transparent box with a bracket-shaped line whose length matches a
 * round distance, and that distance's label centered over the line. setDistancePerPixel converts
 * the map's meters per pixel into the current unit. onDraw then picks the largest step from that
 * unit's table that fits the available width and sizes the line to it. setUnit changes the step
 * table and the formatter together, mapping every unit to one of three families: metric, imperial
 * or nautical. The box sits against the left or right edge depending on expandToRight, which comes
 * from the layout attributes or from code.
 */
package com.dalvetia.goldilocks.ui.map;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import com.dalvetia.goldilocks.AppStyleables;
import com.dalvetia.goldilocks.helpers.GeoUtils;
import com.dalvetia.goldilocks.helpers.UnitSettings;

import java.text.DecimalFormat;

public class ScaleBarView extends View
{
    private final Paint backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private final Path path = new Path();

    /**
     * Expressed in the current unit, not in meters. It stays 0 until setDistancePerPixel is
     * called.
     */
    private double distancePerPixel;

    private UnitSettings.DistanceUnit unit = UnitSettings.DistanceUnit.DISTANCE_UNIT_METERS;
    /**
     * Field initializers run after View's constructor, so the getContext call in formatterFor
     * below already has a context.
     */
    private float[] scaleSteps = stepsFor(unit);
    private DistanceFormatter formatter = formatterFor(unit);
    private boolean expandToRight = true;

    /**
     * Fixed insets of 4dp, used by onDraw in place of the View's own padding.
     */
    private float paddingLeft = GeoUtils.dpToPx(4);
    private float paddingRight = GeoUtils.dpToPx(4);
    private float paddingTop = GeoUtils.dpToPx(4);
    private float paddingBottom = GeoUtils.dpToPx(4);

    public ScaleBarView(Context context)
    {
        super(context);
        applyAttributes(null);
    }

    public ScaleBarView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        applyAttributes(attrs);
    }

    public ScaleBarView(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        applyAttributes(attrs);
    }

    private void applyAttributes(AttributeSet attrs)
    {
        if (attrs != null)
        {
            final TypedArray typedArray = getContext().obtainStyledAttributes(attrs, AppStyleables.Styleables.ScaleBarView);
            // Reads index 0 of the styleable array; when the attribute is absent, the bar expands
            // to the right.
            expandToRight = typedArray.getBoolean(0, true);
            // recycle returns the array to a shared pool, so it must not be read after this call.
            typedArray.recycle();
        }
        backgroundPaint.setColor(Color.WHITE);
        // An alpha of 127 out of 255 makes the white background about half transparent.
        backgroundPaint.setAlpha(127);

        textPaint.setColor(Color.BLACK);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(GeoUtils.dpToPx(14));

        strokePaint.setColor(Color.BLACK);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeJoin(Paint.Join.MITER);
        strokePaint.setStrokeWidth(GeoUtils.dpToPx(2));
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);

        float lineLength;
        float textHeight;
        float strokeBottom;
        float lineLeft;
        float lineRight;
        float boxHeight;

        float scaleWidth = getWidth() - paddingLeft - paddingRight;
        // The available pixel width times the distance per pixel gives the distance the whole
        // width covers.
        double actualDistance = scaleWidth * distancePerPixel;

        // Select the distance to show
        float step = scaleSteps[0];
        // Walks the steps and stops at the first one larger than that distance, keeping the one
        // before it; the steps must be in ascending order. If even the first step is too large, it
        // stays selected.
        for (float val : scaleSteps)
        {
            if (val > actualDistance)
                break;

            step = val;
        }

        // Converts the chosen step back to pixels: with 2.5 units per pixel, a step of 200 gives
        // 80 px. While distancePerPixel is 0 the division gives infinity, which the clamp below
        // limits to the full width.
        float actualWidth = (float) (step * 1 / distancePerPixel);

        // The clamp matters only when the first step alone is wider than the available space.
        if (actualWidth > scaleWidth)
            lineLength = scaleWidth;
        else
            lineLength = actualWidth;

        float totalWidth = paddingLeft + lineLength + paddingRight;

        // Center the text on the selected distance
        textHeight = (getHeight() / 2) + (textPaint.getTextSize() / 2);
        // The text baseline sits half the text size below the vertical middle, so the glyphs
        // appear roughly centered. The bracket's bottom is inset by paddingBottom.
        strokeBottom = getHeight() - paddingBottom;

        if (expandToRight)
        {
            canvas.drawRect(0, 0, totalWidth, getHeight(), backgroundPaint);
            lineLeft = paddingLeft;
            lineRight = lineLeft + lineLength;
            canvas.drawText(formatter.format(step), lineLeft + lineLength / 2, textHeight, textPaint);
        }
        else
        {
            // Anchors the box to the right edge by starting it totalWidth pixels from the right.
            float boxLeft = getWidth() - totalWidth;
            boxHeight = getHeight();
            canvas.drawRect(boxLeft, 0, getWidth(), boxHeight, backgroundPaint);
            lineRight = getWidth() - paddingRight;
            lineLeft = getWidth() - (lineLength + paddingRight);
            canvas.drawText(formatter.format(step), getWidth() - paddingRight - lineLength / 2, textHeight, textPaint);
        }

        // The path is reset each frame, then traced as the left tick going down, the baseline, and
        // the right tick going up.
        path.reset();
        path.moveTo(lineLeft, paddingTop);
        path.lineTo(lineLeft, strokeBottom);
        path.lineTo(lineRight, strokeBottom);
        path.lineTo(lineRight, paddingTop);
        canvas.drawPath(path, strokePaint);
    }

    public void setUnit(UnitSettings.DistanceUnit newUnit)
    {
        // Normalizing first keeps the steps and the formatter in the same family: kilometers
        // become meters, and miles become feet.
        unit = normalizeUnit(newUnit);
        scaleSteps = stepsFor(unit);
        formatter = formatterFor(unit);
        invalidate();
    }

    public void setDistancePerPixel(double metersPerPixel)
    {
        // The conversion uses the unit in force at the time of the call, so call setUnit first; a
        // later setUnit does not reconvert the stored value.
        distancePerPixel = unit.valueFromMeters(metersPerPixel);
        invalidate();
    }

    public void setExpandToRight(boolean expandToRight)
    {
        this.expandToRight = expandToRight;
        invalidate();
    }

    private UnitSettings.DistanceUnit normalizeUnit(UnitSettings.DistanceUnit unit)
    {
        // The default case shares the feet branch, so any other unit is treated as imperial.
        switch (unit)
        {
            case DISTANCE_UNIT_METERS:
            case DISTANCE_UNIT_KILOMETERS:
                return UnitSettings.DistanceUnit.DISTANCE_UNIT_METERS;
            case DISTANCE_UNIT_FEET:
            case DISTANCE_UNIT_MILES:
            default:
                return UnitSettings.DistanceUnit.DISTANCE_UNIT_FEET;
            case DISTANCE_UNIT_NAUTICAL_MILES:
                return UnitSettings.DistanceUnit.DISTANCE_UNIT_NAUTICAL_MILES;
        }
    }

    private float[] stepsFor(UnitSettings.DistanceUnit unit)
    {
        switch (unit)
        {
            case DISTANCE_UNIT_METERS:
            case DISTANCE_UNIT_KILOMETERS:
                return ScaleSteps.metersSteps;
            case DISTANCE_UNIT_FEET:
            case DISTANCE_UNIT_MILES:
            default:
                return ScaleSteps.feetSteps;
            case DISTANCE_UNIT_NAUTICAL_MILES:
                return ScaleSteps.fineSteps;
        }
    }

    private DistanceFormatter formatterFor(UnitSettings.DistanceUnit unit)
    {
        switch (unit)
        {
            case DISTANCE_UNIT_METERS:
            case DISTANCE_UNIT_KILOMETERS:
                return new MetricFormatter(getContext());
            case DISTANCE_UNIT_FEET:
            case DISTANCE_UNIT_MILES:
            default:
                return new ImperialFormatter(getContext());
            case DISTANCE_UNIT_NAUTICAL_MILES:
                return new NauticalFormatter(getContext());
        }
    }

    /**
     * Formats a distance that is already in the view's unit.
     */
    private interface DistanceFormatter
    {
        String format(double distance);
    }
    private static class MetricFormatter implements DistanceFormatter
    {
        /**
         * The pattern "#" shows no decimals, and DecimalFormat rounds half-even, so 1500 m becomes
         * 1.5 km, shown as "2".
         */
        private final DecimalFormat nf = new DecimalFormat("#");
        private final Context context;

        MetricFormatter(Context context)
        {
            this.context = context;
        }

        @Override
        public String format(double distance)
        {
            String suffix;
            // Values under 1000 m stay in meters; 3000 becomes 3 with the kilometers abbreviation.
            if (distance < 1000)
                suffix = context.getString(UnitSettings.DistanceUnit.DISTANCE_UNIT_METERS.resourceAbbrID);
            else
            {
                distance /= 1000;
                suffix = context.getString(UnitSettings.DistanceUnit.DISTANCE_UNIT_KILOMETERS.resourceAbbrID);
            }

            return nf.format(distance) + " " + suffix;
        }
    }

    private static class ImperialFormatter implements DistanceFormatter
    {
        private final DecimalFormat nf = new DecimalFormat("#");
        private final Context context;

        ImperialFormatter(Context context)
        {
            this.context = context;
        }

        @Override
        public String format(double distance)
        {
            String suffix;
            // 5280 feet make a mile, so 10560 ft is shown as 2 with the miles abbreviation.
            if (distance < 5280)
                suffix = context.getString(UnitSettings.DistanceUnit.DISTANCE_UNIT_FEET.resourceAbbrID);
            else
            {
                distance /= 5280;
                suffix = context.getString(UnitSettings.DistanceUnit.DISTANCE_UNIT_MILES.resourceAbbrID);
            }

            return nf.format(distance) + " " + suffix;
        }
    }

    private static class NauticalFormatter implements DistanceFormatter
    {
        /**
         * Shows up to two decimals with no unit switch: 0.25 is shown as "0.25" and 1.0 as "1".
         */
        private final DecimalFormat nf = new DecimalFormat("#.##");
        private final Context context;

        NauticalFormatter(Context context)
        {
            this.context = context;
        }

        @Override
        public String format(double distance)
        {
            String suffix = context.getString(UnitSettings.DistanceUnit.DISTANCE_UNIT_NAUTICAL_MILES.resourceAbbrID);
            return nf.format(distance) + " " + suffix;
        }
    }
}
