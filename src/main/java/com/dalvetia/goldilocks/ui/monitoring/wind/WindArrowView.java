/*
 * Draws a round badge with an upward-pointing arrow inside it. onMeasure derives the circle and
 * the arrow outline from the measured size, and onDraw paints them. The drawing is a translucent
 * background disc, then the circle outline, then the filled and outlined arrow. It uses the accent
 * paint pair while the view is enabled and a black_38 pair while it is disabled. setActiveColor
 * recolours only the enabled pair, so the disabled look stays fixed.
 */
package com.dalvetia.goldilocks.ui.monitoring.wind;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.View;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.content.ContextCompat;

import com.delair.delairflightdeck.R;

public class WindArrowView extends AppCompatImageView {

    private final Paint strokePaint = new Paint();
    private final Paint fillPaint = new Paint();
    private final Paint backgroundPaint = new Paint();
    private final Paint inactiveStrokePaint = new Paint();
    private final Paint inactiveFillPaint = new Paint();

    private final Path arrowPath = new Path();

    private PointF center = new PointF();
    /**
     * Half the measured width in whole pixels; the height plays no part in the circle's size.
     */
    private int radius;
    private float rotation;

    public WindArrowView(Context context) {
        super(context);
        initPaints();
    }

    public WindArrowView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaints();
    }

    public WindArrowView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initPaints();
    }

    /**
     * Called from every constructor. Each paint is reset first so only the settings below apply.
     * The two active paints start with the same colour, and setActiveColor keeps them matched
     * afterwards.
     */
    private void initPaints() {
        strokePaint.reset();
        strokePaint.setStrokeWidth(2);
        strokePaint.setColor(ContextCompat.getColor(getContext(), R.color.colorAccent));
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setAntiAlias(true);
        strokePaint.setStrokeWidth(4);


        fillPaint.reset();
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setColor(ContextCompat.getColor(getContext(), R.color.colorAccent));

        backgroundPaint.reset();
        backgroundPaint.setStyle(Paint.Style.FILL);
        backgroundPaint.setColor(ContextCompat.getColor(getContext(), R.color.white_75));

        inactiveStrokePaint.reset();
        inactiveStrokePaint.setStrokeWidth(2);
        inactiveStrokePaint.setColor(ContextCompat.getColor(getContext(), R.color.black_38));
        inactiveStrokePaint.setStyle(Paint.Style.STROKE);
        inactiveStrokePaint.setAntiAlias(true);
        inactiveStrokePaint.setStrokeWidth(4);


        inactiveFillPaint.reset();
        inactiveFillPaint.setStyle(Paint.Style.FILL);
        inactiveFillPaint.setColor(ContextCompat.getColor(getContext(), R.color.black_38));

        rotation = 0;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        float width = View.MeasureSpec.getSize(widthMeasureSpec);
        float height = View.MeasureSpec.getSize(heightMeasureSpec);

        // The arrow takes the middle two thirds of each side, and centerX/centerY are the
        // one-sixth margins that centre it. For example, width 120 gives arrowWidth 80 and an
        // offset of 20, so the arrow spans x 20 to 100.
        float arrowWidth = width * 0.6666667f;
        float arrowHeight = height * 0.6666667f;
        float centerX = width * 0.3333333f / 2;
        float centerY = height * 0.3333333f / 2;

        radius = ((int) width) / 2;

        center.set(width / 2f, height / 2f);

        // Seven points given as fractions of the arrow box: the tip at the top centre, head
        // corners at one third of the height (x 0.167 and 0.833), and a shaft from x 0.333 to
        // 0.667 running to the bottom.
        arrowPath.reset();
        arrowPath.moveTo(arrowWidth * 0.500f + centerX, arrowHeight * 0.000f + centerY);
        arrowPath.lineTo(arrowWidth * 0.833f + centerX, arrowHeight * 0.333f + centerY);
        arrowPath.lineTo(arrowWidth * 0.667f + centerX, arrowHeight * 0.333f + centerY);
        arrowPath.lineTo(arrowWidth * 0.667f + centerX, arrowHeight * 1.000f + centerY);
        arrowPath.lineTo(arrowWidth * 0.333f + centerX, arrowHeight * 1.000f + centerY);
        arrowPath.lineTo(arrowWidth * 0.333f + centerX, arrowHeight * 0.333f + centerY);
        arrowPath.lineTo(arrowWidth * 0.167f + centerX, arrowHeight * 0.333f + centerY);
        arrowPath.close();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Saving and restoring keeps the canvas rotation confined to this draw pass.
        canvas.save();
        canvas.rotate(rotation);

        // The enabled state is read at draw time, so a later setEnabled only needs a redraw to
        // switch the colours.
        Paint fillPaint = isEnabled() ? this.fillPaint : inactiveFillPaint;
        Paint strokePaint = isEnabled() ? this.strokePaint : inactiveStrokePaint;

        // The order matters: the stroke goes over the background disc, and the arrow stroke goes
        // over its fill, so the outlines stay visible.
        canvas.drawCircle(center.x, center.y, radius, backgroundPaint);
        canvas.drawCircle(center.x, center.y, radius, strokePaint);
        canvas.drawPath(arrowPath, fillPaint);
        canvas.drawPath(arrowPath, strokePaint);
        canvas.restore();
    }

    public void setActiveColor(int colorRes) {
        int color = ContextCompat.getColor(getContext(), colorRes);
        // Comparing with the stroke colour skips the redraw when the colour is unchanged; the fill
        // always holds the same value.
        if (color != strokePaint.getColor()) {
            strokePaint.setColor(color);
            fillPaint.setColor(color);
            invalidate();
        }
    }

}
