// Stand-in for MPAndroidChart's CandleStickChartRenderer (no registry serves it), written from its
// callers: draws each candle of the chart's data sets as a wick from low to high and a body from open
// to close; value labels are left to subclasses.
package com.github.mikephil.charting.renderer;

import android.graphics.Canvas;
import android.graphics.Paint;

import com.github.mikephil.charting.animation.ChartAnimator;
import com.github.mikephil.charting.data.CandleEntry;
import com.github.mikephil.charting.interfaces.dataprovider.CandleDataProvider;
import com.github.mikephil.charting.interfaces.datasets.ICandleDataSet;
import com.github.mikephil.charting.utils.Transformer;
import com.github.mikephil.charting.utils.Utils;
import com.github.mikephil.charting.utils.ViewPortHandler;

public class CandleStickChartRenderer {
    /** Share of the room of one x step that a candle's body leaves empty on each side. */
    private static final float BODY_SPACE = 0.1f;

    protected CandleDataProvider mChart;
    protected ChartAnimator mAnimator;
    protected ViewPortHandler mViewPortHandler;
    protected Paint mRenderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    protected Paint mValuePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /** Indices of the first and last entry of the data set drawn last. */
    protected XBounds mXBounds = new XBounds();

    public CandleStickChartRenderer(CandleDataProvider chart, ChartAnimator animator, ViewPortHandler viewPortHandler) {
        mChart = chart;
        mAnimator = animator;
        mViewPortHandler = viewPortHandler;
        mValuePaint.setTextSize(Utils.convertDpToPixel(9f));
    }

    public void drawData(Canvas c) {
        for (ICandleDataSet set : mChart.getCandleData().getDataSets()) {
            if (set.getEntryCount() > 0) {
                drawDataSet(c, set);
            }
        }
    }

    protected void drawDataSet(Canvas c, ICandleDataSet dataSet) {
        Transformer trans = mChart.getTransformer(dataSet.getAxisDependency());
        mXBounds.min = 0;
        mXBounds.max = (int) Math.ceil((dataSet.getEntryCount() - 1) * mAnimator.getPhaseX());
        float phaseY = mAnimator.getPhaseY();
        mRenderPaint.setStrokeWidth(Utils.convertDpToPixel(1f));
        float[] wick = new float[4];
        float[] body = new float[4];
        for (int j = mXBounds.min; j <= mXBounds.max; j++) {
            CandleEntry e = dataSet.getEntryForIndex(j);
            wick[0] = wick[2] = e.getX();
            wick[1] = e.getHigh() * phaseY;
            wick[3] = e.getLow() * phaseY;
            trans.pointValuesToPixel(wick);
            body[0] = e.getX() - 0.5f + BODY_SPACE;
            body[2] = e.getX() + 0.5f - BODY_SPACE;
            body[1] = Math.max(e.getOpen(), e.getClose()) * phaseY;
            body[3] = Math.min(e.getOpen(), e.getClose()) * phaseY;
            trans.pointValuesToPixel(body);
            mRenderPaint.setColor(e.getClose() >= e.getOpen() ? dataSet.getIncreasingColor() : dataSet.getDecreasingColor());
            mRenderPaint.setStyle(Paint.Style.STROKE);
            c.drawLine(wick[0], wick[1], wick[2], wick[3], mRenderPaint);
            mRenderPaint.setStyle(Paint.Style.FILL);
            // A candle that opens where it closes still shows a one-pixel body.
            c.drawRect(body[0], body[1], body[2], Math.max(body[3], body[1] + 1), mRenderPaint);
        }
    }

    /** Value labels: none here; subclasses draw them. */
    public void drawValues(Canvas c) {
    }

    protected void applyValueTextStyle(ICandleDataSet set) {
        mValuePaint.setColor(set.getValueTextColor(0));
    }

    public static class XBounds {
        public int min;
        public int max;
    }
}
