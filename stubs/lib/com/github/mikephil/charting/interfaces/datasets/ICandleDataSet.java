// Stand-in for MPAndroidChart's ICandleDataSet (no registry serves it), written from its callers.
package com.github.mikephil.charting.interfaces.datasets;

import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.CandleEntry;

public interface ICandleDataSet {
    int getEntryCount();

    CandleEntry getEntryForIndex(int index);

    YAxis.AxisDependency getAxisDependency();

    boolean isDrawValuesEnabled();

    int getValueTextColor(int index);

    /** Colour of a candle that closes at or above its open. */
    int getIncreasingColor();

    int getDecreasingColor();
}
