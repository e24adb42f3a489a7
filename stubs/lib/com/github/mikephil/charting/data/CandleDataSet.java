// Stand-in for MPAndroidChart's CandleDataSet (no registry serves it), written from its callers: the
// candles of one series, in x order, and how they are coloured.
package com.github.mikephil.charting.data;

import android.graphics.Color;

import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.interfaces.datasets.ICandleDataSet;

import java.util.List;

/**
 * Holds one series' candles and colours; unlike the library, the axis side is fixed at LEFT and
 * the value text colour ignores its index instead of cycling a colour list.
 */
public class CandleDataSet implements ICandleDataSet {
    private final List<CandleEntry> entries;
    private boolean drawValues = true;
    private int valueTextColor = Color.DKGRAY;
    private int increasingColor = Color.rgb(0x2e, 0xa0, 0x43);
    private int decreasingColor = Color.rgb(0xe0, 0x3a, 0x3a);

    /** The label names the series; this stand-in draws no legend. */
    public CandleDataSet(List<CandleEntry> entries, String label) {
        this.entries = entries;
    }

    @Override
    public int getEntryCount() {
        return entries.size();
    }

    @Override
    public CandleEntry getEntryForIndex(int index) {
        return entries.get(index);
    }

    @Override
    public YAxis.AxisDependency getAxisDependency() {
        return YAxis.AxisDependency.LEFT;
    }

    public void setDrawValues(boolean enabled) {
        drawValues = enabled;
    }

    @Override
    public boolean isDrawValuesEnabled() {
        return drawValues;
    }

    public void setValueTextColor(int color) {
        valueTextColor = color;
    }

    public int getValueTextColor() {
        return valueTextColor;
    }

    @Override
    public int getValueTextColor(int index) {
        return valueTextColor;
    }

    public void setIncreasingColor(int color) {
        increasingColor = color;
    }

    @Override
    public int getIncreasingColor() {
        return increasingColor;
    }

    public void setDecreasingColor(int color) {
        decreasingColor = color;
    }

    @Override
    public int getDecreasingColor() {
        return decreasingColor;
    }
}
