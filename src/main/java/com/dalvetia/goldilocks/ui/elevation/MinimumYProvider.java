/*
 * Makes the terrain fill reach down to the chart's lowest y value instead of to zero.
 */
package com.dalvetia.goldilocks.ui.elevation;

import com.github.mikephil.charting.formatter.IFillFormatter;
import com.github.mikephil.charting.interfaces.dataprovider.LineDataProvider;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

public class MinimumYProvider implements IFillFormatter {
    @Override
    public float getFillLinePosition(ILineDataSet dataSet, LineDataProvider provider) {
        return provider.getYChartMin();
    }
}
