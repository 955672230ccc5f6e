/*
 * Custom image view that draws a four-bar signal-strength icon or, when the link is not connected,
 * a red X. Bar and X geometry is rebuilt in onMeasure from the measure-spec sizes.
 * setConnectionState stores the quality level and connected flag, recolours the bars and triggers
 * a redraw, and onDraw renders from those fields.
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
import com.dalvetia.goldilocks.comm.ConnectionMonitor.ConnectionState;
import com.dalvetia.goldilocks.helpers.GeoUtils;
import com.dalvetia.goldilocks.logging.LogManager;

/**
 * Fields must be set through setConnectionState so the bar colour and the drawing stay in step
 * with the level.
 */
public class RadioLinkIconView extends AppCompatImageView {

    private final Paint strokePaint = new Paint();
    private final Paint fillPaint = new Paint();
    private final Paint redPaint = new Paint();
    private final Path bar1Path = new Path();
    private final Path bar2Path = new Path();
    private final Path bar3Path = new Path();
    private final Path bar4Path = new Path();
    private final Path wavePath = new Path();

    private int qualityLevel;
    private boolean connected;

    public RadioLinkIconView(Context context) {
        super(context);
        initialize();
    }

    public RadioLinkIconView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }

    public RadioLinkIconView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initialize();
    }

    public RadioLinkIconView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr);
        initialize();
    }

    /**
     * setConnectionState(0, UNKNOWN) matches the field defaults (0 and false), so it changes
     * nothing; updateBarColor is called directly afterwards so the fill starts with the level-0
     * colour.
     */
    private void initialize() {
        strokePaint.reset();
        strokePaint.setStrokeWidth(3);
        strokePaint.setColor(GeoUtils.getThemeColor(getContext(), android.R.attr.textColorPrimary));
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setAntiAlias(true);

        fillPaint.reset();
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setColor(ContextCompat.getColor(getContext(), R.color.transparent));

        redPaint.reset();
        redPaint.setStyle(Paint.Style.FILL);
        redPaint.setColor(ContextCompat.getColor(getContext(), R.color.red_darker_full));

        setConnectionState(0, ConnectionState.UNKNOWN);
        updateBarColor();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        float width = MeasureSpec.getSize(widthMeasureSpec);
        float height = MeasureSpec.getSize(heightMeasureSpec);

        // Bars share a baseline at 60% of the height; y grows downward, so the smaller top values
        // make the later bars taller, from 12% to 48% of the height.
        float base = height * 0.6f;
        // Horizontally the width is split into thirteenths: a 1/13 left gap, four bars of 2/13 and
        // three gaps of 1/13. For a width of 130, bar 1 spans 10..30 and bar 4 spans 100..120,
        // leaving 10 on the right.
        float left = width * 0.07692308f;
        float barWidth = width * 0.15384616f;
        float margin = width * 0.07692308f;

        float heightW = height * 0.48f;
        float heightX = height * 0.36f;
        float heightY = height * 0.24f;
        float heightZ = height * 0.12f;

        bar1Path.reset();
        bar1Path.moveTo(left, base);
        bar1Path.lineTo(left + barWidth, base);
        bar1Path.lineTo(left + barWidth, heightW);
        bar1Path.lineTo(left, heightW);
        bar1Path.close();

        bar2Path.reset();
        bar2Path.moveTo(left + (barWidth + margin), base);
        bar2Path.lineTo(left + ((2 * barWidth) + margin), base);
        bar2Path.lineTo(left + ((2 * barWidth) + margin), heightX);
        bar2Path.lineTo(left + (barWidth + margin), heightX);
        bar2Path.close();

        bar3Path.reset();
        bar3Path.moveTo(left + (2 * (barWidth + margin)), base);
        bar3Path.lineTo(left + ((3 * barWidth) + (2 * margin)), base);
        bar3Path.lineTo(left + ((3 * barWidth) + (2 * margin)), heightY);
        bar3Path.lineTo(left + (2 * (barWidth + margin)), heightY);
        bar3Path.close();

        bar4Path.reset();
        bar4Path.moveTo(left + (3 * (barWidth + margin)), base);
        bar4Path.lineTo(left + ((4 * barWidth) + (3 * margin)), base);
        bar4Path.lineTo(left + ((4 * barWidth) + (3 * margin)), heightZ);
        bar4Path.lineTo(left + (3 * (barWidth + margin)), heightZ);
        bar4Path.close();

        // A closed twelve-point outline of an X, centred at 22.5% of the width and 17.5% of the
        // height, in the upper-left corner above the bars.
        wavePath.reset();
        wavePath.moveTo(width * 0.1f, height * 0.1f);
        wavePath.lineTo(width * 0.15f, height * 0.05f);
        wavePath.lineTo(width * 0.225f, height * 0.125f);
        wavePath.lineTo(width * 0.3f, height * 0.05f);
        wavePath.lineTo(width * 0.35f, height * 0.1f);
        wavePath.lineTo(width * 0.275f, height * 0.175f);
        wavePath.lineTo(width * 0.35f, height * 0.25f);
        wavePath.lineTo(width * 0.3f, height * 0.3f);
        wavePath.lineTo(width * 0.225f, height * 0.225f);
        wavePath.lineTo(width * 0.15f, height * 0.3f);
        wavePath.lineTo(width * 0.1f, height * 0.25f);
        wavePath.lineTo(width * 0.175f, height * 0.175f);
        wavePath.close();
    }

    /**
     * Only an actual change of level or connected state is logged and redrawn, so repeated
     * identical updates cost nothing.
     */
    public void setConnectionState(int qualityLevel, ConnectionState state) {
        boolean connected = state == ConnectionState.CONNECTED;

        if (this.qualityLevel != qualityLevel || this.connected != connected) {
            LogManager.getInstance().log("RadioLinkIconView", LogManager.LogCategory.CONNECTIONSTATUS, "Updating the visual connection in the topbar to " + connected + " and the qualitylevel to " + qualityLevel);
            this.qualityLevel = qualityLevel;
            this.connected = state == ConnectionState.CONNECTED;
            updateBarColor();
            invalidate();
        }
    }

    /**
     * Levels of 1 or less, including 0 and negatives, use red, level 2 uses deep orange, and 3 or
     * above uses green.
     */
    private void updateBarColor() {
        if (qualityLevel <= 1) {
            fillPaint.setColor(ContextCompat.getColor(getContext(), R.color.red_25));
        } else if (qualityLevel <= 2) {
            fillPaint.setColor(ContextCompat.getColor(getContext(), R.color.deepOrange_25));
        } else {
            fillPaint.setColor(ContextCompat.getColor(getContext(), R.color.green_25));
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.save();
        // When connected, bar n is filled only if the level is at least n, so level 0 fills none
        // and levels above 4 fill all four.
        if (connected) {
            if (qualityLevel >= 1) canvas.drawPath(bar1Path, fillPaint);
            if (qualityLevel >= 2) canvas.drawPath(bar2Path, fillPaint);
            if (qualityLevel >= 3) canvas.drawPath(bar3Path, fillPaint);
            if (qualityLevel >= 4) canvas.drawPath(bar4Path, fillPaint);
        } else {
            // The X outline is drawn first and the red fill on top of it; the bars are then
            // outlined in every state.
            canvas.drawPath(wavePath, strokePaint);
            canvas.drawPath(wavePath, redPaint);
        }
        canvas.drawPath(bar1Path, strokePaint);
        canvas.drawPath(bar2Path, strokePaint);
        canvas.drawPath(bar3Path, strokePaint);
        canvas.drawPath(bar4Path, strokePaint);
        canvas.restore();
    }
}
