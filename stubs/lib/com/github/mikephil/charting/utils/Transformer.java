// Stand-in for MPAndroidChart's Transformer (no registry serves it), written from its callers: maps
// chart values (x, y) to pixels of the content rectangle, linearly, y growing upwards.
package com.github.mikephil.charting.utils;

import com.github.mikephil.charting.data.CandleEntry;
import com.github.mikephil.charting.interfaces.datasets.ICandleDataSet;

public class Transformer {
    protected final ViewPortHandler mViewPortHandler;
    private float xMin, xRange = 1f, yMin, yRange = 1f;

    public Transformer(ViewPortHandler viewPortHandler) {
        mViewPortHandler = viewPortHandler;
    }

    /** The values shown: x from xMin over xRange, y from yMin over yRange (both ranges above 0). */
    public void prepareMatrixValuePx(float xMin, float xRange, float yMin, float yRange) {
        this.xMin = xMin;
        this.xRange = xRange;
        this.yMin = yMin;
        this.yRange = yRange;
    }

    /** Turns pairs of values (x, y, x, y, ...) into pixels, in place. */
    public void pointValuesToPixel(float[] pts) {
        for (int i = 0; i + 1 < pts.length; i += 2) {
            pts[i] = mViewPortHandler.contentLeft() + (pts[i] - xMin) / xRange * mViewPortHandler.contentWidth();
            pts[i + 1] = mViewPortHandler.contentBottom() - (pts[i + 1] - yMin) / yRange * mViewPortHandler.contentHeight();
        }
    }

    /** Pixels of (x, high) of the entries from..to, both included, for the drawn phases. */
    public float[] generateTransformedValuesCandle(ICandleDataSet data, float phaseX, float phaseY, int from, int to) {
        int count = (int) Math.ceil((to - from) * phaseX) + 1;
        float[] values = new float[count * 2];
        for (int j = 0; j < count; j++) {
            CandleEntry e = data.getEntryForIndex(j + from);
            values[j * 2] = e.getX();
            values[j * 2 + 1] = e.getHigh() * phaseY;
        }
        pointValuesToPixel(values);
        return values;
    }
}
