// Stand-in for MPAndroidChart (not served). Written from the app's calls (ElevationView, HistogramView):
// a plain chart view keeping its data, axes, legend, zoom and highlight; it draws only the
// no-data text.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.dataprovider.LineDataProvider;
import com.github.mikephil.charting.listener.OnChartGestureListener;
import com.github.mikephil.charting.utils.ViewPortHandler;

/**
 * A line chart. The visible x range is the data range divided by the x scale, starting at the
 * scroll position.
 */
public class LineChart extends View implements LineDataProvider {
    private final XAxis xAxis = new XAxis();
    private final YAxis axisLeft = new YAxis();
    private final YAxis axisRight = new YAxis();
    private final Legend legend = new Legend();
    private final Description description = new Description();
    private final ViewPortHandler viewPortHandler = new ViewPortHandler();
    private final Paint noDataPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private LineData data;
    private String noDataText = "No chart data available.";
    private boolean highlightPerDragEnabled = true;
    private boolean highlightPerTapEnabled = true;
    private boolean scaleEnabled = true;
    private float dragDecelerationFrictionCoef = 0.9f;
    private float visibleXRangeMaximum = Float.MAX_VALUE;
    private float visibleStart;
    private Highlight[] highlighted = new Highlight[0];
    private OnChartGestureListener gestureListener;

    public LineChart(Context context) {
        super(context);
    }

    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Shows new data, fully zoomed out. */
    public void setData(LineData data) {
        this.data = data;
        highlighted = new Highlight[0];
        visibleStart = getXChartMin();
        notifyDataSetChanged();
    }

    public LineData getData() {
        return data;
    }

    @Override
    public LineData getLineData() {
        return data;
    }

    /** Removes the data and any highlight. */
    public void clear() {
        data = null;
        highlighted = new Highlight[0];
        invalidate();
    }

    /** Recomputes ranges and zoom limits after the data changed. */
    public void notifyDataSetChanged() {
        if (data == null) {
            return;
        }
        data.notifyDataChanged();
        xAxis.calculate(data.getXMin(), data.getXMax());
        axisLeft.calculate(data.getYMin(), data.getYMax());
        axisRight.calculate(data.getYMin(), data.getYMax());
        applyVisibleRangeLimit();
        moveViewToX(visibleStart);
    }

    public void setNoDataText(String text) {
        this.noDataText = text;
    }

    public String getNoDataText() {
        return noDataText;
    }

    public void setNoDataTextColor(int color) {
        noDataPaint.setColor(color);
    }

    public void setHighlightPerDragEnabled(boolean enabled) {
        this.highlightPerDragEnabled = enabled;
    }

    public void setHighlightPerTapEnabled(boolean enabled) {
        this.highlightPerTapEnabled = enabled;
    }

    public void setScaleEnabled(boolean enabled) {
        this.scaleEnabled = enabled;
    }

    public void setDragDecelerationFrictionCoef(float coef) {
        this.dragDecelerationFrictionCoef = coef;
    }

    public void setOnChartGestureListener(OnChartGestureListener listener) {
        this.gestureListener = listener;
    }

    public OnChartGestureListener getOnChartGestureListener() {
        return gestureListener;
    }

    public XAxis getXAxis() {
        return xAxis;
    }

    public YAxis getAxisLeft() {
        return axisLeft;
    }

    public YAxis getAxisRight() {
        return axisRight;
    }

    public Legend getLegend() {
        return legend;
    }

    public Description getDescription() {
        return description;
    }

    public ViewPortHandler getViewPortHandler() {
        return viewPortHandler;
    }

    /** Limits how wide a range can be shown at once, which sets the smallest x scale. */
    public void setVisibleXRangeMaximum(float maxXRange) {
        visibleXRangeMaximum = maxXRange;
        applyVisibleRangeLimit();
        moveViewToX(visibleStart);
    }

    public float getXChartMin() {
        return data == null ? 0f : data.getXMin();
    }

    public float getXChartMax() {
        return data == null ? 0f : data.getXMax();
    }

    public float getYMax() {
        return data == null ? 0f : data.getYMax();
    }

    @Override
    public float getYChartMin() {
        return axisLeft.getAxisMinimum();
    }

    public float getLowestVisibleX() {
        return Math.max(getXChartMin(), visibleStart);
    }

    public float getHighestVisibleX() {
        return Math.min(getXChartMax(), visibleStart + visibleRange());
    }

    /**
     * Multiplies the zoom by the factors around (x, y); a factor below 1 zooms out, and the zoom
     * never goes below the limits, so zoom(0, 0, ...) shows as much as allowed.
     */
    public void zoom(float scaleX, float scaleY, float x, float y) {
        float centre = visibleStart + visibleRange() / 2f;
        viewPortHandler.zoom(scaleX, scaleY);
        moveViewToX(centre - visibleRange() / 2f);
    }

    /** Scrolls so the visible range starts at xValue, within the data range. */
    public void moveViewToX(float xValue) {
        float max = getXChartMax() - visibleRange();
        visibleStart = Math.max(getXChartMin(), Math.min(Math.max(getXChartMin(), max), xValue));
        invalidate();
    }

    /** Highlights the value at x of the data set at dataSetIndex; an index below 0 clears it. */
    public void highlightValue(float x, int dataSetIndex) {
        if (data == null || dataSetIndex < 0 || dataSetIndex >= data.getDataSetCount()) {
            highlighted = new Highlight[0];
        } else {
            highlighted = new Highlight[]{new Highlight(x, dataSetIndex)};
        }
        invalidate();
    }

    public Highlight[] getHighlighted() {
        return highlighted;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (data == null && noDataText != null) {
            noDataPaint.setTextAlign(Paint.Align.CENTER);
            canvas.drawText(noDataText, getWidth() / 2f, getHeight() / 2f, noDataPaint);
        }
    }

    private float dataRange() {
        return getXChartMax() - getXChartMin();
    }

    private float visibleRange() {
        return dataRange() / viewPortHandler.getScaleX();
    }

    private void applyVisibleRangeLimit() {
        float range = dataRange();
        viewPortHandler.setMinimumScaleX(range > 0 && visibleXRangeMaximum < range ? range / visibleXRangeMaximum : 1f);
    }
}
