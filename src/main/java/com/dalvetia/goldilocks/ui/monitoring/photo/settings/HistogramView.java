/*
 * Draws an integer series as a filled line chart, with labels, legend, description and scaling
 * turned off. setValues plots each value against its index. The first call creates and styles a
 * dataset in the accent colour, and later calls replace that dataset's entries and notify the
 * chart.
 */
package com.dalvetia.goldilocks.ui.monitoring.photo.settings;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.delair.delairflightdeck.R;
import com.dalvetia.goldilocks.helpers.GeoUtils;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;

import java.util.ArrayList;
import java.util.List;

public class HistogramView extends LinearLayout {
    private LineChart chart;

    /**
     * The four constructors let the view be created in code or inflated from XML, and every path
     * sets up the chart the same way.
     */
    public HistogramView(Context context) {
        super(context);
        setupChart(context);
    }

    public HistogramView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupChart(context);
    }

    public HistogramView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setupChart(context);
    }

    public HistogramView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        setupChart(context);
    }

    private void setupChart(Context context) {
        inflate(context, R.layout.histogram_view, this);
        chart = findViewById(R.id.chart_histogram);

        chart.getDescription().setEnabled(false);
        chart.getLegend().setEnabled(false);
        chart.setScaleEnabled(false);

        chart.setNoDataText(getContext().getString(R.string.msg_empty_histogram_chart));
        chart.setNoDataTextColor(Color.BLACK);

        XAxis xAxis = chart.getXAxis();
        xAxis.setDrawLabels(false);
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);

        YAxis leftAxis = chart.getAxisLeft();
        leftAxis.setDrawLabels(false);
        // Starting the axis at -1 keeps zero counts drawn just above the bottom edge.
        leftAxis.setAxisMinimum(-1f);

        chart.getAxisRight().setDrawLabels(false);
        chart.getAxisRight().setDrawGridLines(false);
    }

    /**
     * For example, {3, 0, 5} becomes the entries (0, 3), (1, 0) and (2, 5).
     */
    public void setValues(int[] values) {
        final List<Entry> yVals1 = new ArrayList<>();

        for (int i = 0; i < values.length; i++) {
            yVals1.add(new Entry(i, values[i]));
        }

        LineDataSet set1;
        // Once a dataset exists, its entries are swapped in place so the styling below is applied
        // only once.
        if (chart.getData() != null && chart.getData().getDataSetCount() > 0) {
            set1 = (LineDataSet) chart.getData().getDataSetByIndex(0);
            set1.setValues(yVals1);
            chart.getData().notifyDataChanged();
            chart.notifyDataSetChanged();
        } else {
            // create a dataset
            set1 = new LineDataSet(yVals1, "DataSet 1");
            set1.setDrawValues(false);
            set1.setDrawFilled(true);
            set1.setDrawCircleHole(false);
            set1.setLineWidth(1f);
            set1.setColor(GeoUtils.getThemeColor(getContext(),R.attr.colorAccent));
            set1.setFillColor(GeoUtils.getThemeColor(getContext(),R.attr.colorAccent));

            LineData data = new LineData(set1);

            // set data
            chart.setData(data);

            ((LineData) chart.getData()).setDrawValues(false);

        }

        // Redraws the chart with the new entries.
        chart.invalidate();
    }

}
